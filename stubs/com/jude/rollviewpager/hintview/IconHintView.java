// Stand-in for com.jude.rollviewpager.hintview.IconHintView (RollPagerView library): a row of dot icons.
package com.jude.rollviewpager.hintview;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class IconHintView extends LinearLayout {

    private final int focusResId;
    private final int normalResId;
    private final int size;
    private int current;

    public IconHintView(Context context, int focusResId, int normalResId, int size) {
        super(context);
        this.focusResId = focusResId;
        this.normalResId = normalResId;
        this.size = size;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** One dot per real page. */
    public void setCount(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(size / 4, 0, size / 4, 0);
            addView(dot, lp);
        }
        current = Math.max(0, Math.min(current, count - 1));
        setCurrent(current);
    }

    /** Focus dot on the given real position, normal dots elsewhere. */
    public void setCurrent(int position) {
        current = position;
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == position ? focusResId : normalResId);
        }
    }
}
