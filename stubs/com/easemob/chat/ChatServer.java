// Stand-in for the Easemob chat server, in memory in the same process as its client EMChatManager:
// the accounts, the messages the user sent, the uploaded files and the messages that wait for the
// user. Its public methods play the other accounts' side, for tests and the example host.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ChatServer {
    private static final Map<String, String> accounts = new HashMap<>();
    private static final Map<String, EMMessage> sent = new HashMap<>();
    private static final Map<String, List<EMMessage>> waiting = new HashMap<>();
    private static final Set<String> readByRecipient = new HashSet<>();
    private static File store;

    static synchronized void createAccount(String username, String password) throws EaseMobException {
        if (username == null || !username.matches("[A-Za-z0-9_.-]+")) {
            throw new EaseMobException(-1025, "illegal username: " + username);
        }
        if (accounts.containsKey(username)) {
            throw new EaseMobException(-1015, "user already exists: " + username);
        }
        accounts.put(username, password);
    }

    /** Checks the account and opens a session: its access token. */
    static synchronized String login(String username, String password) throws EaseMobException {
        String known = accounts.get(username);
        if (known == null || !known.equals(password)) {
            throw new EaseMobException(-1005, "invalid username or password");
        }
        return UUID.randomUUID().toString();
    }

    /** Copies the body's file into the store, which gives its remote URL, telling progress on the way. */
    static void upload(FileMessageBody body, EMCallBack progress) throws IOException {
        File copy;
        synchronized (ChatServer.class) {
            if (store == null) {
                store = Files.createTempDirectory("easemob-server").toFile();
            }
            copy = new File(store, UUID.randomUUID() + "-" + body.getFileName());
        }
        long total = body.file.length();
        long done = 0;
        try (InputStream in = new FileInputStream(body.file); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (progress != null) {
                    progress.onProgress((int) (done * 100 / total), "uploading");
                }
            }
        }
        // The upload here is a local file copy into a temp directory, and the remote URL is a
        // file: URI, unlike Easemob's server, which takes the file over the network and answers an
        // HTTP URL.
        body.remoteUrl = copy.toURI().toString();
        if (body instanceof VideoMessageBody) {
            upload(((VideoMessageBody) body).thumbnail, null);
        }
    }

    static synchronized void store(EMMessage message) {
        sent.put(message.getMsgId(), message);
    }

    static synchronized void ackRead(String msgId) {
        readByRecipient.add(msgId);
    }

    static synchronized List<EMMessage> takeWaiting(String user) {
        List<EMMessage> messages = waiting.remove(user);
        return messages == null ? new ArrayList<EMMessage>() : messages;
    }

    /**
     * The account from sends body to the account to: it arrives at once while to is logged in and the
     * app inited, else it waits for that. A file body is uploaded first.
     */
    public static EMMessage send(String from, String to, MessageBody body) throws IOException {
        if (body instanceof FileMessageBody) {
            upload((FileMessageBody) body, null);
        }
        EMMessage message = new EMMessage(EMMessage.Direct.RECEIVE, from, to, body);
        EMChatManager client = EMChatManager.getInstance();
        synchronized (ChatServer.class) {
            if (!client.isReady(to)) {
                if (!waiting.containsKey(to)) {
                    waiting.put(to, new ArrayList<EMMessage>());
                }
                waiting.get(to).add(message);
                return message;
            }
        }
        client.receive(message);
        return message;
    }

    /** The peer read the user's message msgId: a read receipt. */
    public static void read(String msgId) {
        acknowledge(msgId, EMNotifierEvent.Event.EventReadAck);
    }

    /** The peer received the user's message msgId: a delivery receipt. */
    public static void deliver(String msgId) {
        acknowledge(msgId, EMNotifierEvent.Event.EventDeliveryAck);
    }

    private static void acknowledge(String msgId, EMNotifierEvent.Event event) {
        EMMessage message;
        synchronized (ChatServer.class) {
            message = sent.get(msgId);
        }
        if (message != null) {
            EMChatManager.getInstance().notify(event, message);
        }
    }

    /** The connection to the client drops with code (-1023 account removed, -1014 logged in elsewhere). */
    public static void drop(int code) {
        EMChatManager.getInstance().disconnected(code);
    }
}
