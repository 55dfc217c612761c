/*
 * Checks the conversation jobs against one service account, kefu. Every test starts logged in
 * under a fresh name and with initWeiChat done. It then sends through the module, plays the
 * service side with ChatServer.send, and reads the stored history back. The small helpers unwrap
 * the result of the first answer of a call, and texts turns a message list into its words, so an
 * expected order can be compared as one string.
 */
package com.dorrobex.easemob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.easemob.chat.ChatServer;
import com.easemob.chat.TextMessageBody;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Jobs 4-15: the conversation with the service account. */
public class ConversationTest extends ModuleTest {
    private String user;

    @Before
    public void open() throws Exception {
        user = login();
        assertTrue(call("initWeiChat", "{imUserServer:kefu,visitor:{trueName:Ann,userNickname:ann}}")
                .ret().getBoolean("status"));
    }

    /**
     * Takes the result object of the first answer only, so it suits the calls that answer once
     * with one message.
     */
    JSONObject send(String method, String json) throws Exception {
        return call(method, json).ret().getJSONObject("result");
    }

    /** A message from the service account to the user: its id. */
    String receive(String text) throws Exception {
        // The returned id lets a test name the received message in later calls such as
        // markMessageAsRead.
        return ChatServer.send("kefu", user, new TextMessageBody(text)).getMsgId();
    }

    JSONArray load(String method, String json) throws Exception {
        return call(method, json).ret().getJSONArray("result");
    }

