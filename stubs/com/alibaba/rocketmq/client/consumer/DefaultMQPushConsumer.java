// Stand-in of the queue's client library: pulls each subscribed queue itself, on threads of its own,
// and hands its messages to the orderly listener in order.
package com.alibaba.rocketmq.client.consumer;

import com.alibaba.rocketmq.client.consumer.listener.*;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.impl.consumer.MQConsumerImpl;
import com.alibaba.rocketmq.client.log.ClientLogger;
import com.alibaba.rocketmq.common.ThreadFactoryImpl;
import com.alibaba.rocketmq.common.message.MessageQueue;

import java.util.Map;
import java.util.concurrent.*;

public class DefaultMQPushConsumer extends DefaultMQPullConsumer {
    private final Map<String/* topic */, String/* "*" or "a || b" */> subscription = new ConcurrentHashMap<>();
    private int consumeMessageBatchMaxSize = 1;
    private int consumeThreadMin = 20;
    private MessageListenerOrderly listener;
    private volatile ScheduledExecutorService consumeExecutor;

    public DefaultMQPushConsumer(String consumerGroup) {
        super(consumerGroup);
    }

    public void setConsumeMessageBatchMaxSize(int size) { this.consumeMessageBatchMaxSize = size; }

    public void setConsumeThreadMin(int consumeThreadMin) { this.consumeThreadMin = consumeThreadMin; }

    public void setConsumeThreadMax(int consumeThreadMax) { } // the pool keeps consumeThreadMin threads

    public MQConsumerImpl getDefaultMQPushConsumerImpl() { return defaultMQPullConsumerImpl; }

    public void subscribe(String topic, String subExpression) throws MQClientException {
        subscription.put(topic, subExpression);
    }

    public void registerMessageListener(MessageListenerOrderly listener) {
        this.listener = listener;
    }

    @Override
    public void start() throws MQClientException {
        super.start();
        // Unlike the library, this stub does not refuse a second start: it builds another pool and
        // pulls every queue again.
        consumeExecutor = Executors.newScheduledThreadPool(consumeThreadMin, new ThreadFactoryImpl("ConsumeMessageThread_"));
        for (Map.Entry<String, String> entry : subscription.entrySet()) {
            // There is no rebalancing here: every consumer in the group takes every queue, whereas
            // the library shares the queues out among the group.
            for (MessageQueue mq : fetchSubscribeMessageQueues(entry.getKey())) {
                consumeExecutor.execute(() -> consume(mq, entry.getValue(), -1));
            }
        }
    }

    @Override
    public void shutdown() {
        consumeExecutor.shutdownNow();
    }

    /** One step of one queue: pull a batch from its offset, hand it on, then run again. */
    private void consume(MessageQueue mq, String subExpression, long nextOffset) {
        long delay = 100;
        try {
            if (nextOffset < 0) {
                nextOffset = Math.max(api().queryConsumerOffset(getConsumerGroup(), mq), 0);
            }
            PullResult result = pull(mq, subExpression, nextOffset, consumeMessageBatchMaxSize);
            ConsumeOrderlyContext context = new ConsumeOrderlyContext();
            if (result.getPullStatus() != PullStatus.FOUND) {
                nextOffset = result.getNextBeginOffset();
            } else if (listener.consumeMessage(result.getMsgFoundList(), context) == ConsumeOrderlyStatus.SUCCESS) {
                nextOffset = result.getNextBeginOffset();
                // The offset goes to the broker after every batch, whereas the library keeps it in
                // its offset store and persists it periodically.
                api().updateConsumerOffset(getConsumerGroup(), mq, nextOffset);
                delay = 0;
            } else {
                delay = context.getSuspendCurrentQueueTimeMillis(); // the same batch comes again
            }
        } catch (Exception e) {
            ClientLogger.getLog().warn("consuming {} failed", mq, e);
            delay = 1000;
        }
        long offset = nextOffset;
        consumeExecutor.schedule(() -> consume(mq, subExpression, offset), delay, TimeUnit.MILLISECONDS);
    }
}
