/*
 * Keeps app settings in the default SharedPreferences through one process-wide instance. setString
 * encrypts each value with AES, except the "id" key and empty strings, and stores it as uppercase
 * hex; getString reverses that with the same key. The key is generated on first use and kept in
 * the preferences as hex under "aes_key", so values stay readable after the process restarts.
 */
package com.callebex.redirector2.prefernce;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.callebex.redirector2.cryptor.Cryptor;

public class RedirecterPreference {

    private static RedirecterPreference sInstance = null;

    private static final String HEX = "0123456789ABCDEF";
    private byte[] mKey = null;
    private SharedPreferences mPref;
    private SharedPreferences.Editor mEditor;

    private RedirecterPreference(Context context) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mPref.edit();
        String storedKey = mPref.getString("aes_key", "");
        if(storedKey.equals("")) {
            mKey = Cryptor.generateAESKey();
            mEditor.putString("aes_key", toHexString(mKey));
            mEditor.commit();
        } else {
            mKey = toByte(storedKey);
        }
    }

    public void clean() {

        // Only these four keys are removed; "id", "save_id", "switchState" and "aes_key" remain.
        mEditor.remove("cookie");
        mEditor.remove("android_id");
        mEditor.remove("model");
        mEditor.remove("deviceAuth");
        mEditor.commit();
    }

    public static synchronized RedirecterPreference getInstance(Context context) {
        if(null != sInstance){
            return sInstance;
        }
        sInstance = new RedirecterPreference(context);
        return sInstance;
    }

    public void setSaveId(boolean saveId) {

        mEditor.putBoolean("save_id", saveId);
        mEditor.commit();
    }

    public void setString(String key, String value) {

        // Example: "id" and "" are stored as given; any other value becomes hex of its AES bytes,
        // and a failed encryption stores an empty string because toHexString maps null to it.
        if(key.equals("id") || value.equals("")) {

            mEditor.putString(key, value);

        } else {

            mEditor.putString(key,
                    toHexString(Cryptor.AESEncrypt(mKey, value.getBytes())));
        }

        mEditor.commit();
    }

    public String getString(String key) {

        String stringData = mPref.getString(key, "");

        if(key.equals("id")) {

            return stringData;

        } else if(!stringData.equals("")) {

            byte[] decrypted = Cryptor.AESDecrypt(mKey, toByte(stringData));

            // A failed decryption returns null here, which callers see as an empty string.
            if(null == decrypted) {

                return "";

            } else {

                return new String(decrypted);
            }

        } else {

            return stringData;
        }
    }

    public void setSwitchState(int status) {
        mEditor.putInt("switchState", status);
        mEditor.commit();
    }

    public boolean getSaveId() {

        return mPref.getBoolean("save_id", false);
    }

    public void setDeviceAuthState(int status) {
        setString("deviceAuth", Integer.toString(status));
    }

    public int getDeviceAuthState() {

        // Nothing stored, or a value that can't be decrypted, counts as 0, as for getSwitchState.
        String state = getString("deviceAuth");
        return state.equals("") ? 0 : Integer.parseInt(state);
    }

    public int getSwitchState() {
        return mPref.getInt("switchState", 0);
    }

    private byte[] toByte(String hexString) {

        // Reads two hex digits per byte, so "0A1F" gives {0x0A, 0x1F}; an odd trailing digit is
        // ignored.
        int len = hexString.length()/2;
        byte[] result = new byte[len];

        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2),16).byteValue();
        }

        return result;
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking after the shift removes sign extension: byte 0xA5 (-91) gives high nibble 0xA
        // and low nibble 0x5, appending "A5".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    public static String toHexString(byte[] ba) {

        if(ba == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer(ba.length * 2);
        for (int i = 0; i < ba.length; i++) {
            appendHex(sb, ba[i]);
        }
        return sb.toString();
    }
}
