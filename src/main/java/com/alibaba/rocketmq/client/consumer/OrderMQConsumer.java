/*
 * Wraps a push consumer so that each queue of each subscribed topic is consumed only up to an end
 * offset set by a rule fetched per topic and group. start() opens the local control server, starts
 * the consumer, registers this client's IP and listen port for every subscribed topic, and then
 * refreshes all rules once a minute. The wrapped listener waits until registration is done and
 * looks up the cached rule, fetching it on first use. It passes the message to the user listener
 * only while its offset is within the rule. Otherwise it reports the queue as finished and
 * suspends the queue. A control command for a subscribed topic can also trigger an immediate rule
 * refresh.
 */
package com.alibaba.rocketmq.client.consumer;

import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.impl.MQClientAPIImpl;
import com.alibaba.rocketmq.client.producer.OrderClientControlServer;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.protocol.body.OrderClientRegisterData;
import com.alibaba.rocketmq.common.protocol.body.OrderConsumeFinishBody;
import com.alibaba.rocketmq.common.protocol.body.OrderGetConsumerRuleRequest;
import com.alibaba.rocketmq.common.protocol.body.OrderRule;
import com.alibaba.rocketmq.common.protocol.route.BrokerData;
import com.alibaba.rocketmq.common.protocol.route.TopicRouteData;
import com.alibaba.rocketmq.common.utils.WaitableBoolean;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 顺序消费者
 */
public class OrderMQConsumer {
    private static final Logger logger = LoggerFactory.getLogger(OrderMQConsumer.class);

    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int DEFAULT_QUEUE_SUSPEND_TIME = 3000; //挂起当前队列的时间（毫秒）

    /**
     * Set only after start() has registered every topic, and used by subscribe() to reject changes
     * once running.
     */
    private volatile boolean started = false;

    /**
     * Listener threads block on this until start() sets it, so no message is checked before this
     * client is registered for its topics.
     */
    private final WaitableBoolean registered = new WaitableBoolean(false); //注册完成之前消费线程需要等待

    private final DefaultMQPushConsumer consumer; //默认使用pushConsumer
    private final int listenPort;

    /**
     * Each fetch replaces a topic's whole rule, and the listener reads from here; a failed refresh
     * leaves the previous rule in place.
     */
    private final ConcurrentMap<String/* topic */, OrderRule> topicToCurrentRule = new ConcurrentHashMap<>(); //topic的规则

    //已订阅的topic
    private ConcurrentMap<String, Boolean> subscribeTopics = new ConcurrentHashMap<>();

    private final OrderClientControlServer controlServer; //控制server

    /**
     * Created in start(); stays null if start() fails before that point, which is why shutdown()
     * checks it.
     */
    private volatile ScheduledExecutorService updateRuleSchedule;

    public OrderMQConsumer(String groupName, int listenPort){
        consumer = new DefaultMQPushConsumer(groupName);
        // The listener inspects only the first message of a batch, so a batch size of 1 makes the
        // rule check cover every delivered message.
        consumer.setConsumeMessageBatchMaxSize(1);

        this.listenPort = listenPort;
        //控制server
        controlServer = new OrderClientControlServer(this.listenPort, new OrderClientControlServer.CommandListener() {
            @Override
            public void onChangeStatus(String topic, boolean suspend) {
                // Commands for topics this consumer never subscribed to are only logged.
                Boolean topicMark = subscribeTopics.get(topic);
                if (topicMark == null){
                    logger.warn("收到topic {} 的指令, consumer未订阅此topic，忽略", topic);
                    return;
                }

                // Only a command with suspend false acts, by fetching the rule at once; a suspend
                // command changes nothing here.
                if (!suspend){ //直接告诉的更新 则立刻获取远程
                    logger.warn("收到topic {} 的指令, 获取新的消费规则", topic);
                    updateTopicRule(topic);
                }
            }
        }, new NettyServerConfig());
    }

