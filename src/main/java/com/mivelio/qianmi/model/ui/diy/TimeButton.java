/*
 * Countdown button. start() saves the current label, disables the button and posts a one-second
 * tick on a main-thread Handler. Each tick shows the seconds left until the count reaches zero,
 * then restores the saved label and enables the button again.
 */
package com.mivelio.qianmi.model.ui.diy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that, once started, stays disabled for 60 seconds and shows the seconds left.
 */
public class TimeButton extends Button {

    private static final int TOTAL_SECONDS = 60;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CharSequence sText;
    /**
     * 0 means no countdown is running; start() checks this to ignore calls made during a
     * countdown.
     */
    private int nLeft = 0;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Example: starting from 60, the first tick shows 59秒. The tick that brings the count
            // to 0 restores the label, so the button stays disabled for about 60 seconds.
            nLeft--;
            if (nLeft > 0) {
                setText(nLeft + "秒");
                mHandler.postDelayed(this, 1000);
            } else {
                setText(sText);
                setEnabled(true);
            }
        }
    };

    public TimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts the countdown; a call while it runs is ignored.
     */
    public void start() {
        if (nLeft > 0) {
            return;
        }
        sText = getText();
        nLeft = TOTAL_SECONDS;
        setEnabled(false);
        setText(nLeft + "秒");
        mHandler.postDelayed(mTick, 1000);
    }
}
