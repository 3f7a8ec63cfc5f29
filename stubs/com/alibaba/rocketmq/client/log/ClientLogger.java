// Stand-in of the queue's client library.
package com.alibaba.rocketmq.client.log;

import org.slf4j.*;

public class ClientLogger {
    public static Logger getLog() {
        return LoggerFactory.getLogger(ClientLogger.class);
    }
}
