// Stand-in of the queue's client library.
package com.alibaba.rocketmq.common.protocol.route;

import java.util.HashMap;

/**
 * Final fields here; the library class has setters.
 */
public class BrokerData {
    private final String brokerName;
    private final HashMap<Long, String> brokerAddrs;

    public BrokerData(String brokerName, HashMap<Long, String> brokerAddrs) {
        this.brokerName = brokerName;
        this.brokerAddrs = brokerAddrs;
    }

    public String getBrokerName() { return brokerName; }

    public HashMap<Long, String> getBrokerAddrs() { return brokerAddrs; }
}
