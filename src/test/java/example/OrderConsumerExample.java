/*
 * Runs both consumers against a StandInServer on fixed ports 19876 and 19877. Six orders are
 * spread over two queues. A rule first limits OrderMQConsumer, and a no-end rule then releases the
 * rest. Finally a SingleOrderPullConsumer in another group reads every order, sorted by body text.
 */
package example;

import com.alibaba.rocketmq.client.consumer.*;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.protocol.body.OrderRule;
import stub.StandInServer;

import java.util.Comparator;

/** Plays the server's part with a StandInServer and runs both consumers over one topic. */
public class OrderConsumerExample {
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(19876);
        server.start();
        server.createTopic("Orders", 2);
        for (int i = 1; i <= 6; i++) {
            // i % 2 puts orders 1, 3 and 5 in queue 1 and orders 2, 4 and 6 in queue 0.
            server.putMessage("Orders", i % 2, "order", String.valueOf(i).getBytes());
        }
        // With inclusive ends, queue 0 delivers order 2 and queue 1 delivers orders 1 and 3 before
        // each queue is held.
        server.setRule("Orders", "ExampleGroup", rule(0, 1)); // queue 0 up to offset 0, queue 1 up to 1

        OrderMQConsumer consumer = new OrderMQConsumer("ExampleGroup", 19877);
        consumer.setNamesrvAddr(server.getAddr());
        consumer.subscribe("Orders", "*");
        consumer.registerMessageListener((msgs, context) -> {
            System.out.println("OrderMQConsumer got order " + new String(msgs.get(0).getBody()) + " from queue " + msgs.get(0).getQueueId());
            return ConsumeOrderlyStatus.SUCCESS;
        });
        consumer.start();
        // Waits for the first finish report with no time limit.
        while (server.getFinishReports().isEmpty()) {
            Thread.sleep(100);
        }
        System.out.println(server.getFinishReports().get(0) + "\nSetting a rule with no end");
        server.setRule("Orders", "ExampleGroup", rule(-1, -1));
        Thread.sleep(4000); // the held queues wait out their 3 s suspension
        consumer.shutdown();

        // A separate group, so its offsets are independent of ExampleGroup. Each body is one
        // digit, so sorting by body text yields 1 through 6.
        SingleOrderPullConsumer pullConsumer = new SingleOrderPullConsumer("ExamplePullGroup",
                Comparator.comparing(msg -> new String(msg.getBody())), "Orders");
        pullConsumer.setNamesrvAddr(server.getAddr());
        pullConsumer.start();
        // pull returns null once both queues are drained, which ends the loop.
        for (MessageExt msg = pullConsumer.pull(); msg != null; msg = pullConsumer.pull()) {
            System.out.println("SingleOrderPullConsumer pulled order " + new String(msg.getBody()));
        }
        pullConsumer.shutdown();
        server.shutdown();
    }

    /**
     * Builds a rule for queues 0 and 1 of the single broker; -1 means that queue has no end.
     */
    private static OrderRule rule(long end0, long end1) {
        OrderRule rule = new OrderRule();
        rule.getQueues().add(new OrderRule.Queue(StandInServer.BROKER_NAME, 0, end0));
        rule.getQueues().add(new OrderRule.Queue(StandInServer.BROKER_NAME, 1, end1));
        return rule;
    }
}
