/*
 * Shows a four-page swipeable intro of full-screen images and opens the main screen once the last
 * page is tapped. setViews inflates four ImageViews from the same item layout and keeps them in
 * pageview. A PagerAdapter hands them to the ViewPager by position, loading each page's picture
 * through ImageLoader from the drawable at the same index in arrDrawable.
 */
package com.mivelio.qianmi.view.main;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.view.base.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class BootActivity extends BaseActivity {

	private ViewPager viewPager;
	private ArrayList<ImageView> pageview;
	/**
	 * Indexed by page position, so it must keep the same length and order as pageview:
	 * instantiateItem pairs arrDrawable[position] with pageview.get(position).
	 */
	private final int arrDrawable[] = { R.drawable.boot1, R.drawable.boot2, R.drawable.boot3, R.drawable.boot4 };

	@Override
	public void setLayoutID() {
		super.setSystemBar(R.color.black);
		setContentView(R.layout.activity_boot);
	}

	@Override
	public void setViews() {
		viewPager = (ViewPager) findViewById(R.id.slide_view);
		LayoutInflater inflate = LayoutInflater.from(this);
		ImageView view1 = (ImageView) inflate.inflate(R.layout.item_boot, null);
		ImageView view2 = (ImageView) inflate.inflate(R.layout.item_boot, null);
		ImageView view3 = (ImageView) inflate.inflate(R.layout.item_boot, null);
		ImageView view4 = (ImageView) inflate.inflate(R.layout.item_boot, null);

		// Only the last page reacts to taps; finishing right after starting MainActivity removes
		// the intro from the back stack.
		view4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BootActivity.this.IntentActivity(MainActivity.class);
				BootActivity.this.finish();
			}
		});

		pageview = new ArrayList<ImageView>();
		pageview.add(view1);
		pageview.add(view2);
		pageview.add(view3);
		pageview.add(view4);

		// 数据适配器
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return pageview.size();
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the ImageView itself as the page key, so an identity
				// check is enough.
				return arg0 == arg1;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(pageview.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				try {
					ImageView img = pageview.get(position);
					String imageUrl = "drawable://" + arrDrawable[position];
					ImageLoader.getInstance().displayImage(imageUrl, img);
					((ViewPager) container).addView(img);
				} catch (Exception e) {
				}
				return pageview.get(position);
			}
		};
		viewPager.setAdapter(mPagerAdapter);
	}

	@Override
	public void setListens() {
	}

	@Override
	public void initData() {
	}

	@Override
	public void onIntentData(JSONObject mjson) {
	}
}
