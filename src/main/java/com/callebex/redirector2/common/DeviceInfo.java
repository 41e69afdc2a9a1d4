/*
 * Reads the Android ID from secure settings and the build model into one shared instance, created
 * when the holder class is first touched. Every getInstance call re-reads both values through the
 * given context before returning it.
 */
package com.callebex.redirector2.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfo {

    private String mAndroid_id;
    private String mDevice_model;

    private void init(Context context) {

        mAndroid_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mDevice_model = Build.MODEL;
    }

    private static class Singleton {

        private static final DeviceInfo instance = new DeviceInfo();

        public static void init(Context context) {
            instance.init(context);
        }
    }

    /**
     * The getters return whatever the latest call here read.
     */
    public static DeviceInfo getInstance(Context context) {

        Singleton.init(context);
        return Singleton.instance;
    }

    public String getmAndroid_id() {
        return mAndroid_id;
    }

    public String getmDevice_model() {
        return mDevice_model;
    }
}
