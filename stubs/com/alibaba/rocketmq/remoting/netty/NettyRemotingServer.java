// Stand-in of the queue's client library: loopback sockets, a daemon thread per connection.
package com.alibaba.rocketmq.remoting.netty;

import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;

import java.io.IOException;
import java.net.*;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class NettyRemotingServer {
    private final NettyServerConfig config;
    private final Map<Integer, Function<RemotingCommand, RemotingCommand>> processors = new ConcurrentHashMap<>();
    private volatile ServerSocket serverSocket;
    private Thread acceptor;

    public NettyRemotingServer(NettyServerConfig config) {
        this.config = config;
    }

    public void registerProcessor(int requestCode, Function<RemotingCommand, RemotingCommand> processor) {
        processors.put(requestCode, processor);
    }

    public void start() {
        try {
            // Binds only loopback; the real server listens on all interfaces.
            serverSocket = new ServerSocket(config.getListenPort(), 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + config.getListenPort(), e);
        }
        acceptor = startDaemon(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    startDaemon(() -> serve(socket));
                } catch (IOException e) {
                    // closed by shutdown
                }
            }
        });
    }

    public void shutdown() {
        try {
            serverSocket.close();
            acceptor.join(); // frees the port
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void serve(Socket socket) {
        // One request per connection, unlike the real server's long-lived channels.
        try (Socket s = socket) {
            RemotingCommand request = RemotingCommand.readFrom(s);
            RemotingCommand response;
            try {
                // An unregistered code throws here and comes back as code 1, where the real server
                // answers request-code-not-supported.
                response = processors.get(request.getCode()).apply(request);
            } catch (RuntimeException e) {
                response = RemotingCommand.createResponseCommand(1, e.toString());
            }
            response.writeTo(s);
        } catch (IOException e) {
            // the caller went away
        }
    }

    private static Thread startDaemon(Runnable task) {
        Thread thread = new Thread(task, "RemotingServer");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
