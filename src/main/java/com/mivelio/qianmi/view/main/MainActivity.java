/*
 * Hosts four fragment pages in a ViewPager and keeps them in step with a bottom radio group.
 * setViews finds the pager, uses reflection to replace its scroller with a FixedSpeedScroller, and
 * registers the four fragments. setListens attaches the adapter and two listeners: page changes
 * check the matching radio button, and button checks move the pager. initData starts the upgrade
 * check, initializes the current page's fragment, and restores cached user data when none is held
 * in memory. onIntentData selects a page from an "item" field, and the back key exits only on a
 * second press within three seconds.
 */
package com.mivelio.qianmi.view.main;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.RadioGroup;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.upgrade.UpgradeManage;
import com.mivelio.qianmi.model.ui.diy.FixedSpeedScroller;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.model.utils.SPManage;
import com.mivelio.qianmi.view.base.BaseActivity;
import com.mivelio.qianmi.view.base.BaseApp;
import com.mivelio.qianmi.view.base.BaseFragmentPagerAdapter;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	private ViewPager homevp = null;
	private RadioGroup home_group = null;

	private BaseFragmentPagerAdapter mBaseFragmentPagerAdapter = null;

	@Override
	public void setLayoutID() {
		super.setContentView(R.layout.activity_main);
	}

	@Override
	public void setViews() {
		super.setTitle(null);
		homevp = (ViewPager) findViewById(R.id.homevp);
		// A limit of 3 keeps the current page and up to three neighbours alive, so all four pages
		// stay loaded while switching.
		homevp.setOffscreenPageLimit(3);
		home_group = (RadioGroup) findViewById(R.id.home_group);

		setViewPagerScrollSpeed();

		mBaseFragmentPagerAdapter = new BaseFragmentPagerAdapter(this);
		// The order of put sets the page indices 0 to 3, which the listeners map to menu_1 through
		// menu_4.
		mBaseFragmentPagerAdapter.put(new HomeFragment());
		mBaseFragmentPagerAdapter.put(new ListFragment());
		mBaseFragmentPagerAdapter.put(new ChatFragment());
		mBaseFragmentPagerAdapter.put(new ZoneFragment());
	}

	/**
	 * 修改 ViewPager 界面切换速度
	 */
	private void setViewPagerScrollSpeed() {
		try {
			Field mScroller;
			// Reflection on ViewPager's private mScroller field; if any step throws, the pager
			// keeps its default scroller.
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(
					homevp.getContext());
			mScroller.set(homevp, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (Exception e) {
		}
	}

	@Override
	public void setListens() {
		homevp.setAdapter(mBaseFragmentPagerAdapter);
		homevp.setCurrentItem(0);
		homevp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The page position indexes an array of the four button ids, so position 1, for
				// example, checks menu_2.
				home_group.check(new int[] { R.id.menu_1, R.id.menu_2, R.id.menu_3, R.id.menu_4 }[position]);
			}
		});
		home_group
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.menu_1:
							homevp.setCurrentItem(0);
							break;
						case R.id.menu_2:
							homevp.setCurrentItem(1);
							break;
						case R.id.menu_3:
							homevp.setCurrentItem(2);
							break;
						case R.id.menu_4:
							homevp.setCurrentItem(3);
							break;
						default:
							break;
						}
					}
				});
	}

	private UpgradeManage mUpgradeManage;

	@Override
	public void initData() {
		if (mUpgradeManage == null) {
			mUpgradeManage = new UpgradeManage(this);
		}
		mUpgradeManage.checkUpgrade();

		try {
			// Only the fragment on the current page, page 0 at start, is initialized here.
			mBaseFragmentPagerAdapter.getItem(homevp.getCurrentItem()).initData();
		} catch (Exception e) {
		}
		// 初始化获取缓存用户信息
		if(BaseApp.getApp().getUser().getUserData() == null){
			SPManage mSPManage = new SPManage(this);
			JSONObject mUserData = mSPManage.getUserData();
			if(mUserData != null){
				BaseApp.getApp().getUser().setUserData(mUserData);
			}
		}
	}

	@Override
	public void onIntentData(JSONObject data) {
		if (data != null) {
			try {
				if (data.has("item")) {
					int nItem = data.getInt("item");
					switch (nItem) {
					case 0:
						home_group.check(R.id.menu_1);
						break;
					case 1:
						home_group.check(R.id.menu_2);
						break;
					case 2:
						home_group.check(R.id.menu_3);
						break;
					case 3:
						home_group.check(R.id.menu_4);
						break;
					default:
						break;
					}
					// Values outside 0 to 3 leave the radio group unchanged, and ViewPager clamps
					// the index into its page range.
					homevp.setCurrentItem(nItem);
					mBaseFragmentPagerAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
		}
	}

	public void setRight() {
	}

	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// exitTime starts at 0, so the first press always shows the hint; a second press 2000
			// ms later logs out, while one 4000 ms later shows the hint again and resets the
			// timer.
			if ((System.currentTimeMillis() - exitTime) > 3000) {
				Mess.show("再按一次退出程序");
				exitTime = System.currentTimeMillis();
			} else {
				BaseApp.getApp().Logout(this);
			}
			return true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
