package com.mivelio.qianmi.model.ui.diy.sense;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button of the liveness page (shows the image preview and count).
 */
public class CustomButton extends Button {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
