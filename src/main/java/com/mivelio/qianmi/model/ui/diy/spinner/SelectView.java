/*
 * Form field that shows one chosen entry from a list of maps. setSelectData stores the items, and
 * show() opens a dialog listing each item's "text". A tap stores that item's "value", writes its
 * text into the field, dismisses the dialog and then calls the optional outer listener. Until a
 * choice is made, getSelectedValue returns null and the field shows the hint from the layout's
 * android:hint.
 */
package com.mivelio.qianmi.model.ui.diy.spinner;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mivelio.qianmi.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Single-choice selector. Shows the chosen item's "text" (or the android:hint given in the layout);
 * show() lists the items set by setSelectData in a dialog.
 */
public class SelectView extends LinearLayout {

    private TextView text;
    private ArrayList<HashMap<String, Object>> arrData;
    /**
     * null until the user picks an item. A later setSelectData does not reset it or the shown
     * text.
     */
    private Object oSelectedValue;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public SelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ui_select_single_view, this, true);
        text = (TextView) findViewById(R.id.text);
        // Reads android:hint from the layout attributes. The TypedArray has to be recycled after
        // use.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        text.setHint(a.getText(0));
        a.recycle();
    }

    /**
     * Items with keys "text" (shown) and "value" (returned by getSelectedValue).
     */
    public void setSelectData(ArrayList<HashMap<String, Object>> arrData) {
        this.arrData = arrData;
    }

    public Object getSelectedValue() {
        return oSelectedValue;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void show() {
        // Without data the dialog gets an empty list instead of a null one, so it opens with no
        // rows.
        final ArrayList<HashMap<String, Object>> list = arrData != null ? arrData : new ArrayList<HashMap<String, Object>>();
        final Dialog dialog = new Dialog(getContext(), R.style.base_dialog);
        dialog.setContentView(R.layout.ui_dialog_select);
        ListView listView = (ListView) dialog.findViewById(R.id.listView);
        // Each row binds only the "text" key into the item layout's text view.
        listView.setAdapter(new SimpleAdapter(getContext(), list, R.layout.ui_dialog_select_item,
                new String[]{"text"}, new int[]{R.id.text}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The value is stored before the listener runs, since listeners read getSelectedValue().
                oSelectedValue = list.get(position).get("value");
                // String.valueOf turns a missing "text" entry into the word null in the field.
                text.setText(String.valueOf(list.get(position).get("text")));
                dialog.dismiss();
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        dialog.show();
    }
}
