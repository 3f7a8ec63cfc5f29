// Stand-in of the queue's client library: requests to the servers.
package com.alibaba.rocketmq.client.impl;

import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.exception.*;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.route.*;
import com.alibaba.rocketmq.remoting.RemotingClient;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.alibaba.rocketmq.remoting.protocol.*;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQClientAPIImpl {
    /**
     * These codes differ from the library's RequestCode values.
     */
    public static final int GET_ROUTE_BY_TOPIC = 1;
    public static final int PULL_MESSAGE = 2;
    public static final int QUERY_CONSUMER_OFFSET = 3;
    public static final int UPDATE_CONSUMER_OFFSET = 4;

    private final RemotingClient remotingClient;
    /**
     * The library keeps broker addresses in its client instance, and its request methods take an
     * address from the caller; in this stub, this table supplies it.
     */
    private final Map<String/* brokerName */, String/* ip:port */> brokerAddrTable = new ConcurrentHashMap<>();

    public MQClientAPIImpl(String namesrvAddr) {
        remotingClient = new RemotingClient(namesrvAddr);
    }

    public RemotingClient getRemotingClient() {
        return remotingClient;
    }

    public TopicRouteData getTopicRouteInfoFromNameServer(String topic, long timeoutMillis)
            throws RemotingException, MQClientException, InterruptedException {
        TopicRouteData route;
        try {
            route = RemotingSerializable.decode(invoke(null, GET_ROUTE_BY_TOPIC, timeoutMillis, "topic", topic).getBody(), TopicRouteData.class);
        } catch (MQBrokerException e) {
            throw new MQClientException("no route for topic " + topic, e);
        }
        for (BrokerData brokerData : route.getBrokerDatas()) {
            brokerAddrTable.put(brokerData.getBrokerName(), brokerData.getBrokerAddrs().get(0L));
        }
        return route;
    }

    public PullResult pullMessage(MessageQueue mq, String subExpression, long offset, int maxNums)
            throws RemotingException, MQBrokerException, InterruptedException {
        RemotingCommand response = invoke(mq, PULL_MESSAGE, 3000, "offset", offset, "maxNums", maxNums, "subscription", subExpression);
        return RemotingSerializable.decode(response.getBody(), PullResult.class);
    }

    /** -1 when the broker holds no offset for the group */
    public long queryConsumerOffset(String group, MessageQueue mq) throws RemotingException, InterruptedException {
        // The library throws MQBrokerException here; this stub turns any nonzero reply into -1.
        try {
            return Long.parseLong(invoke(mq, QUERY_CONSUMER_OFFSET, 3000, "group", group).getExtFields().get("offset"));
        } catch (MQBrokerException e) {
            return -1;
        }
    }

    public void updateConsumerOffset(String group, MessageQueue mq, long offset)
            throws RemotingException, MQBrokerException, InterruptedException {
        invoke(mq, UPDATE_CONSUMER_OFFSET, 3000, "group", group, "offset", offset);
    }

    /** Sends name/value pairs as ext fields: with a queue, to its broker; else to the name server. */
    private RemotingCommand invoke(MessageQueue mq, int code, long timeoutMillis, Object... fields)
            throws RemotingException, MQBrokerException, InterruptedException {
        RemotingCommand request = RemotingCommand.createRequestCommand(code, null);
        for (int i = 0; i < fields.length; i += 2) {
            request.addExtField((String) fields[i], String.valueOf(fields[i + 1]));
        }
        if (mq != null) {
            request.addExtField("topic", mq.getTopic());
            request.addExtField("queueId", String.valueOf(mq.getQueueId()));
        }
        RemotingCommand response = remotingClient.invokeSync(mq == null ? null : brokerAddrTable.get(mq.getBrokerName()), request, timeoutMillis);
        if (response.getCode() != 0) {
            throw new MQBrokerException(response.getCode(), response.getRemark());
        }
        return response;
    }
}
