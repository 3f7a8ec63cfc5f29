/*
 * Tests OrderMQConsumer against a StandInServer holding topic T with three queues, each holding
 * offsets 0 to 2. Each test sets or withholds an OrderRule on the server, starts the consumer,
 * then polls until the finish reports and received offsets match. The listener records each
 * message's offset under its queue id. tearDown shuts the consumer down before the server.
 */
package com.alibaba.rocketmq.client.consumer;

import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.protocol.body.*;
import org.junit.*;
import stub.StandInServer;

import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

public class OrderMQConsumerTest {
    private StandInServer server;
    private final Map<Integer, List<Long>> received = new ConcurrentHashMap<>(); // offsets by queue id
    private OrderMQConsumer consumer;

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The arguments are read as pairs: rule(0, 1, 2, -1) gives queue 0 an end of 1 and queue 2 no
     * end.
     */
    private static OrderRule rule(long... queueIdsAndEnds) {
        OrderRule rule = new OrderRule();
        for (int i = 0; i < queueIdsAndEnds.length; i += 2) {
            rule.getQueues().add(new OrderRule.Queue(StandInServer.BROKER_NAME, (int) queueIdsAndEnds[i], queueIdsAndEnds[i + 1]));
        }
        return rule;
    }

    /**
     * Polls every 50 ms up to 200 times (about 10 s), then asserts once more, so a timeout fails
     * the test instead of passing silently.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(freePort());
        server.start();
        server.createTopic("T", 3);
        for (int i = 0; i < 9; i++) {
            // i % 3 deals the nine messages round-robin, so each queue holds offsets 0, 1 and 2.
            server.putMessage("T", i % 3, "a", new byte[0]);
        }
        consumer = new OrderMQConsumer("G", freePort());
        consumer.setNamesrvAddr(server.getAddr());
        consumer.subscribe("T", "*");
        consumer.registerMessageListener((msgs, context) -> {
            for (MessageExt msg : msgs) {
                // The map and lists are concurrent because the listener runs on consumer threads
                // while the test thread reads them in waitFor.
                received.computeIfAbsent(msg.getQueueId(), id -> new CopyOnWriteArrayList<>()).add(msg.getQueueOffset());
            }
            return ConsumeOrderlyStatus.SUCCESS;
        });
    }

    @After
    public void tearDown() {
        consumer.shutdown();
        server.shutdown();
    }

    @Test
    public void consumesEachQueueUpToTheRulesEnd() throws Exception {
        server.setRule("T", "G", rule(0, 1, 2, -1));
        consumer.start();

        // Waits for reports from queues 0 and 1 and for all three offsets of queue 2, which has no
        // end.
        waitFor(() -> server.getFinishReports().size() >= 2 && received.containsKey(2) && received.get(2).size() == 3);
        assertEquals(Arrays.asList(0L, 1L), received.get(0));
        // Queue 1 is missing from the rule, so it delivers nothing.
        assertNull(received.get(1));
        for (OrderConsumeFinishBody report : server.getFinishReports()) {
            // queue 0 stops past its end, queue 1 is not in the rule and stops at once, queue 2 never
            assertEquals(report.getQueueId() == 0 ? 2 : report.getQueueId() == 1 ? 0 : -1, report.getOffset());
        }
    }

    @Test
    public void holdsEverythingUntilARuleIsSet() throws Exception {
        consumer.start();
        // With no rule set, a full second must pass with nothing delivered.
        Thread.sleep(1000);
        assertTrue(received.isEmpty());

        // rule(1, 0) ends queue 1 at offset 0 and leaves queues 0 and 2 out, so all three queues
        // report.
        server.setRule("T", "G", rule(1, 0));
        waitFor(() -> server.getFinishReports().size() >= 3);
        assertEquals(Arrays.asList(0L), received.get(1));
        // the wider rule reaches the consumer through the resume command, not the minute refresh
        server.setRule("T", "G", rule(1, -1));
        // Offsets 1 and 2 of queue 1 arrive only after the no-end rule, bringing the count to
        // three.
        waitFor(() -> received.get(1).size() == 3);

        try {
            // Subscribing after start must be refused with IllegalStateException.
            consumer.subscribe("U", "*");
            throw new AssertionError("subscribe after start must throw");
        } catch (IllegalStateException expected) {
        }
        consumer.shutdown();
        consumer.start(); // the control port is free again
    }
}
