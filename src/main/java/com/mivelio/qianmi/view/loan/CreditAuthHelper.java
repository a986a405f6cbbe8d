/*
 * Passes authorisation parameters already signed by the server to the credit SDK: creditAuth gets
 * or creates the CreditApp instance for the activity and calls authenticate, which reports back to
 * the listener.
 */
package com.mivelio.qianmi.view.loan;

import android.app.Activity;

import com.android.moblie.zmxy.antgroup.creditsdk.app.CreditApp;
import com.android.moblie.zmxy.antgroup.creditsdk.app.ICreditListener;

import java.util.Map;

/**
 * 芝麻信用授权：把服务器签好的参数交给信用 SDK
 */
public class CreditAuthHelper {

    public static void creditAuth(Activity activity, String appid, String params, String sign,
                                  Map<String, String> extParams, ICreditListener listener) {
        CreditApp.getOrCreateInstance(activity).authenticate(activity, appid, params, sign, extParams, listener);
    }
}
