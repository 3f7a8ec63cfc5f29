// Stand-in of the queue's client library.
package com.alibaba.rocketmq.client.consumer.store;

/**
 * The library's enum also has READ_FROM_MEMORY and READ_FROM_STORE.
 */
public enum ReadOffsetType {
    MEMORY_FIRST_THEN_STORE
}
