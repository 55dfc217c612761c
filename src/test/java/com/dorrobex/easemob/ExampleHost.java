package com.dorrobex.easemob;

import com.easemob.chat.ChatServer;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VideoMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example host: plays the APICloud engine. It installs the app's files (example/widget for
 * widget://, example/fs for fs://), makes one web view on the application and one EaseMobModule,
 * then calls jsmethod_NAME for each line "NAME {json}" of the calls file (-Dcalls=FILE) and prints
 * every answer. Lines "@send", "@read", "@deliver" and "@drop" play the server's side instead.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        EaseMobModule module = new EaseMobModule(new UZWebView(RuntimeEnvironment.getApplication()));
        for (String root : new String[] {"widget", "fs"}) {
            // listFiles gives null when the example folder is missing, and the loop then copies
            // nothing; Files.copy without options throws if a target file already exists.
            File[] files = new File("example", root).listFiles();
            File target = new File(module.makeRealPath(root + "://"));
            target.mkdirs();
            for (File file : files == null ? new File[0] : files) {
                Files.copy(file.toPath(), new File(target, file.getName()).toPath());
            }
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The line is split at the first space only, so the JSON may hold spaces:
            // sendTextMessage {content:'hi there'} gives the name and the whole JSON text.
            String[] call = line.split(" ", 2);
            final String name = call[0];
            // A line with only a name gets empty arguments.
            JSONObject args = new JSONObject(call.length > 1 ? call[1] : "{}");
            if (name.startsWith("@")) {
                server(name, args);
                continue;
            }
            final CountDownLatch answered = new CountDownLatch(1);
            // The callback stays registered, so later answers of the same call, such as each new
            // message for receiveMessage, still print after the wait.
            UZModuleContext context = new UZModuleContext(args, (ret, err) -> {
                System.out.println("  " + name + " ret=" + ret + (err == null ? "" : " err=" + err));
                answered.countDown();
            });
            try {
                EaseMobModule.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
            } catch (Exception e) {
                System.out.println("  " + name + " threw " + (e.getCause() != null ? e.getCause() : e));
            }
            // Waits at most one second for the first answer only, then goes on even if none came,
            // because the result of await is not checked.
            answered.await(1, TimeUnit.SECONDS);
        }
    }

    /** The server's side: another account sends, reads or receives a message; the connection drops. */
    static void server(String name, JSONObject args) throws Exception {
        // Names are compared exactly, and an @name that matches none of the four does nothing.
        if (name.equals("@send")) {
            String id = ChatServer.send(args.getString("from"), args.getString("to"), body(args)).getMsgId();
            System.out.println("  server sent " + id);
        } else if (name.equals("@read")) {
            ChatServer.read(args.getString("messageid"));
        } else if (name.equals("@deliver")) {
            ChatServer.deliver(args.getString("messageid"));
        } else if (name.equals("@drop")) {
            ChatServer.drop(args.getInt("code"));
        }
    }

    /** A body from the keys text, image, video (with thumbnail), voice, file, address or action. */
    static MessageBody body(JSONObject args) throws Exception {
        // The first key found decides, in this order, so a JSON with both text and image gives a
        // text body.
        if (args.has("text")) {
            return new TextMessageBody(args.getString("text"));
        } else if (args.has("image")) {
            return new ImageMessageBody(new File(args.getString("image")));
        } else if (args.has("video")) {
            return new VideoMessageBody(new File(args.getString("video")), new File(args.getString("thumbnail")),
                    args.optInt("length"));
        } else if (args.has("voice")) {
            return new VoiceMessageBody(new File(args.getString("voice")), args.optInt("length"));
        } else if (args.has("file")) {
            return new FileMessageBody(new File(args.getString("file")));
        } else if (args.has("address")) {
            return new LocationMessageBody(args.getString("address"), args.getDouble("latitude"),
                    args.getDouble("longitude"));
        }
        // Any JSON without one of the earlier keys becomes a CMD body, and getString throws
        // JSONException if action is missing as well.
        return new CmdMessageBody(args.getString("action"));
    }
}
