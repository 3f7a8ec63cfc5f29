// Stand-in of the queue's client library.
package com.alibaba.rocketmq.remoting.exception;

public class RemotingException extends Exception {
    public RemotingException(String message) {
        super(message);
    }
}