    /**
     * Joins each body's msg with one space and trims the trailing one: bodies a and b give "a b".
     */
    static String texts(JSONArray messages) throws Exception {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            texts.append(messages.getJSONObject(i).getJSONObject("body").getString("msg")).append(' ');
        }
        return texts.toString().trim();
    }

    @Test
    public void initWeiChatSetsTheVisitorOrItsDefault() throws Exception {
        // The visitor given in open() must travel inside each sent message, under
        // ext.weichat.visitor.
        JSONObject visitor = send("sendTextMessage", "{content:hi}").getJSONObject("ext")
                .getJSONObject("weichat").getJSONObject("visitor");
        assertEquals("ann", visitor.getString("userNickname"));
        // A second init without a visitor replaces the first, so the next message must carry the
        // default visitor instead of ann.
        call("initWeiChat", "{imUserServer:kefu}").ret();
        visitor = send("sendTextMessage", "{content:hi}").getJSONObject("ext").getJSONObject("weichat")
                .getJSONObject("visitor");
        assertEquals("访客", visitor.getString("trueName"));
        // Without imUserServer the init fails; next()[1] is the error object that Call fills in.
        assertEquals("IM服务号不能为空", call("initWeiChat", "{}").next()[1].getString("errorMessage"));
    }

    @Test
    public void withoutLoginInitFailsAndTheJobsAreRefused() throws Exception {
        // open() had already inited, so this shows that after a logout the failing init leaves
        // sends refused rather than the earlier init still in effect.
        call("logoutAccount", "{}").ret();
        assertFalse(call("initWeiChat", "{imUserServer:kefu}").ret().getBoolean("status"));
        assertEquals("请先进行客服连接初始化操作", call("sendTextMessage", "{content:hi}").next()[1]
                .getString("errorMessage"));
    }

    @Test
    public void sendTextMessage() throws Exception {
        // The received message is stored first, so the history must list it before the sent one.
        receive("welcome");
        JSONObject message = send("sendTextMessage", "{content:hello}");
        assertEquals("hello", message.getJSONObject("body").getString("msg"));
        assertEquals(user, message.getString("from"));
        assertEquals("kefu", message.getString("to"));
        assertEquals("welcome hello", texts(load("loadAllMessages", "{}")));
    }

    @Test
    public void sendShopTrackAndOrderMessages() throws Exception {
        // The price is quoted so that org.json keeps it the string 9.9 and not a number; the
        // missing desc must come back as an empty string.
        JSONObject ext = send("sendShopTrackMessage", "{title:Shoes,price:'9.9'}").getJSONObject("ext");
        assertEquals("custom", ext.getString("type"));
        assertEquals("Shoes", ext.getJSONObject("msgtype").getJSONObject("track").getString("title"));
        assertEquals("", ext.getJSONObject("msgtype").getJSONObject("track").getString("desc"));
        ext = send("sendShopOrderMessage", "{title:Shoes,order_title:'No. 7'}").getJSONObject("ext");
        assertEquals("custom", ext.getString("type"));
        assertEquals("No. 7", ext.getJSONObject("msgtype").getJSONObject("order").getString("order_title"));
    }

    @Test
    public void sendErrors() throws Exception {
        assertEquals("发送内容不能为空", call("sendTextMessage", "{}").next()[1].getString("errorMessage"));
        assertEquals("标题不能为空", call("sendShopTrackMessage", "{desc:d}").next()[1].getString("errorMessage"));
        assertEquals("标题不能为空", call("sendShopOrderMessage", "{desc:d}").next()[1].getString("errorMessage"));
        assertEquals("图片路径不能为空", call("sendImageMessage", "{}").next()[1].getString("errorMessage"));
        assertEquals("图片不能存在", call("sendImageMessage", "{url:'fs://none.png'}").next()[1]
                .getString("errorMessage"));
        assertEquals("图片不能存在", call("sendImageMessage", "{url:'widget://none.png'}").next()[1]
                .getString("errorMessage"));
    }

    @Test
    public void sendImageMessageFromWidgetFsAndPlainPaths() throws Exception {
        // Four bytes fit in one read of the server's 4096-byte buffer, so its upload reports
        // progress once: done 4 of total 4 gives 4 * 100 / 4 = 100.
        byte[] image = {1, 2, 3, 4};
        File widget = new File(module.makeRealPath("widget://img/a.png"));
        File fs = new File(module.makeRealPath("fs://b.png"));
        File plain = File.createTempFile("plain", ".png");
        for (File file : new File[] {widget, fs, plain}) {
            // The temp file's folder already exists, but the widget and fs folders may not.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), image);
        }
        String[] urls = {"widget://img/a.png", "fs://b.png", plain.getPath()};
        String[] local = {UZUtility.getExternalCacheDir() + "a.png", fs.getPath(), plain.getPath()};
        for (int i = 0; i < urls.length; i++) {
            Call call = call("sendImageMessage", new JSONObject().put("url", urls[i]).toString());
            // The first answer is the single progress one; the second holds the sent message.
            JSONObject progress = call.ret();
            assertEquals("prepare", progress.getString("status"));
            assertEquals(100, progress.getInt("progress"));
            JSONObject body = call.ret().getJSONObject("result").getJSONObject("body");
            assertEquals(local[i], body.getString("localPath"));
            // remotePath is the file: URI of the copy the server made in its store, so that file
            // must exist.
            assertTrue(Files.exists(new File(new java.net.URI(body.getString("remotePath"))).toPath()));
        }
    }

    @Test
    public void loadNumbersOfMessages() throws Exception {
        // A new conversation gives an empty array, not an error.
        assertEquals(0, load("loadNumbersOfMessages", "{}").length());
        receive("a");
        String b = send("sendTextMessage", "{content:b}").getString("messageId");
        receive("c");
        assertEquals("a b c", texts(load("loadNumbersOfMessages", "{}")));
        assertEquals("b c", texts(load("loadNumbersOfMessages", "{count:2}")));
        // With a messageid the list ends at that message and includes it, and count keeps the
        // latest ones: b alone gives "a b", and b with count 1 gives just "b".
        assertEquals("a b", texts(load("loadNumbersOfMessages", "{messageid:" + b + "}")));
        assertEquals("b", texts(load("loadNumbersOfMessages", "{count:1,messageid:" + b + "}")));
    }

    @Test
    public void loadAllLatestAndRemoveAllMessages() throws Exception {
        send("sendTextMessage", "{content:a}");
        receive("b");
        assertEquals("a b", texts(load("loadAllMessages", "{}")));
        // The latest message is the last one in the conversation, whichever side sent it: here the
        // received b.
        assertEquals("b", call("latestMessage", "{}").ret().getJSONObject("result").getJSONObject("body")
                .getString("msg"));
        assertTrue(call("removeAllMessages", "{}").ret().getBoolean("status"));
        assertEquals(0, load("loadAllMessages", "{}").length());
    }

    @Test
    public void markMessageAsReadAcksAReceivedMessageOnce() throws Exception {
        String received = receive("a");
        String own = send("sendTextMessage", "{content:b}").getString("messageId");
        assertTrue(call("markMessageAsRead", "{messageid:" + received + "}").ret().getBoolean("status"));
        // A second mark of the same message must answer false, and so must marking a message the
        // user sent.
        assertFalse(call("markMessageAsRead", "{messageid:" + received + "}").ret().getBoolean("status"));
        assertFalse(call("markMessageAsRead", "{messageid:" + own + "}").ret().getBoolean("status"));
        assertEquals("消息id不能为空", call("markMessageAsRead", "{}").next()[1].getString("errorMessage"));
    }

    @Test
    public void unreadCountAndMarkAllMessagesAsRead() throws Exception {
        receive("a");
        receive("b");
        send("sendTextMessage", "{content:c}");
        // Only the two received messages count as unread; the user's own c is read from the start,
        // as index 2 of the history shows.
        assertEquals(2, call("getUnreadMsgCount", "{}").ret().getInt("unread"));
        JSONArray messages = load("loadAllMessages", "{}");
        assertFalse(messages.getJSONObject(0).getBoolean("isRead"));
        assertTrue(messages.getJSONObject(2).getBoolean("isRead"));
        assertTrue(call("markAllMessagesAsRead", "{}").ret().getBoolean("status"));
        assertEquals(0, call("getUnreadMsgCount", "{}").ret().getInt("unread"));
        // Marking all must flip the stored flags too, not only the count.
        assertTrue(load("loadAllMessages", "{}").getJSONObject(0).getBoolean("isRead"));
    }
}
