// Stand-in of the queue's client library.
package com.alibaba.rocketmq.common;

import java.net.*;

public class MixAll {
    /** The stand-in server runs on this machine. */
    public static InetAddress getLocalAddress() {
        return InetAddress.getLoopbackAddress();
    }

    public static InetSocketAddress string2SocketAddress(String addr) {
        int colon = addr.lastIndexOf(':');
        return new InetSocketAddress(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1)));
    }
}
