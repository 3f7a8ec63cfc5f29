// Stand-in of the queue's client library: a stored message; Gson carries its store host as text.
package com.alibaba.rocketmq.common.message;

import com.alibaba.rocketmq.common.MixAll;

import java.net.SocketAddress;

public class MessageExt {
    private final String topic;
    private final String tags;
    private final byte[] body;
    private final int queueId;
    private final long queueOffset;
    private final String storeHost;

    public MessageExt(String topic, String tags, byte[] body, int queueId, long queueOffset, String storeHost) {
        this.topic = topic;
        this.tags = tags;
        this.body = body;
        this.queueId = queueId;
        this.queueOffset = queueOffset;
        this.storeHost = storeHost;
    }

    public String getTopic() { return topic; }

    public String getTags() { return tags; }

    public byte[] getBody() { return body; }

    public int getQueueId() { return queueId; }

    public long getQueueOffset() { return queueOffset; }

    /**
     * The library's MessageExt returns the address it holds; this stub parses the text again on
     * every call.
     */
    public SocketAddress getStoreHost() {
        return MixAll.string2SocketAddress(storeHost);
    }
}
