/*
 * Drives the module's account calls through ModuleTest.call and checks their answers against the
 * in-memory ChatServer. It covers a first login that also creates the account, the error answers,
 * a logout, and the connection hook that is wired up when the module starts. Every test logs in
 * under a name made new with nanoTime, so the accounts that ChatServer keeps from earlier tests
 * never clash with it.
 */
package com.dorrobex.easemob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.easemob.chat.ChatServer;
import com.easemob.chat.EMChat;
import com.easemob.chat.TextMessageBody;
import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1-3: the start, loginAccount and logoutAccount. */
public class AccountTest extends ModuleTest {
    @Test
    public void startRegistersBothListeners() throws Exception {
        final int[] conflicts = {0};
        // This subclass replaces the module made in ModuleTest.start before anyone logs in, so it
        // is the module that logs in and gets the message and the drop; the one-element array lets
        // the anonymous class count.
        module = new EaseMobModule(new UZWebView(RuntimeEnvironment.getApplication())) {
            @Override
            protected void onConnectionConflict() {
                conflicts[0]++;
            }
        };
        String user = login();
        Call receive = call("receiveMessage", "{}");
        ChatServer.send("kefu", user, new TextMessageBody("hello"));
        assertEquals("hello", receive.ret().getJSONObject("result").getJSONObject("body").getString("msg"));
        // ChatServer documents -1014 as a login elsewhere, so it must reach onConnectionConflict
        // exactly once.
        ChatServer.drop(-1014);
        assertEquals(1, conflicts[0]);
    }

    @Test
    public void loginRegistersThenLogsInAgain() throws Exception {
        String user = "amy" + System.nanoTime();
        // org.json reads the unquoted keys and values as strings, and the nanoTime suffix keeps
        // the name new, so the first call has to create the account.
        String json = "{username:" + user + ",password:pw}";
        JSONObject first = call("loginAccount", json).ret().getJSONObject("loginInfo");
        assertEquals(user, first.getString("username"));
        assertEquals("pw", first.getString("password"));
        assertEquals("mobile", first.getString("resource"));
        JSONObject again = call("loginAccount", json).ret().getJSONObject("loginInfo");
        // The stub server's login makes a new random UUID each time, so a second login of the same
        // account must answer a different token.
        assertNotEquals(first.getString("token"), again.getString("token"));
        assertTrue(EMChat.getInstance().isLoggedIn());
    }

    @Test
    public void loginErrors() throws Exception {
        JSONObject[] empty = call("loginAccount", "{username:amy}").next();
        assertFalse(empty[0].getBoolean("status"));
        assertEquals(-1, empty[1].getInt("errorCode"));
        assertEquals("用户名和密码不能为空", empty[1].getString("errorMessage"));

        // The space and the exclamation mark fail the server's name pattern [A-Za-z0-9_.-]+, which
        // gives -1025; the quotes are needed to keep the space inside one value.
        JSONObject illegal = call("loginAccount", "{username:'no way!',password:pw}").next()[1];
        assertEquals(-1025, illegal.getInt("errorCode"));
        assertEquals("用户名非法", illegal.getString("errorMessage"));

        String user = login();
        call("logoutAccount", "{}").ret();
        login();
        // The open session is logged out before the wrong password is refused.
        JSONObject wrong = call("loginAccount", "{username:" + user + ",password:nope}").next()[1];
        // The server answers -1005 when the stored password, pw here, differs from the one given.
        assertEquals(-1005, wrong.getInt("errorCode"));
        assertEquals("invalid username or password", wrong.getString("errorMessage"));
        assertFalse(EMChat.getInstance().isLoggedIn());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        login();
        assertTrue(call("logoutAccount", "{}").ret().getBoolean("status"));
        assertFalse(EMChat.getInstance().isLoggedIn());
    }
}
