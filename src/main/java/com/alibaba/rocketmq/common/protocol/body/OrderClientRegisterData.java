/*
 * A plain bean holding a consumer's topic and group plus an ip and port, serialized through
 * RemotingSerializable. Nothing checks the fields, and port stays 0 until set.
 */
package com.alibaba.rocketmq.common.protocol.body;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

/**
 * 顺序consumer注册数据：控制server的地址
 */
public class OrderClientRegisterData extends RemotingSerializable {
    private String topic;
    private String group;
    private String ip;
    private int port;

    public String getTopic() { return topic; }

    public void setTopic(String topic) { this.topic = topic; }

    public String getGroup() { return group; }

    public void setGroup(String group) { this.group = group; }

    public String getIp() { return ip; }

    public void setIp(String ip) { this.ip = ip; }

    public int getPort() { return port; }

    public void setPort(int port) { this.port = port; }
}
