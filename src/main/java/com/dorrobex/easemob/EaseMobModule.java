/*
 * Bridges JavaScript calls from a hybrid web app to a chat SDK for a single customer-service
 * conversation. The constructor initialises the UI helper and registers a connection listener for
 * each instance. Once per process it also registers a shared event listener, which forwards
 * incoming messages and read receipts to the callbacks the script stored through receiveMessage
 * and receiveHasReadResponse. loginAccount registers the account on a worker thread and then logs
 * in. initWeiChat must then succeed to set the shared conversation, partner and visitor, because
 * every send and load method refuses to run while the conversation is null. coverMessage turns
 * each message into the JSON shape that all message replies share.
 */
package com.dorrobex.easemob;

import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VideoMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.easeui.controller.EaseUI;
import com.easemob.easeui.model.EaseNotifier;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EaseMobModule extends UZModule {
    /**
     * Guards notifyForRecevingEvents so this instance tells the SDK the app is initialised at most
     * once. The flag is per instance, so each new module instance makes that SDK call again on its
     * first connection.
     */
    private boolean alreadyNotified = false;
    /**
     * Each instance has its own connection listener, removed in onClean. The other fields are
     * static, so every module instance shares one chat partner, visitor, conversation and callback
     * set. initWeiChat sets the first three, and each send or load
     * method refuses to run while conversation is null.
     */
    private EMConnectionListener connectionListener;
    /**
     * Assigned only by the first constructor that finds it null, so later instances reuse it. It
     * stays registered after onClean, which removes only the connection listener.
     */
    private static EMEventListener eventListener;
    protected static final String TAG = EaseMobModule.class.getSimpleName();
    /**
     * Set by receiveMessage. The event listener feeds it every new and offline message. Only the
     * latest registration is kept, so an earlier script callback stops receiving once another one
     * is stored.
     */
    private static UZModuleContext receiveMessageContext;
    /**
     * The chat partner, set by initWeiChat only when its conversation lookup succeeds. It is the
     * recipient of every send and the name that removeAllMessages clears.
     */
    private static String toChatUsername;
    /**
     * Set by receiveHasReadResponse. Only the latest registration receives read receipts.
     */
    private static UZModuleContext didReceiveHasReadResponseContext;
    /**
     * Visitor profile attached under the weichat attribute of every outgoing message. It is either
     * the caller's visitor object or a default whose two name fields hold the same fixed label.
     */
    private static JSONObject mVisitor;
	/**
	 * initWeiChat assigns this even when the lookup returns null. A failed re-initialisation
	 * therefore clears a conversation set earlier, while toChatUsername and mVisitor keep their
	 * old values.
	 */
	private static EMConversation conversation;
	
    public EaseMobModule(UZWebView webView) {
        super(webView);

        // Everything in the constructor depends on this init returning true. Otherwise no listener
        // is registered, yet the jsmethods can still be called and rely only on the static state.
        if (EaseUI.getInstance().init(mContext)) {
            connectionListener = new EMConnectionListener() {
                public void onDisconnected(int error) {
                    // Disconnect code -1023 goes to onCurrentAccountRemoved and -1014 goes to
                    // onConnectionConflict. Both hooks are empty here, and any other code is
                    // ignored.
                    if (error == -1023) {
                        onCurrentAccountRemoved();
                    } else if (error == -1014) {
                        onConnectionConflict();
                    }
                }

                public void onConnected() {
                    // Runs on every connection, but notifyForRecevingEvents passes the ready
                    // signal to the SDK only once per instance.
                    notifyForRecevingEvents();
                }
            };
            EMChatManager.getInstance().addConnectionListener(connectionListener);
            if (eventListener == null) {
                // The anonymous listener is bound to the instance that created it. Its getNotifier
                // and coverMessage calls go through that first instance even after later instances
                // are created.
                eventListener = new EMEventListener() {

                    @Override
                    public void onEvent(EMNotifierEvent event) {
                        // message stays null when the event data is not a single message, as for
                        // the offline batch, whose data is a list.
                        EMMessage message = null;
                        if (event.getData() instanceof EMMessage) {
                            message = (EMMessage) event.getData();
                            EMLog.d(TAG, "receive the event : " + event.getEvent() + ",id : " + message.getMsgId());
                        }

                        switch (event.getEvent()) {
                            case EventNewMessage: // 普通消息
                                // A system notification is raised only while none of the app's
                                // activities is in the foreground. The script callback below is
                                // fed in either case.
                                if (!EaseUI.getInstance().hasForegroundActivies()) {
                                    getNotifier().onNewMsg(message);
                                }
                                // Each new message reaches the script as status true plus the
                                // coverMessage JSON under result. Any failure while building or
                                // delivering the reply is swallowed, and nothing is sent when no
                                // callback is stored.
                                try {
                                    JSONObject ret = new JSONObject();
                                    ret.put("status", true);
                                    ret.put("result", coverMessage(message));
                                    if (receiveMessageContext != null) {
                                        receiveMessageContext.success(ret, false);
                                    }

                                } catch (Exception e) {
                                }
                                break;
                            case EventNewCMDMessage: // 透传消息
                                EMLog.d(TAG, "收到透传消息");
                                // Command messages are only logged. Their action is read from the
                                // body but is never forwarded to the script.
                                CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
                                String action = cmdMsgBody.action;
                                EMLog.d(TAG, String.format("透传消息：action:%s,message:%s", action, message.toString()));
                                break;
                            case EventReadAck: // 已读回执消息
                                try {
                                    // The local message is flagged as acked before the script
                                    // hears of it. The reply carries only sender, recipient and
                                    // message id, not a full coverMessage result.
                                    message.setAcked(true);
                                    JSONObject ret = new JSONObject();
                                    ret.put("status", true);
                                    ret.put("from", message.getFrom());
                                    ret.put("to", message.getTo());
                                    ret.put("messageId", message.getMsgId());
                                    if (didReceiveHasReadResponseContext != null) {
                                        // false keeps the callback for every later receipt.
                                        didReceiveHasReadResponseContext.success(ret, false);
                                    }
                                } catch (JSONException e) {
                                }
                                break;
                            case EventDeliveryAck: // 已送达回执消息
                                // Delivery receipts only flag the local message, and nothing
                                // reaches the script.
                                message.setDelivered(true);
                                break;
                            case EventOfflineMessage: // 离线消息
                                if (!EaseUI.getInstance().hasForegroundActivies()) {
                                    EMLog.d(TAG, "received offline messages");
                                    // The whole batch goes to the notifier in one call, and only
                                    // while the app has no foreground activity.
                                    List<EMMessage> messages = (List<EMMessage>) event.getData();
                                    getNotifier().onNewMesg(messages);
                                }
                                // Each offline message reaches receiveMessage as a new message does.
                                for (EMMessage offline : (List<EMMessage>) event.getData()) {
                                    try {
                                        JSONObject ret = new JSONObject();
                                        ret.put("status", true);
                                        ret.put("result", coverMessage(offline));
                                        if (receiveMessageContext != null) {
                                            receiveMessageContext.success(ret, false);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };

                // Registration sits inside the null check, so one listener serves every instance
                // for the life of the process.
                EMChatManager.getInstance().registerEventListener(eventListener);
            }
        }

    }

    /**
     * 聊天登录接口
     *
     * @param moduleContext moduleContext
     */
    public void jsmethod_loginAccount(final UZModuleContext moduleContext) {
        // The login flow registers the account first and then logs in, so a new username is
        // created on demand. An empty username or password is rejected with errorCode -1 without
        // ending the script callback.
        final String username = moduleContext.optString("username");
        final String password = moduleContext.optString("password");
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", false);
                JSONObject err = new JSONObject();
                err.put("errorCode", -1);
                err.put("errorMessage", "用户名和密码不能为空");
                moduleContext.error(ret, err, false);
            } catch (Exception e) {
            }
            return;
        } else {
            // An existing session is logged out first so that the new credentials replace it. This
            // logout is called without a callback.
            if (EMChat.getInstance().isLoggedIn()) {
                EMChatManager.getInstance().logout();
            }
            // Both outcomes of registration arrive on the worker thread started by
            // createAccountToServer. The nested login call and the script replies are therefore
            // issued from that thread.
            createAccountToServer(username, password, new EMCallBack() {

                @Override
                public void onSuccess() {
                    // Registration succeeded, so the new account logs in with the same
                    // credentials.
                    EMChatManager.getInstance().login(username, password, new EMCallBack() {

                        @Override
                        public void onSuccess() {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("status", true);
                                JSONObject loginInfo = new JSONObject();
                                loginInfo.put("username", username);
                                loginInfo.put("password", password);
                                loginInfo.put("jid", "");
                                // LastLoginTime is the current time in milliseconds since the
                                // epoch, taken from Date. token is the SDK's access token after
                                // login. success(ret, true) ends the script callback.
                                loginInfo.put("LastLoginTime", new Date().getTime());
                                loginInfo.put("token", EMChatManager.getInstance().getAccessToken());
                                loginInfo.put("resource", "mobile");
                                ret.put("loginInfo", loginInfo);
                                moduleContext.success(ret, true);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onProgress(int progress, String status) {

                        }

                        @Override
                        public void onError(int code, String message) {
                            // Login failures report the SDK's code and text under errorCode and
                            // errorMessage, and they end the callback.
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("status", false);
                                JSONObject err = new JSONObject();
                                err.put("errorCode", code);
                                err.put("errorMessage", message);
                                moduleContext.error(ret, err, true);
                            } catch (Exception e) {
                            }
                        }
                    });
                }

                @Override
                public void onProgress(int progress, String status) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    // -1015 is the code this method maps to its existing-user message below. An
                    // account that already exists skips registration and logs in directly, with
                    // the same reply shapes as the path above.
                    if (errorCode == -1015) {
                        EMChatManager.getInstance().login(username, password, new EMCallBack() {

                            @Override
                            public void onSuccess() {
                                try {
                                    JSONObject ret = new JSONObject();
                                    ret.put("status", true);
                                    JSONObject loginInfo = new JSONObject();
                                    loginInfo.put("username", username);
                                    loginInfo.put("password", password);
                                    loginInfo.put("jid", "");
                                    loginInfo.put("LastLoginTime", new Date().getTime());
                                    loginInfo.put("token", EMChatManager.getInstance().getAccessToken());
                                    loginInfo.put("resource", "mobile");
                                    ret.put("loginInfo", loginInfo);
                                    moduleContext.success(ret, true);
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onProgress(int progress, String status) {
                            }

                            @Override
                            public void onError(int code, String message) {
                                try {
                                    JSONObject ret = new JSONObject();
                                    ret.put("status", false);
                                    JSONObject err = new JSONObject();
                                    err.put("errorCode", code);
                                    err.put("errorMessage", message);
                                    moduleContext.error(ret, err, true);
                                } catch (Exception e) {
                                }
                            }
                        });
                    } else {
                        // Any other registration error ends the flow without a login attempt.
                        // Known codes get fixed messages, and the rest carry the SDK text after a
                        // fixed prefix.
                        try {
                            JSONObject ret = new JSONObject();
                            ret.put("status", false);
                            JSONObject err = new JSONObject();
                            err.put("errorCode", errorCode);
                            if (errorCode == -1001) {
                                err.put("errorMessage", "网络不可用");
                            } else if (errorCode == -1015) {
                                err.put("errorMessage", "用户已存在");
                            } else if (errorCode == -1021) {
                                err.put("errorMessage", "无开放注册权限");
                            } else if (errorCode == -1025) {
                                err.put("errorMessage", "用户名非法");
                            } else {
                                err.put("errorMessage", "注册失败：" + message);
                            }
                            moduleContext.error(ret, err, true);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * 服务器注册
     */

    private void createAccountToServer(final String uname, final String pwd, final EMCallBack callback) {
        // Registration blocks, so it runs on a new thread and reports through the callback on that
        // thread. A null callback is allowed and simply skipped. Only EaseMobException is caught,
        // so any other exception ends the thread without a callback.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // 调用sdk注册方法
                    EMChatManager.getInstance().createAccountOnServer(uname, pwd);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } catch (final EaseMobException e) {
                    if (callback != null) {
                        callback.onError(e.getErrorCode(), e.getMessage());
                    }
                }
            }
        });
        thread.start();
    }


    /**
     * 登出
     */
    public void jsmethod_logoutAccount(final UZModuleContext moduleContext) {
        // The reply comes only through this SDK callback. Success and error both end the script
        // callback, and errors carry errorCode and errorMessage.
        EMChatManager.getInstance().logout(new EMCallBack() {
            @Override
            public void onSuccess() {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("status", true);
                    moduleContext.success(ret, true);
                } catch (Exception e) {
                }
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String message) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("status", false);
                    JSONObject err = new JSONObject();
                    err.put("errorCode", code);
                    err.put("errorMessage", message);
                    moduleContext.error(ret, err, true);
                } catch (Exception e) {
                }
            }
        });
    }

    public void jsmethod_initWeiChat(UZModuleContext moduleContext) {
        final String imUserServer = moduleContext.optString("imUserServer", "");
        // imUserServer names the partner account. An empty value returns errorCode -1 without
        // ending the callback, and no state changes.
        if (TextUtils.isEmpty(imUserServer)) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", false);
                JSONObject err = new JSONObject();
                err.put("errorCode", -1);
                err.put("errorMessage", "IM服务号不能为空");
                moduleContext.error(ret, err, false);
            } catch (Exception e) {
                return;
            }
        } else {
            // A missing visitor gets a default object whose trueName and userNickname hold the
            // same fixed label.
            JSONObject visitor = moduleContext.optJSONObject("visitor");
            if (visitor == null) {
                visitor = new JSONObject();
                try {
                    visitor.put("trueName", "访客");
                    visitor.put("userNickname", "访客");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The SDK lookup decides the result. If it returns null the reply is status false;
            // otherwise the partner and visitor are stored and the reply is status true. Both
            // outcomes are delivered through success.
            conversation = EMChatManager.getInstance().getConversation(imUserServer);
            try {
                JSONObject ret = new JSONObject();
                if (conversation == null) {
                    ret.put("status", false);
                } else {
                	toChatUsername = imUserServer;
                	mVisitor = visitor;
                    ret.put("status", true);
                }
                moduleContext.success(ret, true);
            } catch (Exception e) {
                return;
            }
        }

    }

    public void jsmethod_receiveMessage(final UZModuleContext moduleContext) {
        // Stores the callback without replying. The event listener answers it later for each new
        // or offline message.
        receiveMessageContext = moduleContext;
    }

    public void jsmethod_sendShopTrackMessage(final UZModuleContext moduleContext) {
        // Every send and load method starts with this same guard, which returns errorCode -1 and
        // keeps the callback until initWeiChat has set a conversation.
        if (conversation == null) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", false);
                JSONObject err = new JSONObject();
                err.put("errorCode", -1);
                err.put("errorMessage", "请先进行客服连接初始化操作");
                moduleContext.error(ret, err, false);
            } catch (Exception e) {
            }
        } else {
            JSONObject jsonMsgType = new JSONObject();
            // title is required. desc, price, img_url and item_url default to empty strings and
            // are sent as given.
            String title = moduleContext.optString("title", "");
            String desc = moduleContext.optString("desc", "");
            String price = moduleContext.optString("price", "");
            String img_url = moduleContext.optString("img_url", "");
            String item_url = moduleContext.optString("item_url", "");
            if (TextUtils.isEmpty(title)) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("status", false);
                    JSONObject err = new JSONObject();
                    err.put("errorCode", -1);
                    err.put("errorMessage", "标题不能为空");
                    moduleContext.error(ret, err, false);
                } catch (Exception e) {
                    return;
                }
            } else {
                try {
                    jsonMsgType.put("title", title);
                    jsonMsgType.put("desc", desc);
                    jsonMsgType.put("price", price);
                    jsonMsgType.put("img_url", img_url);
                    jsonMsgType.put("item_url", item_url);
                    // The card travels as a text message whose body is a fixed marker. The card
                    // fields sit in the msgtype attribute as track: title, desc, price, img_url
                    // and item_url. coverMessage copies them into ext when it sees that marker.
                    final EMMessage message = EMMessage.createTxtSendMessage("客服图文混排消息", toChatUsername);
                    JSONObject msgtype = new JSONObject();
                    msgtype.put("track", jsonMsgType);
                    message.setAttribute("msgtype", msgtype);
                    // Every outgoing message carries the stored visitor under weichat.visitor, so
                    // the partner side receives the profile that initWeiChat chose.
                    JSONObject weichatJson = new JSONObject();
                    weichatJson.put("visitor", mVisitor);
                    message.setAttribute("weichat", weichatJson);
                    message.setChatType(EMMessage.ChatType.Chat);
                    // Progress replies carry status "prepare" with the progress value and keep the
                    // callback open. Success returns the coverMessage JSON, while errors use code
                    // and msg keys rather than errorCode and errorMessage. Both final outcomes end
                    // the callback.
                    EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("status", true);
                                ret.put("result", coverMessage(message));
                                moduleContext.success(ret, true);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onProgress(int progress, String status) {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("status", "prepare");
                                ret.put("progress", progress);
                                moduleContext.success(ret, false);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("status", false);
                                JSONObject err = new JSONObject();
                                err.put("code", code);
                                err.put("msg", message);
                                moduleContext.error(ret, err, true);
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                    return;
                }
            }
        }
    }


    public void jsmethod_sendShopOrderMessage(final UZModuleContext moduleContext) {
        // Works like sendShopTrackMessage but adds order_title and stores the card under the order
        // key. For example, title "A" and order_title "B" give msgtype.order with title "A",
        // order_title "B" and the other fields empty by default.
        if (conversation == null) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", false);
                JSONObject err = new JSONObject();
                err.put("errorCode", -1);
                err.put("errorMessage", "请先进行客服连接初始化操作");
                moduleContext.error(ret, err, false);
            } catch (Exception e) {
            }
        } else {
            JSONObject jsonMsgType = new JSONObject();
            String title = moduleContext.optString("title", "");
            String desc = moduleContext.optString("desc", "");
            String price = moduleContext.optString("price", "");
            String img_url = moduleContext.optString("img_url", "");
            String item_url = moduleContext.optString("item_url", "");
            String order_title = moduleContext.optString("order_title", "");
            if (TextUtils.isEmpty(title)) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("status", false);
                    JSONObject err = new JSONObject();
                    err.put("errorCode", -1);
                    err.put("errorMessage", "标题不能为空");
                    moduleContext.error(ret, err, false);
                } catch (Exception e) {
                    return;
                }
            } else {
                try {
                    jsonMsgType.put("title", title);
                    jsonMsgType.put("desc", desc);
                    jsonMsgType.put("price", price);
                    jsonMsgType.put("img_url", img_url);
                    jsonMsgType.put("item_url", item_url);
                    jsonMsgType.put("order_title", order_title);
                    // The body is the same marker text as the track card, so coverMessage marks
                    // both kinds as custom. The script tells them apart by the track or order key
                    // inside msgtype.
                    final EMMessage message = EMMessage.createTxtSendMessage("客服图文混排消息", toChatUsername);
                    JSONObject msgtype = new JSONObject();
                    msgtype.put("order", jsonMsgType);
                    message.setAttribute("msgtype", msgtype);
                    JSONObject weichatJson = new JSONObject();
                    weichatJson.put("visitor", mVisitor);
                    message.setAttribute("weichat", weichatJson);
                    message.setChatType(EMMessage.ChatType.Chat);
                    EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("status", true);
                                ret.put("result", coverMessage(message));
                                moduleContext.success(ret, true);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onProgress(int progress, String status) {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("status", "prepare");
                                ret.put("progress", progress);
                                moduleContext.success(ret, false);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("status", false);
                                JSONObject err = new JSONObject();
                                err.put("code", code);
                                err.put("msg", message);
                                moduleContext.error(ret, err, true);
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    public void jsmethod_sendTextMessage(final UZModuleContext moduleContext) {
        if (conversation == null) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", false);
                JSONObject err = new JSONObject();
                err.put("errorCode", -1);
                err.put("errorMessage", "请先进行客服连接初始化操作");
                moduleContext.error(ret, err, false);
            } catch (Exception e) {
            }
        } else {
            // content is required and becomes the message body. No msgtype attribute is set, so
            // coverMessage gives this text no custom type unless it equals the marker.
            String content = moduleContext.optString("content", "");
            if (TextUtils.isEmpty(content)) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("status", false);
                    JSONObject err = new JSONObject();
                    err.put("errorCode", -1);
                    err.put("errorMessage", "发送内容不能为空");
                    moduleContext.error(ret, err, false);
                } catch (Exception e) {
                    return;
                }
            } else {
                try {
                    // Replies follow the same progress, success and error shapes as the card
                    // sends.
                    final EMMessage message = EMMessage.createTxtSendMessage(content, toChatUsername);
                    JSONObject weichatJson = new JSONObject();
                    weichatJson.put("visitor", mVisitor);
                    message.setAttribute("weichat", weichatJson);
                    message.setChatType(EMMessage.ChatType.Chat);
                    EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("status", true);
                                ret.put("result", coverMessage(message));
                                moduleContext.success(ret, true);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onProgress(int progress, String status) {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("status", "prepare");
                                ret.put("progress", progress);
                                moduleContext.success(ret, false);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("status", false);
                                JSONObject err = new JSONObject();
                                err.put("code", code);
                                err.put("msg", message);
                                moduleContext.error(ret, err, true);
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    public void jsmethod_sendImageMessage(final UZModuleContext moduleContext) {
        if (conversation == null) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", false);
                JSONObject err = new JSONObject();
                err.put("errorCode", -1);
                err.put("errorMessage", "请先进行客服连接初始化操作");
                moduleContext.error(ret, err, false);
            } catch (Exception e) {
            }
        } else {
            String url = moduleContext.optString("url", "");
            if (TextUtils.isEmpty(url)) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("status", false);
                    JSONObject err = new JSONObject();
                    err.put("errorCode", -1);
                    err.put("errorMessage", "图片路径不能为空");
                    moduleContext.error(ret, err, false);
                } catch (Exception e) {
                    return;
                }
            } else {
                String fileUrl = url;
                if (url.startsWith("widget://")) {
                    String cache = UZUtility.getExternalCacheDir();
                    try {
                        String temp = cache + url.substring(url.lastIndexOf("/") + 1, url.length());
                        File file = new File(temp);
                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        try (InputStream ins = UZUtility.guessInputStream(makeRealPath(url));
                             OutputStream os = new FileOutputStream(file)) {
                            // Copies in 8192-byte chunks until read returns -1. The
                            // try-with-resources block closes both streams even when reading or
                            // writing throws.
                            byte[] buffer = new byte[8192];
                            int count = 0;
                            while ((count = ins.read(buffer, 0, buffer.length)) != -1) {
                                os.write(buffer, 0, count);
                            }
                        }
                        // fileUrl switches to the copy only after a complete copy. On IOException
                        // it keeps the original url, and the send then goes ahead only if a file
                        // exists at that path.
                        fileUrl = temp;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("fs://")) {
                    fileUrl = makeRealPath(url);
                }
                // This existence check is the last gate before sending. A missing file returns
                // errorCode -1 without ending the callback.
                File file = new File(fileUrl);
                if (!file.exists()) {
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("status", false);
                        JSONObject err = new JSONObject();
                        err.put("errorCode", -1);
                        err.put("errorMessage", "图片不能存在");
                        moduleContext.error(ret, err, false);
                    } catch (Exception e) {
                        return;
                    }
                } else {
                    try {
                        // The message uses the resolved local path. Its replies follow the same
                        // shapes as the text send.
                        final EMMessage message = EMMessage.createImageSendMessage(fileUrl, true, toChatUsername);
                        JSONObject weichatJson = new JSONObject();
                        weichatJson.put("visitor", mVisitor);
                        message.setAttribute("weichat", weichatJson);
                        message.setChatType(EMMessage.ChatType.Chat);
                        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
                            @Override
                            public void onSuccess() {
                                try {
                                    JSONObject ret = new JSONObject();
                                    ret.put("status", true);
                                    ret.put("result", coverMessage(message));
                                    moduleContext.success(ret, true);
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onProgress(int progress, String status) {
                                try {
                                    JSONObject ret = new JSONObject();
                                    ret.put("status", "prepare");
                                    ret.put("progress", progress);
                                    moduleContext.success(ret, false);
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onError(int code, String message) {
                                try {
                                    JSONObject ret = new JSONObject();
                                    ret.put("status", false);
                                    JSONObject err = new JSONObject();
                                    err.put("code", code);
                                    err.put("msg", message);
                                    moduleContext.error(ret, err, true);
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }
    }

    public void jsmethod_loadNumbersOfMessages(final UZModuleContext moduleContext) {
        if (conversation == null) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", false);
                JSONObject err = new JSONObject();
                err.put("errorCode", -1);
                err.put("errorMessage", "请先进行客服连接初始化操作");
                moduleContext.error(ret, err, false);
            } catch (Exception e) {
            }
        } else {
            // count defaults to 20. With no messageid, loading starts from the conversation's last
            // message, and an empty conversation gives an empty list.
            int count = moduleContext.optInt("count", 20);
            String messageid = moduleContext.optString("messageid", "");
            if (TextUtils.isEmpty(messageid)) {
                EMMessage message = conversation.getLastMessage();
                if (message != null) {
                    messageid = message.getMsgId();
                }
            }

            try {
                JSONObject ret = new JSONObject();
                ret.put("status", true);
                JSONArray list = new JSONArray();

                // Each loaded message is converted by coverMessage in the order the SDK returns
                // them. If building the JSON fails, the exception is swallowed and no reply is
                // sent.
                List<EMMessage> all = conversation.loadMoreMessages(true, messageid, count);
                for (EMMessage message : all) {
                    list.put(coverMessage(message));
                }
                ret.put("result", list);
                moduleContext.success(ret, true);
            } catch (JSONException e) {
            }
        }


    }

    public void jsmethod_loadAllMessages(final UZModuleContext moduleContext) {

        if (conversation == null) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", false);
                JSONObject err = new JSONObject();
                err.put("errorCode", -1);
                err.put("errorMessage", "请先进行客服连接初始化操作");
                moduleContext.error(ret, err, false);
            } catch (Exception e) {
            }
        } else {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", true);
                JSONArray list = new JSONArray();

                // Returns every message that getAllMessages yields, converted by coverMessage. An
                // empty conversation gives status true with an empty result array.
                List<EMMessage> all = conversation.getAllMessages();
                for (EMMessage message : all) {
                    list.put(coverMessage(message));
                }
                ret.put("result", list);
                moduleContext.success(ret, true);
            } catch (JSONException e) {
            }
        }

    }

    public void jsmethod_removeAllMessages(final UZModuleContext moduleContext) {
        if (conversation == null) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", false);
                JSONObject err = new JSONObject();
                err.put("errorCode", -1);
                err.put("errorMessage", "请先进行客服连接初始化操作");
                moduleContext.error(ret, err, false);
            } catch (Exception e) {
            }
        } else {
            try {
            	// Clears by partner name rather than through the stored conversation object.
            	// conversation stays set, so later calls still pass the initialisation guard.
            	EMChatManager.getInstance().clearConversation(toChatUsername);
                JSONObject ret = new JSONObject();
                ret.put("status", true);
                moduleContext.success(ret, true);                
            } catch (Exception e) {
            }
        }
        
    }

    public void jsmethod_latestMessage(final UZModuleContext moduleContext) {
        if (conversation == null) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", false);
                JSONObject err = new JSONObject();
                err.put("errorCode", -1);
                err.put("errorMessage", "请先进行客服连接初始化操作");
                moduleContext.error(ret, err, false);
            } catch (Exception e) {
            }
        } else {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", true);
                // For an empty conversation getLastMessage may return null. coverMessage then
                // catches the failure and returns an empty object, so the reply has status true
                // and an empty result. success(ret, false) keeps this callback open.
                EMMessage message = conversation.getLastMessage();
                ret.put("result", coverMessage(message));
                moduleContext.success(ret, false);
            } catch (JSONException e) {
            }
        }
        
    }

    /**
     * 对收到的消息发送已读回执。
     * 注意：不能回执自己发出的消息
     */
    public void jsmethod_markMessageAsRead(UZModuleContext moduleContext) {
        if (conversation == null) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", false);
                JSONObject err = new JSONObject();
                err.put("errorCode", -1);
                err.put("errorMessage", "请先进行客服连接初始化操作");
                moduleContext.error(ret, err, false);
            } catch (Exception e) {
            }
        } else {
            String messageid = moduleContext.optString("messageid", "");
            if (TextUtils.isEmpty(messageid)){
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("status", false);
                    JSONObject err = new JSONObject();
                    err.put("errorCode", -1);
                    err.put("errorMessage", "消息id不能为空");
                    moduleContext.error(ret, err, false);
                } catch (Exception e) {
                }
            } else {
                try {
                    JSONObject ret = new JSONObject();
                    // An id that is not found in this conversation also gives status false. Every
                    // branch replies through success and ends the callback.
                    EMMessage message = conversation.getMessage(messageid);
                    // A receipt is sent only for received messages not yet acked. Own or
                    // already-acked messages return status false without any SDK call, and a
                    // receipt that fails to send returns status false too.
                    if (message != null && message.direct == EMMessage.Direct.RECEIVE && !message.isAcked) {
                        try {
                            EMChatManager.getInstance().ackMessageRead(message.getFrom(),message.getMsgId());
                            message.isAcked = true;
                        } catch (EaseMobException e) {
                            e.printStackTrace();
                        }
                        ret.put("status", message.isAcked);
                    } else {
                        ret.put("status", false);
                    }
                    moduleContext.success(ret, true);
                } catch (JSONException e) {
                }
            }
        }
    }

    public void jsmethod_getUnreadMsgCount(UZModuleContext moduleContext) {
        if (conversation == null) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", false);
                JSONObject err = new JSONObject();
                err.put("errorCode", -1);
                err.put("errorMessage", "请先进行客服连接初始化操作");
                moduleContext.error(ret, err, false);
            } catch (Exception e) {
            }
        } else {
            try {
                JSONObject ret = new JSONObject();
                // Reads the count from the stored conversation and replies with status true and
                // the number under unread.
                int unread = conversation.getUnreadMsgCount();
                ret.put("status", true);
                ret.put("unread", unread);
                moduleContext.success(ret, true);
            } catch (JSONException e) {
            }
        }
    }

    public void jsmethod_markAllMessagesAsRead(UZModuleContext moduleContext) {
        if (conversation == null) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", false);
                JSONObject err = new JSONObject();
                err.put("errorCode", -1);
                err.put("errorMessage", "请先进行客服连接初始化操作");
                moduleContext.error(ret, err, false);
            } catch (Exception e) {
            }
        } else {
            try {
                JSONObject ret = new JSONObject();
                // Marks read only on the stored conversation object and sends no read receipt to
                // the partner. The reply is status true.
                conversation.markAllMessagesAsRead();
                ret.put("status", true);
                moduleContext.success(ret, true);
            } catch (JSONException e) {
            }
        }
    }


    public void jsmethod_receiveHasReadResponse(UZModuleContext moduleContext) {
        // Stores the callback without replying. The event listener answers it on each read receipt
        // with from, to and messageId.
        didReceiveHasReadResponseContext = moduleContext;
    }


    /**
     * Empty hook reached from the connection listener for disconnect code -1023. Subclasses can
     * override it.
     */
    protected void onCurrentAccountRemoved() {
    }

    /**
     * Empty hook reached for disconnect code -1014. Subclasses can override it.
     */
    protected void onConnectionConflict() {
    }


    /**
     * Synchronized so that two concurrent onConnected calls cannot both see the flag as false and
     * call setAppInited twice.
     */
    public synchronized void notifyForRecevingEvents() {
        if (alreadyNotified) {
            return;
        }

        EMChat.getInstance().setAppInited();
        alreadyNotified = true;
    }

    @Override
    protected void onClean() {
        super.onClean();
        // Removes only this instance's connection listener. The static event listener and the
        // stored script callbacks stay in place for other instances.
        EMChatManager.getInstance().removeConnectionListener(connectionListener);
    }


    public EaseNotifier getNotifier() {
        // Returns the UI helper's notifier, which the event listener uses for system notifications
        // while the app is in the background.
        return EaseUI.getInstance().getNotifier();
    }

    /**
     * Builds the JSON object that send, load and receive replies use: messageId, timestamp, from,
     * to, isRead, body and ext. isRead is the negation of isUnread. Any exception, including one
     * from a null message, stops filling and returns what was built so far, so a partial object is
     * possible.
     */
    public JSONObject coverMessage(EMMessage message) {
        JSONObject ret = new JSONObject();
        try {

            ret.put("messageId", message.getMsgId());
            ret.put("timestamp", message.getMsgTime());
            ret.put("from", message.getFrom());
            ret.put("to", message.getTo());
            ret.put("isRead", !message.isUnread());
            JSONObject ext = new JSONObject();
            // A failure while reading this attribute ends conversion here, leaving out both body
            // and ext.
            ext.put("weichat", message.getJSONObjectAttribute("weichat"));

            MessageBody messageBody = message.getBody();
            if (messageBody instanceof TextMessageBody) {
                TextMessageBody body = (TextMessageBody) message.getBody();
                JSONObject bodyData = new JSONObject();
                bodyData.put("msg", body.getMessage());

                // Only text equal to the fixed marker is treated as a card. Its msgtype attribute
                // is copied into ext and type is set to "custom"; other texts get neither key.
                if ("客服图文混排消息".equals(body.getMessage())) {
                    ext.put("msgtype", message.getJSONObjectAttribute("msgtype"));
                    ext.put("type", "custom");
                }
                ret.put("body", bodyData);
            } else if (messageBody instanceof ImageMessageBody) {
                // Image bodies reuse the file name and local url for both the thumbnail and the
                // full fields. Only the two remote paths differ.
                ImageMessageBody body = (ImageMessageBody) message.getBody();
                JSONObject bodyData = new JSONObject();
                bodyData.put("thumbnailDisplayName", body.getFileName());
                bodyData.put("thumbnailLocalPath", body.getLocalUrl());
                bodyData.put("thumbnailRemotePath", body.getThumbnailUrl());
                bodyData.put("displayName", body.getFileName());
                bodyData.put("localPath", body.getLocalUrl());
                bodyData.put("remotePath", body.getRemoteUrl());
                ret.put("body", bodyData);
            } else if (messageBody instanceof VideoMessageBody) {
                // The instanceof checks run in order and the first match wins. A body type that is
                // also a FileMessageBody must be tested before the file branch at the end.
                VideoMessageBody body = (VideoMessageBody) message.getBody();
                JSONObject bodyData = new JSONObject();
                bodyData.put("thumbnailLocalPath", body.getLocalThumb());
                bodyData.put("thumbnailRemotePath", body.getThumbnailUrl());
                bodyData.put("displayName", body.getFileName());
                bodyData.put("localPath", body.getLocalUrl());
                bodyData.put("remotePath", body.getRemoteUrl());
                // duration is the raw getLength value, with no unit conversion.
                bodyData.put("duration", body.getLength());
                ret.put("body", bodyData);
            } else if (messageBody instanceof LocationMessageBody) {
                LocationMessageBody body = (LocationMessageBody) message.getBody();
                JSONObject bodyData = new JSONObject();
                bodyData.put("latitude", body.getLatitude());
                bodyData.put("longitude", body.getLongitude());
                bodyData.put("address", body.getAddress());
                ret.put("body", bodyData);
            } else if (messageBody instanceof VoiceMessageBody) {
                // Voice bodies carry the same file fields as plain files, plus duration from
                // getLength.
                VoiceMessageBody body = (VoiceMessageBody) message.getBody();
                JSONObject bodyData = new JSONObject();
                bodyData.put("displayName", body.getFileName());
                bodyData.put("localPath", body.getLocalUrl());
                bodyData.put("remotePath", body.getRemoteUrl());
                bodyData.put("duration", body.getLength());
                ret.put("body", bodyData);
            } else if (messageBody instanceof FileMessageBody) {
                FileMessageBody body = (FileMessageBody) message.getBody();
                JSONObject bodyData = new JSONObject();
                bodyData.put("displayName", body.getFileName());
                bodyData.put("localPath", body.getLocalUrl());
                bodyData.put("remotePath", body.getRemoteUrl());
                ret.put("body", bodyData);
            }

            // A body of none of the listed types leaves the body key out, but ext is still added.
            ret.put("ext", ext);
        } catch (Exception e) {
        }
        // ret is returned even after an exception and is never null, so callers can always put it
        // under result.
        return ret;
    }

}
