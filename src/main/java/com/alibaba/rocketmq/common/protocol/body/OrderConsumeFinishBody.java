/*
 * Reports that a group has finished one queue, named by topic, broker name and queue id, at an
 * offset. Most fields have only setters; the queue id and offset can be read back, which the tests
 * use to check each report.
 */
package com.alibaba.rocketmq.common.protocol.body;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.nio.charset.StandardCharsets;

/**
 * 队列规则段消费完成的报告
 */
public class OrderConsumeFinishBody extends RemotingSerializable {
    private String topic;
    private String brokerName;
    private int queueId;
    private String group;
    private long offset;

    public void setTopic(String topic) { this.topic = topic; }

    public void setBrokerName(String brokerName) { this.brokerName = brokerName; }

    public int getQueueId() { return queueId; }

    public void setQueueId(int queueId) { this.queueId = queueId; }

    public void setGroup(String group) { this.group = group; }

    public long getOffset() { return offset; }

    public void setOffset(long offset) { this.offset = offset; }

    @Override
    public String toString() {
        // This prints the class name followed directly by the encoded body, decoded as UTF-8, with
        // no separator between them.
        return "OrderConsumeFinishBody" + new String(encode(), StandardCharsets.UTF_8);
    }
}
