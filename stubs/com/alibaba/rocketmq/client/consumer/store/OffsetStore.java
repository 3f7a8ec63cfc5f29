// Stand-in of the queue's client library.
package com.alibaba.rocketmq.client.consumer.store;

import com.alibaba.rocketmq.common.message.MessageQueue;

import java.util.Set;

/**
 * The library's interface has more methods, such as load.
 */
public interface OffsetStore {
    /** -1 when none is stored */
    long readOffset(MessageQueue mq, ReadOffsetType type);

    void updateOffset(MessageQueue mq, long offset, boolean increaseOnly);

    void persistAll(Set<MessageQueue> mqs);
}
