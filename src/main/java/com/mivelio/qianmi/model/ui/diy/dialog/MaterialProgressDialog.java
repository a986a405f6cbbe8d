/*
 * Modal waiting dialog built from the ui_dialog_material_progress layout. A tap outside it does
 * not close it, and setTitle writes into the layout's text view instead of the window title.
 */
package com.mivelio.qianmi.model.ui.diy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.mivelio.qianmi.R;

/**
 * Waiting dialog: a spinning progress bar and a message.
 */
public class MaterialProgressDialog extends Dialog {

    private TextView title;

    public MaterialProgressDialog(Context context) {
        super(context, R.style.base_dialog);
        setContentView(R.layout.ui_dialog_material_progress);
        setCanceledOnTouchOutside(false);
        title = (TextView) findViewById(R.id.title);
    }

    @Override
    public void setTitle(CharSequence sTitle) {
        title.setText(sTitle);
    }
}
