// Stand-in for EaseUI's controller: keeps the app's context, counts its resumed activities through
// the Application's lifecycle callbacks, and gives the notifier.
package com.easemob.easeui.controller;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.easemob.easeui.model.EaseNotifier;

public class EaseUI {
    private static final EaseUI instance = new EaseUI();
    private Application application;
    private EaseNotifier notifier;
    private int resumed;

    public static EaseUI getInstance() {
        return instance;
    }

    /** True when EaseUI is ready: the context's application is watched and the notifier made. */
    public synchronized boolean init(Context context) {
        // Unlike EaseUI's own init, this stub neither initialises the chat SDK nor checks that it
        // runs in the app's main process.
        if (context == null) {
            return false;
        }
        Application app = (Application) context.getApplicationContext();
        if (app != application) {
            application = app;
            resumed = 0;
            notifier = new EaseNotifier(app);
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity activity) {
                    changeResumed(app, 1);
                }

                public void onActivityPaused(Activity activity) {
                    changeResumed(app, -1);
                }

                public void onActivityCreated(Activity activity, Bundle state) {
                }

                public void onActivityStarted(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle state) {
                }

                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
        return true;
    }

    private synchronized void changeResumed(Application app, int change) {
        if (app == application) {
            resumed += change;
        }
    }

    public synchronized boolean hasForegroundActivies() {
        return resumed > 0;
    }

    public EaseNotifier getNotifier() {
        return notifier;
    }
}
