package com.mivelio.qianmi.controller.api;

import android.app.Activity;

import com.mivelio.qianmi.view.base.BaseApp;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One API request: the method, the caller's fields, whether the logged-in user goes along
 * (field "userId"), the progress dialog and the files to upload.
 */
public class ApiParams {
    private final Activity mActivity;
    private final ApiMethods mMethod;
    private final JSONObject mParams;
    private final boolean bWithUser;
    private final boolean bShowProgress;
    private final String sProgressMsg;
    private HashMap<String, File> mUploadFiles;

    public ApiParams(Activity activity, ApiMethods method, JSONObject params, boolean withUser) {
        this(activity, method, params, withUser, false, null);
    }

    public ApiParams(Activity activity, ApiMethods method, JSONObject params, boolean withUser, boolean showProgress) {
        this(activity, method, params, withUser, showProgress, null);
    }

    public ApiParams(Activity activity, ApiMethods method, JSONObject params, boolean withUser, boolean showProgress, String progressMsg) {
        mActivity = activity;
        mMethod = method;
        mParams = params;
        bWithUser = withUser;
        bShowProgress = showProgress;
        sProgressMsg = progressMsg;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public ApiMethods getMethod() {
        return mMethod;
    }

    /**
     * The form fields: the caller's fields, then "userId" (when the request carries the user; left
     * out when nobody is logged in) and "method", which win over caller fields of the same name.
     */
    public JSONObject getParamsList() {
        JSONObject list = new JSONObject();
        try {
            if (mParams != null) {
                Iterator<String> keys = mParams.keys();
                while (keys.hasNext()) {
                    String sKey = keys.next();
                    list.put(sKey, mParams.get(sKey));
                }
            }
            if (bWithUser) {
                list.put("userId", BaseApp.getApp().getUser().getUserID());
            }
            list.put("method", mMethod.getValue());
        } catch (JSONException e) {
        }
        return list;
    }

    public boolean isShowProgress() {
        return bShowProgress;
    }

    public String getProgressMsg() {
        return sProgressMsg;
    }

    public HashMap<String, File> getUploadFiles() {
        return mUploadFiles;
    }

    public void setUploadFiles(HashMap<String, File> uploadFiles) {
        mUploadFiles = uploadFiles;
    }

    // Timeouts in seconds; uploads get longer read and write timeouts.
    public long getConnectTimeout() {
        return 15;
    }

    public long getReadTimeout() {
        return mUploadFiles == null ? 30 : 60;
    }

    public long getWriteTimeout() {
        return mUploadFiles == null ? 30 : 60;
    }
}
