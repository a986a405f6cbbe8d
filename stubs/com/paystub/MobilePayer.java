// Stand-in for the payment SDK's pay call (billing): always answers unpaid.
package com.paystub;

import android.app.Activity;
import android.os.Handler;

public class MobilePayer {

    private static final String UNPAID = "{\"ret_code\":\"1006\",\"ret_msg\":\"用户取消支付\",\"result_pay\":\"FAILURE\"}";

    /** Sends handler a Message what=what, obj = the reply JSON string; returns true when the reply was queued. */
    public boolean pay(String orderJson, Handler handler, int what, Activity activity) {
        return handler.sendMessage(handler.obtainMessage(what, UNPAID));
    }
}
