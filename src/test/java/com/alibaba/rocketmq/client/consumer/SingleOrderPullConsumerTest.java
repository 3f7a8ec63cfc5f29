/*
 * Tests SingleOrderPullConsumer, which merges the two queues of topic T into one stream ordered by
 * a comparator. Each body is a single byte that serves both as the sort key and as the value the
 * test checks.
 */
package com.alibaba.rocketmq.client.consumer;

import com.alibaba.rocketmq.common.message.MessageExt;
import org.junit.*;
import stub.StandInServer;

import java.util.Comparator;

import static org.junit.Assert.*;

public class SingleOrderPullConsumerTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(OrderMQConsumerTest.freePort());
        server.start();
        server.createTopic("T", 2);
        for (int i = 1; i <= 6; i++) { // queue 0: 1 3 5, queue 1: 2 4 6
            server.putMessage("T", (i + 1) % 2, "a", new byte[]{(byte) i});
        }
    }

    private SingleOrderPullConsumer startConsumer() throws Exception {
        // Orders messages by the first byte of the body.
        SingleOrderPullConsumer consumer = new SingleOrderPullConsumer("G", Comparator.comparing(msg -> msg.getBody()[0]), "T");
        consumer.setNamesrvAddr(server.getAddr());
        consumer.start();
        return consumer;
    }

    private static void assertPulls(SingleOrderPullConsumer consumer, int... bodies) throws Exception {
        for (int body : bodies) {
            assertEquals(body, consumer.pull().getBody()[0]);
        }
    }

    @Test
    public void mergesQueuesInTheComparatorsOrder() throws Exception {
        SingleOrderPullConsumer consumer = startConsumer();
        assertPulls(consumer, 1, 2, 3, 4, 5, 6);
        // Once both queues are drained, pull returns null instead of waiting.
        assertNull(consumer.pull());
        try {
            consumer.start();
            throw new AssertionError("a second start must throw");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void startsAtTheMinOffsetThenResumesAfterTheLastPulledOne() throws Exception {
        // The first start must begin at queue 0's min offset, not at 0.
        server.dropMessagesBefore("T", 0, 1); // 1 is gone
        SingleOrderPullConsumer consumer = startConsumer();
        assertPulls(consumer, 2, 3, 4);
        // Pulling 2, 3 and 4 leaves offset 1 as the last one pulled in each queue, and the next
        // consumer of group G resumes from there.
        consumer.shutdown();
        server.putMessage("T", 1, "a", new byte[]{8});
        server.dropMessagesBefore("T", 1, 3); // 6 is gone while no one pulls

        SingleOrderPullConsumer resumed = startConsumer();
        // Queue 0 resumes at offset 2 and gives 5. Queue 1 would resume at offset 2, which was
        // dropped, so it starts at its min offset 3 and gives 8.
        assertPulls(resumed, 5, 8);
        assertNull(resumed.pull());
    }
}
