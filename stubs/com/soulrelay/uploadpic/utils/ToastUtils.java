// Stand-in for com.soulrelay.uploadpic.utils.ToastUtils (upload-picture helper library): short toast.
package com.soulrelay.uploadpic.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
