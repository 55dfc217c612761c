// Stand-in for the Easemob SDK's chat client: the session of the logged-in user, its conversations,
// and the listeners that the server's events reach. Its server is ChatServer, in the same process.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private static final EMChatManager instance = new EMChatManager();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<EMEventListener> eventListeners = new CopyOnWriteArrayList<>();
    /** Each user's conversations, by peer. */
    private final Map<String, Map<String, EMConversation>> conversations = new HashMap<>();
    private volatile String currentUser;
    private volatile String accessToken;

    public static EMChatManager getInstance() {
        return instance;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void registerEventListener(EMEventListener listener) {
        eventListeners.add(listener);
    }

    public void createAccountOnServer(String username, String password) throws EaseMobException {
        ChatServer.createAccount(username, password);
    }

    /**
     * Logs in and calls back on the caller's thread before returning in this stub, whereas the SDK
     * logs in on a background thread and calls back from there.
     */
    public void login(String username, String password, EMCallBack callback) {
        try {
            accessToken = ChatServer.login(username, password);
        } catch (EaseMobException e) {
            callback.onError(e.getErrorCode(), e.getMessage());
            return;
        }
        currentUser = username;
        for (EMConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
        deliverWaitingMessages();
        callback.onSuccess();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void logout() {
        currentUser = null;
        accessToken = null;
    }

    public void logout(EMCallBack callback) {
        logout();
        callback.onSuccess();
    }

    /** The logged-in user's conversation with peer, or null when nobody is logged in. */
    public synchronized EMConversation getConversation(String peer) {
        String user = currentUser;
        if (user == null) {
            return null;
        }
        Map<String, EMConversation> mine = conversations.get(user);
        if (mine == null) {
            mine = new HashMap<>();
            conversations.put(user, mine);
        }
        EMConversation conversation = mine.get(peer);
        if (conversation == null) {
            conversation = new EMConversation();
            mine.put(peer, conversation);
        }
        return conversation;
    }

    public void clearConversation(String peer) {
        EMConversation conversation = getConversation(peer);
        if (conversation != null) {
            conversation.clear();
        }
    }

    /** Uploads a file body with progress, then stores the message in the conversation and on the server. */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        // Everything here, upload included, is done before the method returns, whereas the SDK
        // sends on a background thread and reports through the callback later.
        EMConversation conversation = getConversation(message.getTo());
        if (conversation == null) {
            callback.onError(-1, "not logged in");
            return;
        }
        if (message.getBody() instanceof FileMessageBody) {
            try {
                ChatServer.upload((FileMessageBody) message.getBody(), callback);
            } catch (IOException e) {
                callback.onError(-1, "upload failed: " + e.getMessage());
                return;
            }
        }
        ChatServer.store(message);
        conversation.addMessage(message);
        callback.onSuccess();
    }

    /** Tells the server that the user read the message msgId from the peer from. */
    public void ackMessageRead(String from, String msgId) throws EaseMobException {
        if (currentUser == null) {
            throw new EaseMobException(-1, "not logged in");
        }
        ChatServer.ackRead(msgId);
    }

    boolean isReady(String user) {
        return user.equals(currentUser) && EMChat.getInstance().isAppInited();
    }

    /** A message from the server while the user is online and the app inited. */
    void receive(EMMessage message) {
        if (message.getBody() instanceof CmdMessageBody) {
            notify(EMNotifierEvent.Event.EventNewCMDMessage, message);
        } else {
            getConversation(message.getFrom()).addMessage(message);
            notify(EMNotifierEvent.Event.EventNewMessage, message);
        }
    }

    /** What waited on the server for the user comes as one offline event, once logged in and inited. */
    void deliverWaitingMessages() {
        String user = currentUser;
        if (user == null || !EMChat.getInstance().isAppInited()) {
            return;
        }
        List<EMMessage> offline = new ArrayList<>();
        for (EMMessage message : ChatServer.takeWaiting(user)) {
            if (message.getBody() instanceof CmdMessageBody) {
                receive(message);
            } else {
                getConversation(message.getFrom()).addMessage(message);
                offline.add(message);
            }
        }
        if (!offline.isEmpty()) {
            notify(EMNotifierEvent.Event.EventOfflineMessage, offline);
        }
    }

    void notify(EMNotifierEvent.Event event, Object data) {
        for (EMEventListener listener : eventListeners) {
            listener.onEvent(new EMNotifierEvent(event, data));
        }
    }

    void disconnected(int code) {
        for (EMConnectionListener listener : connectionListeners) {
            listener.onDisconnected(code);
        }
    }
}
