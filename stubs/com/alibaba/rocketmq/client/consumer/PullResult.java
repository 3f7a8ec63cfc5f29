// Stand-in of the queue's client library: what a pull found.
package com.alibaba.rocketmq.client.consumer;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.List;

public class PullResult extends RemotingSerializable {
    private final PullStatus pullStatus;
    private final long nextBeginOffset;
    /**
     * The library's PullResult also holds a max offset, which this stub lacks.
     */
    private final long minOffset;
    private final List<MessageExt> msgFoundList;

    public PullResult(PullStatus pullStatus, long nextBeginOffset, long minOffset, List<MessageExt> msgFoundList) {
        this.pullStatus = pullStatus;
        this.nextBeginOffset = nextBeginOffset;
        this.minOffset = minOffset;
        this.msgFoundList = msgFoundList;
    }

    public PullStatus getPullStatus() { return pullStatus; }

    public long getNextBeginOffset() { return nextBeginOffset; }

    public long getMinOffset() { return minOffset; }

    public List<MessageExt> getMsgFoundList() { return msgFoundList; }
}
