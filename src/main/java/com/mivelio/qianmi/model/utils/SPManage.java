/*
 * Wraps one private SharedPreferences file that holds the guide-shown flag, the cached user as
 * JSON text, and the last login phone and password. Every setter writes with apply(), which
 * updates memory at once and saves to disk in the background. A getter called right after a setter
 * therefore already sees the new value.
 */
package com.mivelio.qianmi.model.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App settings kept in SharedPreferences.
 */
public class SPManage {
    private static final String NAME = "qianmi";
    private static final String KEY_SHOW_BOOT = "showBoot";
    private static final String KEY_USER_DATA = "userData";
    private static final String KEY_LAST_USER_PHONE = "lastUserPhone";
    private static final String KEY_LAST_USER_PWD = "lastUserPwd";

    private final SharedPreferences mSharedPreferences;

    public SPManage(Context context) {
        // MODE_PRIVATE makes the file readable only by this app.
        mSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * True once the guide pages have been shown.
     */
    public boolean getShowBoot() {
        // Returns false on first launch, because nothing is stored yet.
        return mSharedPreferences.getBoolean(KEY_SHOW_BOOT, false);
    }

    public void setShowBoot(boolean bShowBoot) {
        mSharedPreferences.edit().putBoolean(KEY_SHOW_BOOT, bShowBoot).apply();
    }

    /**
     * The cached user, or null when none is stored.
     */
    public JSONObject getUserData() {
        String sData = mSharedPreferences.getString(KEY_USER_DATA, null);
        if (sData == null) {
            return null;
        }
        try {
            // Stored text that isn't valid JSON gives null, the same result as having no cached
            // user.
            return new JSONObject(sData);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * null removes the cached user.
     */
    public void setUserData(JSONObject userData) {
        if (userData == null) {
            mSharedPreferences.edit().remove(KEY_USER_DATA).apply();
        } else {
            // The user is kept as JSON text, and getUserData parses it back into a new JSONObject
            // on each call.
            mSharedPreferences.edit().putString(KEY_USER_DATA, userData.toString()).apply();
        }
    }

    public String getLastUserPhone() {
        return mSharedPreferences.getString(KEY_LAST_USER_PHONE, "");
    }

    public void setLastUserPhone(String sPhone) {
        mSharedPreferences.edit().putString(KEY_LAST_USER_PHONE, sPhone).apply();
    }

    public String getLastUserPwd() {
        return mSharedPreferences.getString(KEY_LAST_USER_PWD, "");
    }

    public void setLastUserPwd(String sPwd) {
        mSharedPreferences.edit().putString(KEY_LAST_USER_PWD, sPwd).apply();
    }
}
