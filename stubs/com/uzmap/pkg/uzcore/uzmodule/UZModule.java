// Stand-in for the APICloud engine's module base class: keeps the web view's context and maps the
// engine's widget:// and fs:// paths to files of the app.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {
    protected Context mContext;

    public UZModule(UZWebView webView) {
        mContext = webView.getContext();
    }

    protected void onClean() {
    }

    /** widget://x is a file under the app's widget folder, fs://x under its file storage. */
    public String makeRealPath(String url) {
        if (url.startsWith("widget://")) {
            return new File(new File(mContext.getFilesDir(), "widget"), url.substring(9)).getPath();
        } else if (url.startsWith("fs://")) {
            return new File(mContext.getExternalFilesDir(null), url.substring(5)).getPath();
        }
        return url;
    }
}
