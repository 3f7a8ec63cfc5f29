// Stand-in of the queue's client library: holds the client instance.
package com.alibaba.rocketmq.client.impl.consumer;

import com.alibaba.rocketmq.client.impl.factory.MQClientInstance;

public class MQConsumerImpl {
    private volatile MQClientInstance mQClientFactory;

    public MQClientInstance start(String namesrvAddr) {
        return mQClientFactory = new MQClientInstance(namesrvAddr);
    }

    public MQClientInstance getmQClientFactory() {
        return mQClientFactory;
    }
}
