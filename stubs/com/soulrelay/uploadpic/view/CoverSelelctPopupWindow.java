// Stand-in for com.soulrelay.uploadpic.view.CoverSelelctPopupWindow (upload-picture helper library): camera / album / cancel popup.
package com.soulrelay.uploadpic.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.mivelio.qianmi.R;

public class CoverSelelctPopupWindow extends PopupWindow {

    /**
     * The two flags are accepted and not used: the only caller passes (false, true) and needs
     * both the camera and the album button.
     */
    public CoverSelelctPopupWindow(Activity context, View.OnClickListener itemsOnClick, boolean flag1, boolean flag2) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.cover_select_pop_layout, null);
        view.findViewById(R.id.btn_photo_graph).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.btn_album).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.btn_cancel_join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }
}
