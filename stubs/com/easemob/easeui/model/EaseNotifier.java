// Stand-in for EaseUI's notifier: posts a system notification for a new message, or one for a
// batch of offline messages.
package com.easemob.easeui.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.List;

public class EaseNotifier {
    private static final String CHANNEL = "messages";
    private final Context context;
    private final NotificationManager manager;
    private int nextId = 1;

    public EaseNotifier(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "消息", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Posts for every message, with no check of the notify settings and no sound or vibration,
     * unlike EaseUI's notifier.
     */
    public void onNewMsg(EMMessage message) {
        String text = message.getBody() instanceof TextMessageBody
                ? ((TextMessageBody) message.getBody()).getMessage() : "[新消息]";
        post(message.getFrom(), text);
    }

    public void onNewMesg(List<EMMessage> messages) {
        post("离线消息", "收到" + messages.size() + "条新消息");
    }

    private synchronized void post(String title, String text) {
        manager.notify(nextId++, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .build());
    }
}
