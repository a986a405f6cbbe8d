// Stand-in for com.jude.rollviewpager.RollPagerView (RollPagerView library): auto-playing looping banner.
package com.jude.rollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.jude.rollviewpager.adapter.LoopPagerAdapter;
import com.jude.rollviewpager.hintview.IconHintView;

public class RollPagerView extends FrameLayout {

    private static final long PLAY_DELAY = 3000;

    private final ViewPager mViewPager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LoopPagerAdapter mAdapter;
    private IconHintView mHintView;
    private OnItemClickListener mOnItemClickListener;
    private boolean mAttached;

    private final Runnable mPlay = new Runnable() {
        @Override
        public void run() {
            if (mAdapter != null && mAdapter.getRealCount() > 1) {
                int next = mViewPager.getCurrentItem() + 1;
                if (next >= mAdapter.getCount()) {
                    next = middle() + next % mAdapter.getRealCount();
                    mViewPager.setCurrentItem(next, false);
                } else {
                    mViewPager.setCurrentItem(next, true);
                }
            }
            mHandler.postDelayed(this, PLAY_DELAY);
        }
    };

    /**
     * attrs reach only FrameLayout here, so the library's own RollPagerView layout attributes,
     * such as the play delay and hint settings, have no effect. The delay is fixed at 3 s.
     */
    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mHintView != null && mAdapter != null && mAdapter.getRealCount() > 0) {
                    mHintView.setCurrent(position % mAdapter.getRealCount());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Near either end of the looped range jump back to the same real page in the middle.
                if (state == ViewPager.SCROLL_STATE_IDLE && mAdapter != null && mAdapter.getRealCount() > 1) {
                    int real = mAdapter.getRealCount();
                    int cur = mViewPager.getCurrentItem();
                    if (cur < real || cur >= mAdapter.getCount() - real) {
                        mViewPager.setCurrentItem(middle() + cur % real, false);
                    }
                }
            }
        });
    }

    public void setAdapter(LoopPagerAdapter adapter) {
        mAdapter = adapter;
        mViewPager.setAdapter(adapter);
        onDataChanged();
    }

    public void setHintView(IconHintView hintView) {
        if (mHintView != null) {
            removeView(mHintView);
        }
        mHintView = hintView;
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = Util.dip2px(getContext(), 8);
        addView(hintView, lp);
        refreshHint();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /** Called by the adapter's page views with the real position. */
    public void onItemClick(int realPosition) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(realPosition);
        }
    }

    /** Called by the adapter after notifyDataSetChanged: start on real page 0 and refresh the dots. */
    public void onDataChanged() {
        if (mAdapter != null && mAdapter.getRealCount() > 1) {
            mViewPager.setCurrentItem(middle(), false);
        } else {
            mViewPager.setCurrentItem(0, false);
        }
        refreshHint();
        restartPlay();
    }

    private int middle() {
        int real = mAdapter.getRealCount();
        return real * (LoopPagerAdapter.LOOP_FACTOR / 2);
    }

    private void refreshHint() {
        if (mHintView == null) {
            return;
        }
        int real = mAdapter == null ? 0 : mAdapter.getRealCount();
        mHintView.setCount(real);
        if (real > 0) {
            mHintView.setCurrent(mViewPager.getCurrentItem() % real);
        }
    }

    private void restartPlay() {
        mHandler.removeCallbacks(mPlay);
        if (mAttached) {
            mHandler.postDelayed(mPlay, PLAY_DELAY);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        restartPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        mHandler.removeCallbacks(mPlay);
        super.onDetachedFromWindow();
    }
}
