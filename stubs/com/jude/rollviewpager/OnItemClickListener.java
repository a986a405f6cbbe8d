// Stand-in for com.jude.rollviewpager.OnItemClickListener (RollPagerView library): banner click callback.
package com.jude.rollviewpager;

public interface OnItemClickListener {
    /** position is the real (data) position, not the looped pager position. */
    void onItemClick(int position);
}
