/*
 * Thin wrappers over android.util.Log at error level. The exception form logs under the tag
 * "Exception" together with the stack trace.
 */
package com.mivelio.qianmi.model.ui.tool;

import android.util.Log;

public class Logs {

    public static void e(String sTag, String sMsg) {
        Log.e(sTag, sMsg);
    }

    public static void e(Exception e) {
        Log.e("Exception", e.toString(), e);
    }
}
