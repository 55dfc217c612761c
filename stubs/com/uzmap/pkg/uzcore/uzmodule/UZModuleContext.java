// Stand-in for the APICloud engine's call context: the arguments of one JavaScript call and the
// callback that its answers go to.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {
    /** The JavaScript function(ret, err) of the call. */
    public interface Callback {
        void answer(JSONObject ret, JSONObject err);
    }

    private final JSONObject args;
    private Callback callback;

    public UZModuleContext(JSONObject args, Callback callback) {
        this.args = args;
        this.callback = callback;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String fallback) {
        return args.optString(name, fallback);
    }

    public int optInt(String name, int fallback) {
        return args.optInt(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        return args.optJSONObject(name);
    }

    public void success(JSONObject ret, boolean delete) {
        answer(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        answer(ret, err, delete);
    }

    private synchronized void answer(JSONObject ret, JSONObject err, boolean delete) {
        if (callback != null) {
            callback.answer(ret, err);
        }
        if (delete) {
            callback = null;
        }
    }
}
