/*
 * An immutable request naming the topic and consumer group whose order rule is wanted. Both values
 * are fixed when it is built.
 */
package com.alibaba.rocketmq.common.protocol.body;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

/**
 * 获取顺序消费规则的请求
 */
public class OrderGetConsumerRuleRequest extends RemotingSerializable {
    private final String topic;
    private final String consumerGroup;

    public OrderGetConsumerRuleRequest(String topic, String consumerGroup) {
        this.topic = topic;
        this.consumerGroup = consumerGroup;
    }

    public String getTopic() { return topic; }

    public String getConsumerGroup() { return consumerGroup; }
}
