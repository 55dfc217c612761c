/*
 * Base of the module tests: before each test it makes a new EaseMobModule on a new web view.
 * call() then runs a jsmethod_ by name through reflection, with a Call that collects every answer.
 * Tests read those answers in order with next() or ret(), and login() gives each test a fresh
 * account.
 */
package com.dorrobex.easemob;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Plays the engine as the example host does: one web view, one module, calls by name. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTest {
    protected EaseMobModule module;

    @Before
    public void start() {
        module = new EaseMobModule(new UZWebView(RuntimeEnvironment.getApplication()));
    }

    /** The JavaScript callback of one call: every (ret, err) it receives. */
    static class Call implements UZModuleContext.Callback {
        final BlockingQueue<JSONObject[]> answers = new LinkedBlockingQueue<>();

        public void answer(JSONObject ret, JSONObject err) {
            // A missing err becomes an empty object, so next()[1] is never null and reading an
            // absent field from it throws JSONException.
            answers.add(new JSONObject[] {ret, err == null ? new JSONObject() : err});
        }

        JSONObject[] next() throws InterruptedException {
            // Waits up to five seconds, then fails the test with "no answer" instead of hanging.
            JSONObject[] answer = answers.poll(5, TimeUnit.SECONDS);
            assertNotNull("no answer", answer);
            return answer;
        }

        JSONObject ret() throws InterruptedException {
            return next()[0];
        }
    }

    Call call(String method, String json) throws Exception {
        Call call = new Call();
        // A wrong method name fails with NoSuchMethodException, and an error thrown inside the
        // module arrives wrapped in InvocationTargetException.
        EaseMobModule.class.getMethod("jsmethod_" + method, UZModuleContext.class)
                .invoke(module, new UZModuleContext(new JSONObject(json), call));
        return call;
    }

    /** Logs a new account in and answers its name. */
    String login() throws Exception {
        // nanoTime keeps the name new in this JVM, so loginAccount has to create the account
        // before it logs in.
        String user = "u" + System.nanoTime();
        assertTrue(call("loginAccount", "{username:" + user + ",password:pw}").ret().getBoolean("status"));
        return user;
    }
}
