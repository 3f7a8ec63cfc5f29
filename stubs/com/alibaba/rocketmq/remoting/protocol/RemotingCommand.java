// Stand-in of the queue's client library: a request or response, one JSON line.
package com.alibaba.rocketmq.remoting.protocol;

import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class RemotingCommand extends RemotingSerializable {
    private int code;
    private String remark;
    private HashMap<String, String> extFields = new HashMap<>();
    private byte[] body;

    public static RemotingCommand createRequestCommand(int code, Object customHeader) {
        RemotingCommand command = new RemotingCommand();
        // customHeader is ignored; the real command copies its fields into extFields when sent.
        command.code = code;
        return command;
    }

    public static RemotingCommand createResponseCommand(int code, String remark) {
        RemotingCommand command = createRequestCommand(code, null);
        command.remark = remark;
        return command;
    }

    public int getCode() { return code; }

    public String getRemark() { return remark; }

    public HashMap<String, String> getExtFields() { return extFields; }

    public void addExtField(String key, String value) { extFields.put(key, value); }

    public byte[] getBody() { return body; }

    public void setBody(byte[] body) { this.body = body; }

    public void writeTo(Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        // One JSON line per command; the real wire format is a length-prefixed header and raw
        // body.
        out.write(encode());
        out.write('\n');
    }

    public static RemotingCommand readFrom(Socket socket) throws IOException {
        String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        return decode(line.getBytes(StandardCharsets.UTF_8), RemotingCommand.class);
    }

    @Override
    public String toString() {
        return "RemotingCommand [code=" + code + ", remark=" + remark + ", extFields=" + extFields + "]";
    }
}
