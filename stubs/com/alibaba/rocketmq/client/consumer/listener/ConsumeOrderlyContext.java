// Stand-in of the queue's client library: the suspend time of a batch.
package com.alibaba.rocketmq.client.consumer.listener;

public class ConsumeOrderlyContext {
    private long suspendCurrentQueueTimeMillis = 1000;

    public long getSuspendCurrentQueueTimeMillis() { return suspendCurrentQueueTimeMillis; }

    public void setSuspendCurrentQueueTimeMillis(long millis) { this.suspendCurrentQueueTimeMillis = millis; }
}
