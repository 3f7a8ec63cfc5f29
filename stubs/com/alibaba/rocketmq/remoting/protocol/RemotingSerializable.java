// Stand-in of the queue's client library: JSON with Gson.
package com.alibaba.rocketmq.remoting.protocol;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public abstract class RemotingSerializable {
    private static final Gson GSON = new Gson();

    public byte[] encode() {
        // Gson here; the real class uses fastjson.
        return GSON.toJson(this).getBytes(StandardCharsets.UTF_8);
    }

    public static <T> T decode(byte[] data, Class<T> classOfT) {
        return GSON.fromJson(new String(data, StandardCharsets.UTF_8), classOfT);
    }
}
