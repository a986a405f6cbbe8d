/*
 * Backs a view pager with a list of BaseSwitchFragment pages kept in put order: getItem returns
 * the page at a position and getCount the list size, so position 0 is the first page put.
 */
package com.mivelio.qianmi.view.base;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages in the order they are put.
 */
public class BaseFragmentPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<BaseSwitchFragment> mFragments = new ArrayList<BaseSwitchFragment>();

    public BaseFragmentPagerAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
    }

    public void put(BaseSwitchFragment fragment) {
        mFragments.add(fragment);
    }

    @Override
    public BaseSwitchFragment getItem(int position) {
        // A position outside 0 to size-1 throws IndexOutOfBoundsException.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
