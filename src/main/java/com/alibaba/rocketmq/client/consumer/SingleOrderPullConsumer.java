/*
 * Pulls one topic from all of its queues and hands out messages one at a time in the order given
 * by a caller-supplied comparator. start() reads each queue's stored offset and sets up an empty
 * local cache per queue, and a scheduler then persists offsets every 10 seconds. Each pull() call
 * refills any queue whose cache is empty from the offset after the highest one pulled so far. It
 * then compares the head of every cache and returns the smallest. The returned message's offset is
 * recorded as consumed in the offset store, which is separate from the pull position.
 */
package com.alibaba.rocketmq.client.consumer;

import com.alibaba.rocketmq.client.consumer.store.OffsetStore;
import com.alibaba.rocketmq.client.consumer.store.ReadOffsetType;
import com.alibaba.rocketmq.client.consumer.store.RemoteBrokerOffsetStore;
import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.impl.factory.MQClientInstance;
import com.alibaba.rocketmq.client.log.ClientLogger;
import com.alibaba.rocketmq.common.ThreadFactoryImpl;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.remoting.exception.RemotingException;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 利用拉的方式做顺序
 */
public class SingleOrderPullConsumer {
    /**
     * At most this many messages are fetched per refill, and a refill happens only when a queue's
     * cache is empty.
     */
    private final static int DEFAULT_PULL_BATCH_SIZE = 32;
    private final static int DEFAULT_PERSIST_INTERVAL = 10000; //10秒持久化一次
    private final DefaultMQPullConsumer pullConsumer; //消费者自己拉取
    private final Comparator<MessageExt> comparator;//用于比较消息先后的比较器
    private final String topic; //拉取的topic

    private final ConcurrentMap<MessageQueue, ConcurrentLinkedQueue<MessageExt>> pulledMessages = new ConcurrentHashMap<>(); //所有的拉去到的消息
    /**
     * Holds the highest offset already pulled for each queue, not the consumed one; the next pull
     * starts one above it.
     */
    private final ConcurrentMap<MessageQueue, AtomicLong> offsetMap = new ConcurrentHashMap<>(); //拉取到的offset map

    private final AtomicBoolean started = new AtomicBoolean();
    private volatile OffsetStore offsetStore; //保存offset
    private volatile ScheduledExecutorService persistScheduleService;

    public SingleOrderPullConsumer(String consumerGroup, Comparator<MessageExt> comparator, String topic){
        pullConsumer = new DefaultMQPullConsumer(consumerGroup);
        this.comparator = comparator;
        this.topic = topic;
    }

