// Stand-in of the queue's client library.
package com.alibaba.rocketmq.client.consumer.listener;

/**
 * The library's enum also has ROLLBACK and COMMIT.
 */
public enum ConsumeOrderlyStatus {
    SUCCESS,
    SUSPEND_CURRENT_QUEUE_A_MOMENT
}
