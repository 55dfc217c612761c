// Stand-in for the APICloud engine's utilities: the app's cache folder and opening a file by path.
package com.uzmap.pkg.uzkit;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {
    private static Context context;

    /** The engine hands its context over when it makes its web view. */
    public static void attach(Context appContext) {
        context = appContext;
    }

    /** The app's external cache folder, ending in /. */
    public static String getExternalCacheDir() {
        File dir = context.getExternalCacheDir();
        dir.mkdirs();
        return dir.getPath() + "/";
    }

    public static InputStream guessInputStream(String path) throws IOException {
        return new FileInputStream(path);
    }
}
