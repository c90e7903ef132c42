// Stand-in for Umeng analytics (not served): records the calls and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {
    /** Calls so far and the last arguments, for tests to read. */
    public static int preInitCount;
    public static int initCount;
    public static String lastAppkey;
    public static String lastChannel;

    private UMConfigure() {
    }

    public static void preInit(Context context, String appkey, String channel) {
        preInitCount++;
        lastAppkey = appkey;
        lastChannel = channel;
    }

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        initCount++;
        lastAppkey = appkey;
        lastChannel = channel;
    }
}