    /**
     * Errors are logged and swallowed, so the scheduler and listener keep running and the old
     * cached rule, if any, stays in use.
     */
    private void updateTopicRule(String topic){
        try {
            OrderRule rule = fetchCurrentConsumerRule(topic, consumer.getConsumerGroup());
            topicToCurrentRule.put(topic, rule);
        } catch (InterruptedException | RemotingException e) {
            logger.error("获取新规则失败", e);
        }
    }

    public void subscribe(String topic, String subExpression) throws MQClientException {
        if (started){
            throw new IllegalStateException("OrderMQConsumer start后不能再修改订阅");
        }
        consumer.subscribe(topic, subExpression);
        subscribeTopics.put(topic, true);
    }

    public void start() throws MQClientException {
        //先开始监听
        controlServer.start();
        consumer.start();

        //注册topic
        for (String topic : subscribeTopics.keySet()) {
            try {
                registerOrderTopic(topic);
            } catch (RemotingException | InterruptedException e) {
                throw new MQClientException("注册顺序消费者失败", e);
            }
        }
        //开始定时刷新
        updateRuleSchedule = Executors.newSingleThreadScheduledExecutor();
        // The first refresh runs one minute after start and then every minute, covering all
        // subscribed topics in sequence on one thread.
        updateRuleSchedule.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                for (String topic : subscribeTopics.keySet()) {
                    updateTopicRule(topic);
                }
            }
        }, 1, 1, TimeUnit.MINUTES);
        // registered is released last, after the scheduler exists, so consumption begins only once
        // every topic is registered.
        started = true;
        registered.set(true);
    }

    /**
     * 关闭使用
     */
    public void shutdown(){
        consumer.shutdown();
        controlServer.shutdown();
        // The scheduler exists only if start() got past registration.
        if (updateRuleSchedule != null){
            updateRuleSchedule.shutdown();
        }
        started = false;
    }

    public void setConsumeThreadMin(int consumeThreadMin) {
        consumer.setConsumeThreadMin(consumeThreadMin);
    }

    public void setConsumeThreadMax(int consumeThreadMax) {
        consumer.setConsumeThreadMax(consumeThreadMax);
    }


    private void registerOrderTopic(final String topic) throws RemotingException, InterruptedException{
        //注册顺序consumer的请求码
        RemotingCommand request = RemotingCommand.createRequestCommand(323, null);
        OrderClientRegisterData registerData = new OrderClientRegisterData();
        registerData.setTopic(topic);
        registerData.setGroup(consumer.getConsumerGroup());
        String ip = MixAll.getLocalAddress().getHostAddress();
        registerData.setIp(ip);
        registerData.setPort(listenPort);

        request.setBody(registerData.encode());

        try {
            RemotingCommand response = getMQClientApi().getRemotingClient().invokeSync(null, request, DEFAULT_TIMEOUT);
            // Any non-zero response code counts as failure; both failure kinds are logged here and
            // rethrown so start() can wrap them.
            if (response.getCode() != 0) {
                throw new RemotingException("注册顺序consumer异常");
            }
        } catch (InterruptedException | RemotingException e) {
            logger.error("注册顺序consumer异常", e);
            throw e;
        }
    }

    /**
     * 汇报消费完成状态
     */
    private void reportConsumeFinish(final MessageExt msg) throws RemotingException, MQClientException, InterruptedException{
        // Identifies the queue by broker name, queue id and group, and sends the message's own
        // offset as the last one handled locally; a non-zero response code throws.
        OrderConsumeFinishBody requestBody = new OrderConsumeFinishBody();
        requestBody.setTopic(msg.getTopic());
        requestBody.setBrokerName(getMessageStoreBrokerName(msg));
        requestBody.setQueueId(msg.getQueueId());
        requestBody.setGroup(consumer.getConsumerGroup());
        requestBody.setOffset(msg.getQueueOffset()); //汇报自身的offset即可， 即认为在本地已经消费完成
        logger.debug("reportConsumeFinish {}", requestBody);
        //报告消费完成的请求码
        RemotingCommand request = RemotingCommand.createRequestCommand(325, null);
        request.setBody(requestBody.encode());

        RemotingCommand response = getMQClientApi().getRemotingClient().invokeSync(null, request, DEFAULT_TIMEOUT);
        if (response.getCode() != 0) {
            throw new RemotingException("报告消费完成失败");
        }
    }

    private MQClientAPIImpl getMQClientApi() {
        // Reaches through the push consumer to its client factory, so it works only after
        // consumer.start() has created that factory.
        return consumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getMQClientAPIImpl();
    }

    /**
     * 包装监听器，按当前顺序规则控制消费
     */
    public void registerMessageListener(final MessageListenerOrderly listener){
        // Every delivery goes through the rule check below before the user listener sees it.
        consumer.registerMessageListener(new MessageListenerOrderly() {
            @Override
            public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
                // An empty batch has no topic to check, so it goes straight to the user listener
                // without waiting for registration.
                if (msgs.isEmpty()){
                    return listener.consumeMessage(msgs, context);
                }

                //等待初始化完成
                try {
                    registered.waitUntil(true);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the message is still checked against the
                    // rule instead of waiting again.
                    Thread.currentThread().interrupt();
                }

                MessageExt msg = msgs.get(0);
                String topic = msg.getTopic();

                //获取当前规则
                OrderRule currentRule;
                try{
                    currentRule = getCurrentRule(topic);
                }catch (RemotingException | InterruptedException e){
                    logger.error("获取消费规则失败", e);
                    // When no rule can be obtained, the queue pauses for 3000 ms and a refresh is
                    // tried, so the next delivery may find a cached rule.
                    context.setSuspendCurrentQueueTimeMillis(DEFAULT_QUEUE_SUSPEND_TIME);
                    updateTopicRule(topic);
                    return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                }
                //判断是否消费完成
                try{
                    // With rule end 100, offset 100 is passed on to the user listener, while
                    // offset 101 is reported as finished.
                    if (isConsumeFinished(msg, currentRule)){
                        logger.debug("规则段消费完毕， 向nameserver报告 {}", msg);
                        context.setSuspendCurrentQueueTimeMillis(DEFAULT_QUEUE_SUSPEND_TIME); //快速更新

                        // The report is sent each time a message past the end is delivered; the
                        // suspend result holds the queue so the message returns after the pause,
                        // by which time a refresh may have raised the end.
                        reportConsumeFinish(msg); //报告消费完成状态
                        return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                    }
                }catch (RemotingException | MQClientException| InterruptedException e){
                    logger.error("报告消费完成状态失败", e);
                    // A failure to resolve the broker name or to report leads to the same pause
                    // and refresh as a failed rule lookup.
                    context.setSuspendCurrentQueueTimeMillis(DEFAULT_QUEUE_SUSPEND_TIME);
                    updateTopicRule(topic);
                    return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                }

                //可以消费则消费
                return listener.consumeMessage(msgs, context);
            }

            /**
             * 判断当前消息是否已经消费完毕
             */
            private boolean isConsumeFinished(MessageExt msg, OrderRule currentRule)
                    throws RemotingException, MQClientException, InterruptedException{
                String brokerName = getMessageStoreBrokerName(msg);
                // Matching is by broker name plus queue id, so the broker name must be resolved
                // from the store address first.
                Long finishOffset = getFinishOffset(currentRule, brokerName, msg.getQueueId());
                // A queue missing from the rule is treated as finished and its messages are never
                // passed on.
                if (finishOffset == null) {
                    return true; //如果规则上没有， 则直接认为其已经完成消费
                }
                // A negative end means no limit, so every message of that queue is consumed.
                if (finishOffset < 0L){
                    return false; //小于0则说明没有最大消费量，直接消费即可
                }
                return msg.getQueueOffset() > finishOffset; //如果msg的offset大于规则结束offset则检测为已经完成
            }
        });
    }

    /**
     * 获取改消息存储的broker名称
     */
    private String getMessageStoreBrokerName(MessageExt msg)throws RemotingException, MQClientException, InterruptedException{
        // The store host is cast to InetSocketAddress and formatted as "ip:port" to match the
        // broker addresses in topic route data.
        InetSocketAddress brokerAddress = (InetSocketAddress) msg.getStoreHost();
        //1.找到broker名称
        String brokerIPPort = brokerAddress.getAddress().getHostAddress() + ":" + brokerAddress.getPort();
        return getBrokerNameByBrokerIpPort(brokerIPPort, msg.getTopic());
    }

    /**
     * 获取规则中该队列的结束offset，小于0表示不限制
     */
    private Long getFinishOffset(final OrderRule rule, final String brokerName, final int queueId) {
        // Returns the end of the first queue entry whose broker name and queue id both match, or
        // null if none does.
        List<OrderRule.Queue> queueList = rule.getQueues();
        for (OrderRule.Queue queue : queueList) {
            if (queue.getBrokerName().equals(brokerName) && queue.getQueueId() == queueId) {
                return queue.getEnd();
            }
        }
        return null;
    }

    /**
     * Shared by every instance and thread, it maps "ip:port" broker addresses to broker names
     * taken from route data.
     */
    private  static final ConcurrentMap<String, String> ipToBrokerName = new ConcurrentHashMap<>(); //保存ip到brokerName的配置
    /**
     * 根据broker地址获取broker名称，本地没有时从nameserver刷新
     * The cache is static, so all instances share it. An entry, once stored, is never replaced.
     * Returns null when the topic route does not list this address.
     */
    private String getBrokerNameByBrokerIpPort(String ipPort, String topic)
            throws RemotingException, MQClientException, InterruptedException {
        String brokerName = ipToBrokerName.get(ipPort);
        if (brokerName != null) {
            return brokerName;
        }
        //去服务端请求最新的名称
        TopicRouteData topicRoute = getMQClientApi().getTopicRouteInfoFromNameServer(topic, DEFAULT_TIMEOUT);
        // One route lookup caches the address of every broker for that topic, so later messages
        // from any of them hit the cache.
        List<BrokerData> brokerDatas = topicRoute.getBrokerDatas();
        //记录所有broker地址到名称的映射
        for (BrokerData brokerData : brokerDatas) {
            for (String brokerIpPort : brokerData.getBrokerAddrs().values()) {
                ipToBrokerName.put(brokerIpPort, brokerData.getBrokerName());
            }
        }
        return ipToBrokerName.get(ipPort);
    }

    /**
     * 使用此方法，为了在没有规则的情况下，现在一次，保证consumer拿到了规则
     */
    private OrderRule getCurrentRule(String topic)
            throws RemotingException, InterruptedException{
        // The lock on the map makes concurrent first messages for a topic trigger one fetch; later
        // calls read the cache without locking.
        OrderRule rule = topicToCurrentRule.get(topic);
        if (rule == null){
            synchronized (topicToCurrentRule) {
                rule = topicToCurrentRule.get(topic);
                if (rule == null){
                    rule = fetchCurrentConsumerRule(topic, consumer.getConsumerGroup());//第一次必须去取及时的topic数据
                    topicToCurrentRule.put(topic, rule);
                }
            }
        }
        return rule;
    }

    /**
     * 不做重试及保护
     */
    private OrderRule fetchCurrentConsumerRule(String topic, String consumerGroup)
            throws InterruptedException, RemotingException{
        //获取顺序消费规则的请求码
        RemotingCommand request = RemotingCommand.createRequestCommand(324, null);
        // Asks for the rule of this topic and group; a non-zero response code throws, and the body
        // is decoded into an OrderRule.
        request.setBody(new OrderGetConsumerRuleRequest(topic, consumerGroup).encode());

        RemotingCommand response = getMQClientApi().getRemotingClient().invokeSync(null, request, DEFAULT_TIMEOUT);
        if (response.getCode() != 0) {
            throw new RemotingException("Error fetching current order rule, response is " + response.toString());
        }
        return RemotingSerializable.decode(response.getBody(), OrderRule.class);
    }

    public void setNamesrvAddr(String namesrvAddr) {
        consumer.setNamesrvAddr(namesrvAddr);
    }
}
