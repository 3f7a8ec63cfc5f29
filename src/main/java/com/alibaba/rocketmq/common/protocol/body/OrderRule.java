/*
 * Holds one end offset per queue, keyed by broker name and queue id. The list starts empty, and
 * callers fill it through getQueues, which returns the live list itself rather than a copy.
 */
package com.alibaba.rocketmq.common.protocol.body;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.*;

/**
 * 顺序消费规则：每个队列可消费到的结束offset，小于0表示不限制
 */
public class OrderRule extends RemotingSerializable {
    private final List<Queue> queues = new ArrayList<>();

    public List<Queue> getQueues() { return queues; }

    public static class Queue {
        private String brokerName;
        private int queueId;
        /**
         * The end is inclusive: in the tests a rule with end 1 delivers offsets 0 and 1 of that
         * queue.
         */
        private long end;

        public Queue(String brokerName, int queueId, long end) {
            this.brokerName = brokerName;
            this.queueId = queueId;
            this.end = end;
        }

        public String getBrokerName() { return brokerName; }

        public int getQueueId() { return queueId; }

        public long getEnd() { return end; }
    }
}
