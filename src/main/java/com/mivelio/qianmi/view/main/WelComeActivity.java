/*
 * Splash screen that routes the user by a stored flag. If the flag is unset, it opens
 * BootActivity, sets the flag, and finishes. Otherwise it posts a message that opens MainActivity
 * after one second and then finishes.
 */
package com.mivelio.qianmi.view.main;

import android.os.Handler;
import android.os.Message;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.model.utils.SPManage;
import com.mivelio.qianmi.view.base.BaseActivity;

import org.json.JSONObject;

public class WelComeActivity extends BaseActivity {

	private static final int GOTO_MAIN_ACTIVITY = 1;
	private static final int CHANGE_IMAGE = 0;

	@Override
	public void setLayoutID() {
		super.setSystemBar(R.color.transparent);
		setContentView(R.layout.activity_welcome);
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GOTO_MAIN_ACTIVITY:
				goMain();
				break;
			default:
				break;
			}
		}
	};
	private SPManage mSPManage;

	@Override
	public void setViews() {
		mSPManage = new SPManage(this);
	}

	@Override
	public void setListens() {

	}

	private void goMain() {
		super.IntentActivity(MainActivity.class);
		finish();
	}

	@Override
	public void initData() {
		// The flag is saved right after the guide starts, so the guide is shown on the first
		// launch only.
		if (!mSPManage.getShowBoot()) {
			IntentActivity(BootActivity.class);
			mSPManage.setShowBoot(true);
			finish();
		} else {
			new Thread() {
				@Override
				public void run() {
					// The delay runs on the handler's main-thread queue, and the new thread only
					// posts the message.
					mHandler.sendEmptyMessageDelayed(GOTO_MAIN_ACTIVITY, 1000);
				}
			}.start();
		}
	}

	@Override
	public void onIntentData(JSONObject data) {
	}

	@Override
	protected void onDestroy() {
		// Leaving within the second cancels the pending jump to the main screen.
		mHandler.removeMessages(GOTO_MAIN_ACTIVITY);
		super.onDestroy();
	}
}
