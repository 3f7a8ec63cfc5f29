// Stand-in of the queue's client library: the outcome of a pull.
package com.alibaba.rocketmq.client.consumer;

/**
 * The library's enum also has NO_MATCHED_MSG, which this stub lacks.
 */
public enum PullStatus {
    FOUND,
    NO_NEW_MSG,
    OFFSET_ILLEGAL
}
