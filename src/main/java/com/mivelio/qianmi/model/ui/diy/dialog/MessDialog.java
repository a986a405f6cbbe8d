/*
 * Reusable alert dialog in which every part starts hidden and appears only once a setter gives it
 * content. Both buttons go through onButtonClick, which runs the stored left or right listener and
 * then dismisses the dialog while bClickDissMiss is true. Listeners are read at click time, so
 * they can be set before or after the button text. The divider line shows only while both buttons
 * are visible.
 */
package com.mivelio.qianmi.model.ui.diy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivelio.qianmi.R;

/**
 * Message dialog: title, message or a custom view, and up to two buttons. A button shows only
 * once its text is set; a click runs its listener and then dismisses, unless setClickDissMiss(false).
 */
public class MessDialog extends Dialog {

    private TextView txt_title, txt_msg;
    private FrameLayout wrapper;
    private Button btn_neg, btn_pos;
    private View img_line;
    private View.OnClickListener mLeftListener, mRightListener;
    /**
     * Default true: any button click closes the dialog after its listener has run.
     */
    private boolean bClickDissMiss = true;

    public MessDialog(Context context) {
        super(context, R.style.base_dialog);
        setContentView(R.layout.ui_message_dialog);
        txt_title = (TextView) findViewById(R.id.txt_title);
        txt_msg = (TextView) findViewById(R.id.txt_msg);
        wrapper = (FrameLayout) findViewById(R.id.wrapper);
        btn_neg = (Button) findViewById(R.id.btn_neg);
        btn_pos = (Button) findViewById(R.id.btn_pos);
        img_line = findViewById(R.id.img_line);
        // Everything starts hidden, so a dialog given only a message shows no empty title row or
        // buttons.
        txt_title.setVisibility(View.GONE);
        txt_msg.setVisibility(View.GONE);
        wrapper.setVisibility(View.GONE);
        btn_neg.setVisibility(View.GONE);
        btn_pos.setVisibility(View.GONE);
        img_line.setVisibility(View.GONE);
        // These wrappers read mLeftListener and mRightListener on every click, so later
        // setOnLeftListener or setOnRightListener calls still take effect.
        btn_neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(mLeftListener, v);
            }
        });
        btn_pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(mRightListener, v);
            }
        });
    }

    private void onButtonClick(View.OnClickListener listener, View v) {
        // A button without a listener still dismisses the dialog when bClickDissMiss is true.
        if (listener != null) {
            listener.onClick(v);
        }
        if (bClickDissMiss) {
            dismiss();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        txt_title.setText(title);
        txt_title.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }

    /**
     * null hides the message.
     */
    public void setMsg(String sMsg) {
        txt_msg.setText(sMsg);
        txt_msg.setVisibility(sMsg == null ? View.GONE : View.VISIBLE);
    }

    public void setMsgGravity(int gravity) {
        txt_msg.setGravity(gravity);
    }

    public void setWrapperView(View view) {
        // Removes any earlier custom view first. null leaves the area empty and hidden.
        wrapper.removeAllViews();
        if (view != null) {
            wrapper.addView(view);
        }
        wrapper.setVisibility(view == null ? View.GONE : View.VISIBLE);
    }

    public void setLeftText(String sText) {
        btn_neg.setText(sText);
        // Nothing in this class hides a button again once this has made it visible.
        btn_neg.setVisibility(View.VISIBLE);
        updateLine();
    }

    public void setRightText(String sText) {
        btn_pos.setText(sText);
        btn_pos.setVisibility(View.VISIBLE);
        updateLine();
    }

    /**
     * Runs after either button appears, so the divider shows only when both buttons are visible.
     */
    private void updateLine() {
        boolean bBoth = btn_neg.getVisibility() == View.VISIBLE && btn_pos.getVisibility() == View.VISIBLE;
        img_line.setVisibility(bBoth ? View.VISIBLE : View.GONE);
    }

    public void setOnLeftListener(View.OnClickListener listener) {
        mLeftListener = listener;
    }

    public void setOnRightListener(View.OnClickListener listener) {
        mRightListener = listener;
    }

    /**
     * false keeps the dialog open after a button click; the listener then dismisses it itself.
     */
    public void setClickDissMiss(boolean bClickDissMiss) {
        this.bClickDissMiss = bClickDissMiss;
    }
}
