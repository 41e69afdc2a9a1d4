/*
 * Loads or creates a persistent device identifier on creation, and reads the Android ID and device
 * model into protected fields that subclasses send to the server.
 */
package com.callebex.redirector2.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import java.util.UUID;

public class BaseActivity extends AppCompatActivity {
    protected SharedPreferences mPref = null;
    protected String mUUid;
    protected String mAndroid_id;
    protected String mDevice_model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mUUid = mPref.getString("uuid", null);
        // A new identifier is made only when none is stored, so later launches reuse it. Removing
        // the four hyphens from the random UUID leaves 32 hex characters.
        if(mUUid == null) {
            mUUid = UUID.randomUUID().toString();
            mUUid = mUUid.replace("-","");
            mPref.edit().putString("uuid", mUUid).apply();
        }
        mAndroid_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        mDevice_model = Build.MODEL;
    }
}
