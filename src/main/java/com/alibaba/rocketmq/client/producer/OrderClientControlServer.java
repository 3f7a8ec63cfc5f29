/*
 * Listens on a given port for requests with code 326. For each one it passes the topic and suspend
 * flag to a CommandListener and answers with code 0 once the listener returns. The constructor
 * only configures the server and registers the handler; requests are served only between start and
 * shutdown.
 */
package com.alibaba.rocketmq.client.producer;

import com.alibaba.rocketmq.remoting.netty.*;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;

/**
 * 顺序consumer的控制server：接收服务端的挂起/恢复指令
 */
public class OrderClientControlServer {
    /** 改变队列状态的请求码，扩展字段 topic 与 suspend("true"/"false") */
    public static final int CHANGE_STATUS_REQUEST_CODE = 326;

    private final NettyRemotingServer remotingServer;

    public OrderClientControlServer(int listenPort, final CommandListener listener, NettyServerConfig config) {
        // This writes the port into the caller's config object, so any other server built from the
        // same config gets this port too.
        config.setListenPort(listenPort);
        remotingServer = new NettyRemotingServer(config);
        remotingServer.registerProcessor(CHANGE_STATUS_REQUEST_CODE, request -> {
            // A missing suspend field, or any text other than true (in any case), parses as false
            // and so means resume.
            listener.onChangeStatus(request.getExtFields().get("topic"),
                    Boolean.parseBoolean(request.getExtFields().get("suspend")));
            return RemotingCommand.createResponseCommand(0, null);
        });
    }

    public void start() {
        remotingServer.start();
    }

    public void shutdown() {
        remotingServer.shutdown();
    }

    public interface CommandListener {
        void onChangeStatus(String topic, boolean suspend);
    }
}
