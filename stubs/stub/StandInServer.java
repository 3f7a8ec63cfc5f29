// Stand-in of the message queue's name server, broker and order-rule server, in memory on 127.0.0.1.
package stub;

import com.alibaba.rocketmq.client.consumer.*;
import com.alibaba.rocketmq.client.producer.OrderClientControlServer;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.protocol.body.*;
import com.alibaba.rocketmq.common.protocol.route.*;
import com.alibaba.rocketmq.remoting.RemotingClient;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.alibaba.rocketmq.remoting.netty.*;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;

import java.util.*;
import java.util.concurrent.*;

import static com.alibaba.rocketmq.client.impl.MQClientAPIImpl.*;
import static com.alibaba.rocketmq.remoting.protocol.RemotingSerializable.decode;

public class StandInServer {
    public static final String BROKER_NAME = "standin-broker";

    private final int port;
    private final NettyRemotingServer remotingServer;
    private final Map<String/* topic */, Integer> queueNums = new ConcurrentHashMap<>();
    private final Map<String/* topic@queueId */, ConsumeQueue> queues = new ConcurrentHashMap<>();
    private final Map<String/* group@topic@queueId */, Long> consumerOffsets = new ConcurrentHashMap<>();
    private final Map<String/* topic@group */, OrderRule> rules = new ConcurrentHashMap<>();
    private final Map<String/* topic@group */, Set<String>> orderClients = new ConcurrentHashMap<>();
    private final List<OrderConsumeFinishBody> finishReports = new CopyOnWriteArrayList<>();

    public StandInServer(int port) {
        this.port = port;
        NettyServerConfig config = new NettyServerConfig();
        config.setListenPort(port);
        remotingServer = new NettyRemotingServer(config);
        for (int code : new int[]{GET_ROUTE_BY_TOPIC, PULL_MESSAGE, QUERY_CONSUMER_OFFSET, UPDATE_CONSUMER_OFFSET, 323, 324, 325}) {
            remotingServer.registerProcessor(code, this::process);
        }
    }

    public void start() { remotingServer.start(); }

    public void shutdown() { remotingServer.shutdown(); }

    public String getAddr() { return "127.0.0.1:" + port; }

    public void createTopic(String topic, int queueNums) {
        for (int queueId = 0; queueId < queueNums; queueId++) {
            queues.put(topic + "@" + queueId, new ConsumeQueue());
        }
        this.queueNums.put(topic, queueNums);
    }

    public synchronized long putMessage(String topic, int queueId, String tags, byte[] body) {
        List<MessageExt> messages = queues.get(topic + "@" + queueId).messages;
        messages.add(new MessageExt(topic, tags, body, queueId, messages.size(), getAddr()));
        return messages.size() - 1;
    }

    /** Old data is gone: the queue's minimum offset rises. */
    public synchronized void dropMessagesBefore(String topic, int queueId, long offset) {
        queues.get(topic + "@" + queueId).minOffset = offset;
    }

    /** Stores the rule, then tells the clients registered for it to fetch it. */
    public void setRule(String topic, String group, OrderRule rule) throws RemotingException, InterruptedException {
        rules.put(topic + "@" + group, rule);
        for (String clientAddr : orderClients.getOrDefault(topic + "@" + group, Collections.<String>emptySet())) {
            RemotingCommand command = RemotingCommand.createRequestCommand(OrderClientControlServer.CHANGE_STATUS_REQUEST_CODE, null);
            command.addExtField("topic", topic);
            command.addExtField("suspend", "false");
            new RemotingClient(null).invokeSync(clientAddr, command, 3000);
        }
    }

    public List<OrderConsumeFinishBody> getFinishReports() { return finishReports; }

    private RemotingCommand process(RemotingCommand request) {
        Map<String, String> ext = request.getExtFields();
        String queueKey = ext.get("topic") + "@" + ext.get("queueId");
        RemotingCommand response = RemotingCommand.createResponseCommand(0, null);
        switch (request.getCode()) {
            case GET_ROUTE_BY_TOPIC:
                // Always one broker, this server itself at broker id 0, whatever the topic. An
                // unknown topic makes queueNums.get return null, which fails on unboxing and comes
                // back as code 1, where a real name server answers topic-not-exist.
                BrokerData broker = new BrokerData(BROKER_NAME, new HashMap<>(Collections.singletonMap(0L, getAddr())));
                response.setBody(new TopicRouteData(Arrays.asList(broker), queueNums.get(ext.get("topic"))).encode());
                break;
            case PULL_MESSAGE:
                response.setBody(pull(queues.get(queueKey), Long.parseLong(ext.get("offset")),
                        Integer.parseInt(ext.get("maxNums")), ext.get("subscription")).encode());
                break;
            case QUERY_CONSUMER_OFFSET:
                Long offset = consumerOffsets.get(ext.get("group") + "@" + queueKey);
                if (offset == null) {
                    // A real broker answers query-not-found here rather than code 1.
                    return RemotingCommand.createResponseCommand(1, "no offset stored");
                }
                response.addExtField("offset", String.valueOf(offset));
                break;
            case UPDATE_CONSUMER_OFFSET:
                consumerOffsets.put(ext.get("group") + "@" + queueKey, Long.parseLong(ext.get("offset")));
                break;
            case 323: // register an order consumer's control server
                OrderClientRegisterData data = decode(request.getBody(), OrderClientRegisterData.class);
                orderClients.computeIfAbsent(data.getTopic() + "@" + data.getGroup(), key -> new CopyOnWriteArraySet<>())
                        .add(data.getIp() + ":" + data.getPort());
                break;
            case 324: // the current order rule
                OrderGetConsumerRuleRequest ruleRequest = decode(request.getBody(), OrderGetConsumerRuleRequest.class);
                OrderRule rule = rules.get(ruleRequest.getTopic() + "@" + ruleRequest.getConsumerGroup());
                if (rule == null) {
                    return RemotingCommand.createResponseCommand(1, "no order rule set");
                }
                response.setBody(rule.encode());
                break;
            default: // 325: a queue is consumed up to the end of its rule
                finishReports.add(decode(request.getBody(), OrderConsumeFinishBody.class));
        }
        return response;
    }

    /** Messages from the offset on whose tags match "*" or one of "a || b". */
    private synchronized PullResult pull(ConsumeQueue queue, long offset, int maxNums, String subExpression) {
        // Tags are matched as exact strings in this stub; a real broker filters by tag hash code
        // and the client then rechecks the tag strings.
        List<String> tags = Arrays.asList(subExpression.trim().split("\\s*\\|\\|\\s*"));
        long maxOffset = queue.messages.size();
        if (offset < queue.minOffset || offset > maxOffset) {
            long next = offset < queue.minOffset ? queue.minOffset : maxOffset;
            return new PullResult(PullStatus.OFFSET_ILLEGAL, next, queue.minOffset, null);
        }
        List<MessageExt> found = new ArrayList<>();
        for (; offset < maxOffset && found.size() < maxNums; offset++) {
            MessageExt msg = queue.messages.get((int) offset);
            if (tags.contains("*") || tags.contains(msg.getTags())) {
                found.add(msg);
            }
        }
        return new PullResult(found.isEmpty() ? PullStatus.NO_NEW_MSG : PullStatus.FOUND, offset, queue.minOffset, found);
    }

    private static class ConsumeQueue {
        final List<MessageExt> messages = new ArrayList<>();
        long minOffset;
    }
}
