// Stand-in for the APICloud engine's web view: the host makes one with an android Context, and
// modules reach that context through it.
package com.uzmap.pkg.uzcore;

import android.content.Context;

import com.uzmap.pkg.uzkit.UZUtility;

/**
 * Not a WebView here, unlike the engine's UZWebView.
 */
public class UZWebView {
    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
        UZUtility.attach(context);
    }

    public Context getContext() {
        return context;
    }
}
