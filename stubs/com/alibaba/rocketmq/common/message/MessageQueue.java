// Stand-in of the queue's client library.
package com.alibaba.rocketmq.common.message;

import java.util.Objects;

/**
 * The library's MessageQueue is also Comparable and Serializable; this one is neither.
 */
public class MessageQueue {
    private final String topic;
    private final String brokerName;
    private final int queueId;

    public MessageQueue(String topic, String brokerName, int queueId) {
        this.topic = topic;
        this.brokerName = brokerName;
        this.queueId = queueId;
    }

    public String getTopic() { return topic; }

    public String getBrokerName() { return brokerName; }

    public int getQueueId() { return queueId; }

    @Override
    public boolean equals(Object o) {
        MessageQueue other = o instanceof MessageQueue ? (MessageQueue) o : null;
        return other != null && topic.equals(other.topic) && brokerName.equals(other.brokerName) && queueId == other.queueId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, brokerName, queueId);
    }
}
