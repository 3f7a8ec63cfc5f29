// Stand-in of the queue's client library.
package com.alibaba.rocketmq.client.impl.factory;

import com.alibaba.rocketmq.client.impl.MQClientAPIImpl;

public class MQClientInstance {
    private final MQClientAPIImpl mQClientAPIImpl;

    /**
     * Unlike the library, built from an address alone.
     */
    public MQClientInstance(String namesrvAddr) {
        mQClientAPIImpl = new MQClientAPIImpl(namesrvAddr);
    }

    public MQClientAPIImpl getMQClientAPIImpl() {
        return mQClientAPIImpl;
    }
}