    /**
     * 重复启动会抛出异常
     */
    public void start() throws MQClientException {
        // getAndSet makes a second start() throw even when two threads call it at once.
        if (started.getAndSet(true)){
            throw new IllegalStateException("already started");
        }
        pullConsumer.start();
        //初始化，
        MQClientInstance mQClientFactory = pullConsumer.defaultMQPullConsumerImpl.getmQClientFactory();
        // Offsets are kept in the broker-side store for this consumer group and read back on the
        // next start.
        offsetStore = new RemoteBrokerOffsetStore(mQClientFactory, pullConsumer.getConsumerGroup()); //自己保存消息序
        pulledMessages.clear(); //应该是空的
        Set<MessageQueue> messageQueues = pullConsumer.fetchSubscribeMessageQueues(topic);
        for (MessageQueue queue : messageQueues) {
            pulledMessages.put(queue, new ConcurrentLinkedQueue<MessageExt>());
            long offset = offsetStore.readOffset(queue, ReadOffsetType.MEMORY_FIRST_THEN_STORE);

            // A stored offset of 57 makes the first pull start at 58; a stored value of 0 or below
            // becomes -1, so pulling starts at offset 0.
            offsetMap.put(queue, new AtomicLong(offset <= 0 ? -1 : offset));
        }
        //开始持久化
        persistScheduleService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryImpl("SingleOrderPullConsumer-persist"));
        persistScheduleService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Persists the set of queues captured at start, so queues added to the topic later
                // are not covered.
                offsetStore.persistAll(messageQueues);
            }
        }, DEFAULT_PERSIST_INTERVAL, DEFAULT_PERSIST_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public void shutdown(){
        // Offsets are flushed before the client shuts down, since the store needs the running
        // client to reach the brokers.
        offsetStore.persistAll(offsetMap.keySet()); //结束持久化
        pullConsumer.shutdown();
        persistScheduleService.shutdown();
        started.set(false);
    }

    public void setNamesrvAddr(String namesrvAddr) {
        pullConsumer.setNamesrvAddr(namesrvAddr);
    }

    /**
     * synchronized keeps the choose-then-poll step below atomic across calling threads, so two
     * callers never get the same message.
     */
    public synchronized MessageExt pull()throws InterruptedException, RemotingException, MQClientException, MQBrokerException{
        ConcurrentLinkedQueue<MessageExt> queueForMinMessage = null;
        MessageExt minMessage = null;
        MessageQueue minQueue = null;
        for (Map.Entry<MessageQueue, ConcurrentLinkedQueue<MessageExt>> entry : pulledMessages.entrySet()){
            MessageQueue messageQueue = entry.getKey();
            ConcurrentLinkedQueue<MessageExt> messageLocalCacheQueue = entry.getValue();
            // Only an empty cache is refilled, so each queue holds at most one batch and its
            // cached head is always its oldest unreturned message.
            if (messageLocalCacheQueue.isEmpty()){
                AtomicLong pullMessageOffset = offsetMap.get(messageQueue); //拉去的offset
                long pullOffset = pullMessageOffset.get() + 1;
                //只按offset拉取，不按tag过滤
                PullResult pullResult = pullConsumer.pull(messageQueue, "*", pullOffset, DEFAULT_PULL_BATCH_SIZE);
                // A pull may be rejected when the broker has dropped old data. Restart at
                // the broker's minimum offset: min 120 stores 119 and pulls 120.
                if (pullResult.getPullStatus() == PullStatus.OFFSET_ILLEGAL &&
                        pullOffset < pullResult.getMinOffset()){
                    //偏移量的消息已被删除时，从最小偏移量开始消费
                    pullOffset = pullResult.getMinOffset();

                    // The stored pull position is moved back so a failed second pull still retries
                    // from the minimum offset next time.
                    pullMessageOffset.set(pullOffset - 1);
                    pullResult = pullConsumer.pull(messageQueue, "*", pullOffset, DEFAULT_PULL_BATCH_SIZE);
                }

                if (pullResult.getPullStatus() == PullStatus.FOUND){
                    List<MessageExt> msgFoundList = pullResult.getMsgFoundList();
                    ClientLogger.getLog().debug("pulled {} messages, mq: {}, offset: {}", msgFoundList.size(), messageQueue, pullOffset);
                    for (MessageExt message : msgFoundList) {
                        messageLocalCacheQueue.add(message);
                        //拉取完成具体，设置当前队列的最大拉取偏移量
                        if (message.getQueueOffset() > pullMessageOffset.get()){
                            pullMessageOffset.set(message.getQueueOffset());
                            ClientLogger.getLog().debug("update pull offset to {} mq: {}", message.getQueueOffset(), messageQueue);
                        }
                    }
                }
            }
            MessageExt message = messageLocalCacheQueue.peek();
            if (message != null){
                // A queue replaces the current choice only if the comparator puts the current
                // choice strictly after it; on ties the queue met first in map iteration wins.
                if (minMessage == null || comparator.compare(minMessage, message) > 0){//总是取当前最小的消息值
                    minMessage = message;
                    minQueue = messageQueue;
                    queueForMinMessage = messageLocalCacheQueue;
                }
            }
        }
        // Null means every queue is empty even after a refill attempt, not that the consumer is
        // finished.
        if (minMessage == null){
            return null;
        }
        //拿到后，应该取队列的第一个
        MessageExt polledMessage = queueForMinMessage.poll();
        // The polled head must be the object compared above; otherwise the cache changed in
        // between and the method throws before recording any offset.
        if (minMessage != polledMessage){
            throw new IllegalStateException("[Bug] message cached modified during pull method");
        }
        //更新最近成功的进度
        offsetStore.updateOffset(minQueue, minMessage.getQueueOffset(), true);
        // Before returning, the offset store records this message's own offset for its queue, and
        // start() later resumes from the offset after it.
        return minMessage;
    }
}
