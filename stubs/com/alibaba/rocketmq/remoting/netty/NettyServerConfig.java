// Stand-in of the queue's client library.
package com.alibaba.rocketmq.remoting.netty;

public class NettyServerConfig {
    /**
     * Real default is 8888, not 0.
     */
    private int listenPort;

    public int getListenPort() { return listenPort; }

    public void setListenPort(int listenPort) { this.listenPort = listenPort; }
}
