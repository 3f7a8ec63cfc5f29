// Stand-in of the queue's client library.
package com.alibaba.rocketmq.client.exception;

public class MQBrokerException extends Exception {
    /**
     * Unlike the library's exception, this stub keeps no response code that can be read back.
     */
    public MQBrokerException(int responseCode, String errorMessage) {
        super("broker error " + responseCode + ": " + errorMessage);
    }
}
