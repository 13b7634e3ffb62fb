// Stand-in for the Umeng share SDK, which is not served: looks up the app's resources by name.
package com.umeng.socialize.common;

import android.content.Context;

public class ResContainer {

    private final Context mContext;

    private ResContainer(Context context) {
        mContext = context;
    }

    public static ResContainer get(Context context) {
        return new ResContainer(context);
    }

    /** The id of the app's style of that name, or 0 when there is none. */
    public int style(String name) {
        return mContext.getResources().getIdentifier(name, "style", mContext.getPackageName());
    }
}
