// Stand-in for com.android.moblie.zmxy.antgroup.creditsdk.app.CreditApp (credit authorisation SDK): completes at once with what it was given.
package com.android.moblie.zmxy.antgroup.creditsdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class CreditApp {

    private static CreditApp instance;

    private CreditApp() {
    }

    public static synchronized CreditApp getOrCreateInstance(Context context) {
        if (instance == null) {
            instance = new CreditApp();
        }
        return instance;
    }

    /** Nothing runs in another activity here, so there is no result to take. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Answers onComplete on the main thread with {"params", "sign", "app_id"}; extParams are not used. */
    public void authenticate(Activity activity, String appId, String params, String sign,
                             Map<String, String> extParams, final ICreditListener listener) {
        final Bundle bundle = new Bundle();
        bundle.putString("params", params);
        bundle.putString("sign", sign);
        bundle.putString("app_id", appId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(bundle);
            }
        });
    }
}
