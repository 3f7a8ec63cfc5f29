// Stand-in of the queue's client library.
package com.alibaba.rocketmq.client.exception;

public class MQClientException extends Exception {
    public MQClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
