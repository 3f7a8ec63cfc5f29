// Stand-in of the queue's client library: one connection per call; null address is the name server.
package com.alibaba.rocketmq.remoting;

import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;

import java.io.IOException;
import java.net.Socket;

public class RemotingClient {
    private final String namesrvAddr;

    public RemotingClient(String namesrvAddr) {
        this.namesrvAddr = namesrvAddr;
    }

    public RemotingCommand invokeSync(String addr, RemotingCommand request, long timeoutMillis)
            throws InterruptedException, RemotingException {
        String target = addr != null ? addr : namesrvAddr;
        // A new socket per call; the real client reuses pooled Netty channels and throws connect,
        // send or timeout subclasses.
        try (Socket socket = new Socket()) {
            socket.connect(MixAll.string2SocketAddress(target), (int) timeoutMillis);
            socket.setSoTimeout((int) timeoutMillis);
            request.writeTo(socket);
            return RemotingCommand.readFrom(socket);
        } catch (IOException e) {
            throw new RemotingException("call to " + target + " failed: " + e);
        }
    }
}
