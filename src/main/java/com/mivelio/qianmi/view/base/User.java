package com.mivelio.qianmi.view.base;

import android.content.Context;

import com.mivelio.qianmi.model.utils.SPManage;

import org.json.JSONObject;

/**
 * The logged-in user: the user JSON from the server (null when logged out), kept in SPManage.
 */
public class User {
    private final SPManage mSPManage;
    private JSONObject userData;

    public User(Context context) {
        mSPManage = new SPManage(context);
        userData = mSPManage.getUserData();
    }

    public JSONObject getUserData() {
        return userData;
    }

    /**
     * Stores and persists the user; null logs out.
     */
    public void setUserData(JSONObject userData) {
        this.userData = userData;
        mSPManage.setUserData(userData);
    }

    public boolean isLogin() {
        return userData != null;
    }

    public String getUserID() {
        return get("userId");
    }

    public String getUserPhone() {
        return get("mobile");
    }

    public String getRealName() {
        return get("realName");
    }

    public String getUserPwd() {
        return mSPManage.getLastUserPwd();
    }

    public void changPwd(String sPwd) {
        mSPManage.setLastUserPwd(sPwd);
    }

    private String get(String sKey) {
        return userData == null ? null : userData.optString(sKey, null);
    }
}
