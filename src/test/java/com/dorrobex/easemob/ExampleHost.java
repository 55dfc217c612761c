package com.dorrobex.easemob;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example host: plays the APICloud engine. It makes one web view on the application and one
 * EaseMobModule, then calls jsmethod_NAME for each line "NAME {json}" of the calls file
 * (-Dcalls=FILE) and prints every answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        EaseMobModule module = new EaseMobModule(new UZWebView(RuntimeEnvironment.getApplication()));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] call = line.split(" ", 2);
            final String name = call[0];
            JSONObject args = new JSONObject(call.length > 1 ? call[1] : "{}");
            final CountDownLatch answered = new CountDownLatch(1);
            UZModuleContext context = new UZModuleContext(args, (ret, err) -> {
                System.out.println("  " + name + " ret=" + ret + (err == null ? "" : " err=" + err));
                answered.countDown();
            });
            try {
                EaseMobModule.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
            } catch (Exception e) {
                System.out.println("  " + name + " threw " + (e.getCause() != null ? e.getCause() : e));
            }
            answered.await(1, TimeUnit.SECONDS);
        }
    }
}
