// Stand-in of the queue's client library: a topic's brokers and queue count.
package com.alibaba.rocketmq.common.protocol.route;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.List;

public class TopicRouteData extends RemotingSerializable {
    private final List<BrokerData> brokerDatas;
    /**
     * One topic-wide queue count; the real class lists per-broker QueueData entries instead.
     */
    private final int queueNums;

    public TopicRouteData(List<BrokerData> brokerDatas, int queueNums) {
        this.brokerDatas = brokerDatas;
        this.queueNums = queueNums;
    }

    public List<BrokerData> getBrokerDatas() { return brokerDatas; }

    public int getQueueNums() { return queueNums; }
}
