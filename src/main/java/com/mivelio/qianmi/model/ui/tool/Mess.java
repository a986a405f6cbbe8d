package com.mivelio.qianmi.model.ui.tool;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mivelio.qianmi.view.base.BaseApp;

/**
 * Short toasts with the application context, shown on the main thread.
 */
public class Mess {
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A null or empty message shows nothing.
     */
    public static void show(final String sMsg) {
        if (sMsg == null || sMsg.length() == 0) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(BaseApp.getApp().getContext(), sMsg, Toast.LENGTH_SHORT).show();
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseApp.getApp().getContext(), sMsg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
