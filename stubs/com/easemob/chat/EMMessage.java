// Stand-in for the Easemob SDK's chat message: sender, receiver, body, JSON attributes and the
// read, delivery and unread flags.
package com.easemob.chat;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class EMMessage {
    public enum ChatType {
        Chat
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public Direct direct;
    public boolean isAcked;
    public boolean isDelivered;
    boolean unread;
    /** Ids count up from m1 in each process, so a calls file can name a message. */
    private static final AtomicLong ids = new AtomicLong();
    private final String msgId = "m" + ids.incrementAndGet();
    private final long msgTime = System.currentTimeMillis();
    private final String from;
    private final String to;
    private final MessageBody body;
    private final Map<String, JSONObject> attributes = new HashMap<>();
    private ChatType chatType = ChatType.Chat;

    EMMessage(Direct direct, String from, String to, MessageBody body) {
        this.direct = direct;
        this.from = from;
        this.to = to;
        this.body = body;
        this.unread = direct == Direct.RECEIVE;
    }

    public static EMMessage createTxtSendMessage(String text, String to) {
        return new EMMessage(Direct.SEND, EMChatManager.getInstance().getCurrentUser(), to, new TextMessageBody(text));
    }

    /** Images are never compressed here, so every image goes as the original. */
    public static EMMessage createImageSendMessage(String path, boolean original, String to) {
        return new EMMessage(Direct.SEND, EMChatManager.getInstance().getCurrentUser(), to,
                new ImageMessageBody(new File(path)));
    }

    public void setAttribute(String name, JSONObject value) {
        attributes.put(name, value);
    }

    /** The attribute, or null when the message has none of that name. */
    public JSONObject getJSONObjectAttribute(String name) {
        return attributes.get(name);
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public void setAcked(boolean acked) {
        isAcked = acked;
    }

    public void setDelivered(boolean delivered) {
        isDelivered = delivered;
    }

    public boolean isUnread() {
        return unread;
    }

    public MessageBody getBody() {
        return body;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    @Override
    public String toString() {
        return "msg{from:" + from + ", to:" + to + ", id:" + msgId + "}";
    }
}
