// Stand-in for the Easemob SDK's conversation: the messages between the user and one peer, oldest
// first.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    private final List<EMMessage> messages = new ArrayList<>();

    synchronized void addMessage(EMMessage message) {
        messages.add(message);
    }

    synchronized void clear() {
        messages.clear();
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages);
    }

    /** The newest message, or null when there is none. */
    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized EMMessage getMessage(String msgId) {
        for (EMMessage message : messages) {
            if (message.getMsgId().equals(msgId)) {
                return message;
            }
        }
        return null;
    }

    /** Up to count messages that end at msgId, which include says whether to take too. */
    public synchronized List<EMMessage> loadMoreMessages(boolean include, String msgId, int count) {
        EMMessage message = getMessage(msgId);
        if (message == null) {
            return new ArrayList<>();
        }
        int end = messages.indexOf(message) + (include ? 1 : 0);
        return new ArrayList<>(messages.subList(Math.max(0, end - count), end));
    }

    public synchronized int getUnreadMsgCount() {
        int unread = 0;
        for (EMMessage message : messages) {
            if (message.unread) {
                unread++;
            }
        }
        return unread;
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : messages) {
            message.unread = false;
        }
    }
}
