// Stand-in of the queue's client library: offsets kept on the broker.
package com.alibaba.rocketmq.client.consumer.store;

import com.alibaba.rocketmq.client.impl.MQClientAPIImpl;
import com.alibaba.rocketmq.client.impl.factory.MQClientInstance;
import com.alibaba.rocketmq.client.log.ClientLogger;
import com.alibaba.rocketmq.common.message.MessageQueue;

import java.util.Set;
import java.util.concurrent.*;

public class RemoteBrokerOffsetStore implements OffsetStore {
    private final MQClientAPIImpl api;
    private final String groupName;
    private final ConcurrentMap<MessageQueue, Long> offsetTable = new ConcurrentHashMap<>();

    public RemoteBrokerOffsetStore(MQClientInstance mQClientFactory, String groupName) {
        this.api = mQClientFactory.getMQClientAPIImpl();
        this.groupName = groupName;
    }

    @Override
    public long readOffset(MessageQueue mq, ReadOffsetType type) {
        try {
            // Unlike the library, this stub does not keep the broker's offset in offsetTable. It
            // also returns -1 for any failure, whereas the library returns -2 for errors other
            // than a broker reply.
            return offsetTable.containsKey(mq) ? offsetTable.get(mq) : api.queryConsumerOffset(groupName, mq);
        } catch (Exception e) {
            ClientLogger.getLog().warn("reading the offset of {} failed", mq, e);
            return -1;
        }
    }

    @Override
    public void updateOffset(MessageQueue mq, long offset, boolean increaseOnly) {
        offsetTable.merge(mq, offset, increaseOnly ? Math::max : (old, given) -> given);
    }

    @Override
    public void persistAll(Set<MessageQueue> mqs) {
        for (MessageQueue mq : mqs) {
            try {
                if (offsetTable.containsKey(mq)) {
                    api.updateConsumerOffset(groupName, mq, offsetTable.get(mq));
                }
            } catch (Exception e) {
                ClientLogger.getLog().warn("persisting the offset of {} failed", mq, e);
            }
        }
    }
}
