// Stand-in for the Umeng push SDK, which is not served: keeps the push aliases bound to this device.
package com.umeng.message;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class PushAgent {

    private static PushAgent instance;

    private final Set<String> mAliases = new HashSet<String>();

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        synchronized (mAliases) {
            mAliases.add(key(alias, type));
        }
        if (callback != null) {
            callback.onMessage(true, "alias added");
        }
    }

    public void removeAlias(String alias, String type, UTrack.ICallBack callback) {
        synchronized (mAliases) {
            mAliases.remove(key(alias, type));
        }
        if (callback != null) {
            callback.onMessage(true, "alias removed");
        }
    }

    /** Whether the alias of that type is bound; lets tests check addAlias and removeAlias. */
    public boolean hasAlias(String alias, String type) {
        synchronized (mAliases) {
            return mAliases.contains(key(alias, type));
        }
    }

    private static String key(String alias, String type) {
        return type + "\n" + alias;
    }
}
