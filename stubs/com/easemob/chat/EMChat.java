// Stand-in for the Easemob SDK's entry point: whether a session is open, and whether the app is
// ready for events (until then, new messages wait on the server).
package com.easemob.chat;

public class EMChat {
    private static final EMChat instance = new EMChat();
    private volatile boolean appInited;

    public static EMChat getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return EMChatManager.getInstance().getCurrentUser() != null;
    }

    public void setAppInited() {
        appInited = true;
        EMChatManager.getInstance().deliverWaitingMessages();
    }

    boolean isAppInited() {
        return appInited;
    }
}
