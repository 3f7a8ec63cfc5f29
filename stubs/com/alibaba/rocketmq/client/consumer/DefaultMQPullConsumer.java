// Stand-in of the queue's client library: pulls a queue when asked.
package com.alibaba.rocketmq.client.consumer;

import com.alibaba.rocketmq.client.exception.*;
import com.alibaba.rocketmq.client.impl.MQClientAPIImpl;
import com.alibaba.rocketmq.client.impl.consumer.MQConsumerImpl;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.route.*;
import com.alibaba.rocketmq.remoting.exception.RemotingException;

import java.util.*;

public class DefaultMQPullConsumer {
    protected final MQConsumerImpl defaultMQPullConsumerImpl = new MQConsumerImpl();
    private final String consumerGroup;
    private String namesrvAddr;

    public DefaultMQPullConsumer(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getConsumerGroup() { return consumerGroup; }

    public void setNamesrvAddr(String namesrvAddr) { this.namesrvAddr = namesrvAddr; }

    public void start() throws MQClientException {
        defaultMQPullConsumerImpl.start(namesrvAddr);
    }

    /**
     * The library's shutdown stops its client instance; this stub's does nothing.
     */
    public void shutdown() { // each call opens its own connection: nothing stays open
    }

    public Set<MessageQueue> fetchSubscribeMessageQueues(String topic) throws MQClientException {
        TopicRouteData route;
        try {
            route = api().getTopicRouteInfoFromNameServer(topic, 3000);
        } catch (RemotingException | InterruptedException e) {
            throw new MQClientException("fetching the route of " + topic + " failed", e);
        }
        Set<MessageQueue> queues = new HashSet<>();
        for (BrokerData brokerData : route.getBrokerDatas()) {
            // Every broker here gets the route's single queue count, whereas the library reads
            // each broker's own read-queue count.
            for (int queueId = 0; queueId < route.getQueueNums(); queueId++) {
                queues.add(new MessageQueue(topic, brokerData.getBrokerName(), queueId));
            }
        }
        return queues;
    }

    public PullResult pull(MessageQueue mq, String subExpression, long offset, int maxNums)
            throws MQClientException, RemotingException, MQBrokerException, InterruptedException {
        return api().pullMessage(mq, subExpression, offset, maxNums);
    }

    protected MQClientAPIImpl api() {
        return defaultMQPullConsumerImpl.getmQClientFactory().getMQClientAPIImpl();
    }
}
