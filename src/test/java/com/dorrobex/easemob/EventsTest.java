/*
 * Checks what reaches the module from the server after login. It covers new messages answered on
 * the one receiveMessage callback opened before each test, notifications while no activity is in
 * front, and offline messages. It also covers read and delivery receipts, connection drops and the
 * shape of each kind of message body. Each test triggers a server event with ChatServer and then
 * waits on the matching Call, because answers arrive through its queue and not as return values.
 */
package com.dorrobex.easemob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.easemob.chat.ChatServer;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Jobs 16-19: what the server sends to the module. */
public class EventsTest extends ModuleTest {
    private String user;
    private Call receive;

    @Before
    public void open() throws Exception {
        user = login();
        // This one receiveMessage call stays open and gets one answer per message, so each
        // receive.ret() takes the next message in arrival order.
        receive = call("receiveMessage", "{}");
    }

    /**
     * Counts the notifications posted so far through the system NotificationManager, as
     * Robolectric's shadow records them.
     */
    int notifications() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    String text(JSONObject answer) throws Exception {
        assertTrue(answer.getBoolean("status"));
        return answer.getJSONObject("result").getJSONObject("body").getString("msg");
    }

    @Test
    public void receiveMessageGetsEveryNewMessageAndNotifiesInTheBackground() throws Exception {
        ChatServer.send("kefu", user, new TextMessageBody("one"));
        ChatServer.send("kefu", user, new TextMessageBody("two"));
        assertEquals("one", text(receive.ret()));
        assertEquals("two", text(receive.ret()));
        // No activity has been started yet, so each of the two messages must post a notification.
        assertEquals(2, notifications());

        // With an activity set up the app is in front, so the third message must not add a
        // notification.
        Robolectric.buildActivity(Activity.class).setup();
        ChatServer.send("kefu", user, new TextMessageBody("three"));
        assertEquals("three", text(receive.ret()));
        assertEquals(2, notifications());

        ChatServer.send("kefu", user, new CmdMessageBody("refresh"));
        // A CMD message must not reach receiveMessage; no answer within 200 ms is taken as none,
        // and its action must show in the module's log.
        assertNull(receive.answers.poll(200, TimeUnit.MILLISECONDS));
        assertTrue(ShadowLog.getLogsForTag(EaseMobModule.TAG).toString().contains("refresh"));
    }

    @Test
    public void offlineMessagesArriveAfterTheNextLogin() throws Exception {
        call("logoutAccount", "{}").ret();
        ChatServer.send("kefu", user, new TextMessageBody("one"));
        ChatServer.send("kefu", user, new TextMessageBody("two"));
        // While the user is logged out the server holds the messages back, so nothing may arrive
        // before the next login.
        assertNull(receive.answers.poll(200, TimeUnit.MILLISECONDS));
        call("loginAccount", "{username:" + user + ",password:pw}").ret();
        assertEquals("one", text(receive.ret()));
        assertEquals("two", text(receive.ret()));
        // Both offline messages must come with a single notification, not one each.
        assertEquals(1, notifications());
    }

    @Test
    public void readAndDeliveryReceipts() throws Exception {
        call("initWeiChat", "{imUserServer:kefu}").ret();
        Call read = call("receiveHasReadResponse", "{}");
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = call("sendTextMessage", "{content:hi}").ret().getJSONObject("result").getString("messageId");
            // acknowledge looks the id up among the messages the user sent and ignores unknown
            // ids, so the id must come from a real sendTextMessage.
            ChatServer.read(ids[i]);
            JSONObject answer = read.ret();
            assertEquals(ids[i], answer.getString("messageId"));
            assertEquals(user, answer.getString("from"));
            assertEquals("kefu", answer.getString("to"));
            // The read receipt must also mark the stored message as acked.
            assertTrue(EMChatManager.getInstance().getConversation("kefu").getMessage(ids[i]).isAcked);
        }
        EMMessage message = EMChatManager.getInstance().getConversation("kefu").getMessage(ids[0]);
        // A read receipt alone does not set delivered; only the delivery receipt does.
        assertFalse(message.isDelivered);
        ChatServer.deliver(ids[0]);
        assertTrue(message.isDelivered);
    }

    @Test
    public void connectionDropsCallTheHooks() throws Exception {
        final StringBuilder hooks = new StringBuilder();
        module = new EaseMobModule(new UZWebView(RuntimeEnvironment.getApplication())) {
            @Override
            protected void onCurrentAccountRemoved() {
                hooks.append("removed ");
            }

            @Override
            protected void onConnectionConflict() {
                hooks.append("conflict ");
            }
        };
        // -1023 must call onCurrentAccountRemoved, -1014 must call onConnectionConflict and -1001
        // must call neither, which the exact string proves.
        ChatServer.drop(-1023);
        ChatServer.drop(-1014);
        ChatServer.drop(-1001);
        assertEquals("removed conflict ", hooks.toString());
    }

    @Test
    public void coverMessageGivesEachBodyItsShape() throws Exception {
        File file = File.createTempFile("body", ".bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        File thumb = File.createTempFile("thumb", ".png");
        Files.write(thumb.toPath(), new byte[] {4, 5});
        String[] bodies = {
            "{image:'" + file + "'}", "{video:'" + file + "',thumbnail:'" + thumb + "',length:12}",
            "{address:'No. 1 Road',latitude:31.2,longitude:121.5}", "{voice:'" + file + "',length:3}",
            "{file:'" + file + "'}"};
        String[] shapes = {
            "displayName localPath remotePath thumbnailDisplayName thumbnailLocalPath thumbnailRemotePath",
            "displayName duration localPath remotePath thumbnailLocalPath thumbnailRemotePath",
            "address latitude longitude", "displayName duration localPath remotePath",
            "displayName localPath remotePath"};
        for (int i = 0; i < bodies.length; i++) {
            // ExampleHost.body picks the body class from the one key present in each JSON text,
            // the same way the calls file does.
            ChatServer.send("kefu", user, ExampleHost.body(new JSONObject(bodies[i])));
            JSONObject message = receive.ret().getJSONObject("result");
            assertFalse(message.getBoolean("isRead"));
            // A TreeSet sorts the keys, which is why each expected shape is written in
            // alphabetical order.
            java.util.TreeSet<String> keys = new java.util.TreeSet<>();
            message.getJSONObject("body").keys().forEachRemaining(keys::add);
            assertEquals(bodies[i], shapes[i], String.join(" ", keys));
            // Only image and video bodies carry a thumbnail path: an image is its own thumbnail,
            // while a video's thumbnail is the separate thumb file.
            if (i < 2) {
                assertEquals((i == 0 ? file : thumb).getPath(),
                        message.getJSONObject("body").getString("thumbnailLocalPath"));
            }
        }
    }
}
