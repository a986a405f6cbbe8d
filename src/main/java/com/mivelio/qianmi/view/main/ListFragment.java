/*
 * Shows the user's bills in a pull-to-refresh list with two tabs: pending repayments on the left
 * and loan records on the right. When the user is logged in, initData hides the login prompt and
 * fetches the list for the checked tab; otherwise it shows the prompt, which opens the login
 * screen on click. onRefreshList picks the API method and adapter from the checked radio button,
 * and both tabs share one list view. The unrepaid adapter is given this fragment's handler, which
 * turns a repayment result string into a toast plus reload, or into a dialog. initData and
 * onRefreshList use views found in setViews, so setViews must run first.
 */
package com.mivelio.qianmi.view.main;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.diy.dialog.MessDialog;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.model.ui.tool.ViewUtils;
import com.mivelio.qianmi.view.base.BaseApp;
import com.mivelio.qianmi.view.base.BaseSwitchFragment;
import com.mivelio.qianmi.view.bill.RepaidAdapter;
import com.mivelio.qianmi.view.bill.UnrepaidAdapter;
import com.mivelio.qianmi.view.login.LoginActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFragment extends BaseSwitchFragment {

	private RadioGroup ui_header_menu;
	private RadioButton ui_header_menu_left;
	private RadioButton ui_header_menu_right;

	private TextView empty_text;

	private PullToRefreshListView listview;
	private View show_empty;

	private UnrepaidAdapter mUnrepaidAdapter;
	private RepaidAdapter mRepaidAdapter;

	/**
	 * Built during field initialization, so the no-argument Handler binds to the looper of the
	 * thread that constructs the fragment.
	 */
	private Handler mHandler = createHandler();

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_list, container,false);
	}

	@Override
	public void initData() {
		// The user's login state decides between a network fetch and the clickable login prompt.
		if (BaseApp.getApp().getUser().isLogin()) {
			show_empty.setVisibility(View.GONE);
			onRefreshList();
		} else {
			show_empty.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Created on first use and then reused, so each later call only replaces the message text.
	 */
	private MessDialog mLLResultMessDialog;
	
	private void showLLMsgDialog(String sText) {
		if (mLLResultMessDialog == null) {
			mLLResultMessDialog = new MessDialog(getActivity());
			mLLResultMessDialog.setRightText("确定");
		}
		mLLResultMessDialog.setMsg(sText);
		mLLResultMessDialog.show();
	}

	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// For what == 1 the object is a JSON text with ret_code and ret_msg, and for code
				// 2008 also result_pay.
				String strRet = (String) msg.obj;
				switch (msg.what) {
				case 1: {

					try {
						JSONObject objContent = new JSONObject(strRet);
						String retCode = objContent.optString("ret_code");
						String retMsg = objContent.optString("ret_msg");
						// On success the list is fetched again for whichever tab is checked, so it
						// shows the new repayment state.
						if ("0000".equals(retCode)) {
							// 接口调用成功
							Mess.show("还款成功！");
							onRefreshList();
						}
						else if ("2008".equals(retCode)) {
							// 订单处理中
							String resulPay = objContent.optString("result_pay");
							// With code 2008 the dialog appears only when result_pay equals
							// PROCESSING, ignoring case; any other result_pay shows nothing.
							if ("PROCESSING".equalsIgnoreCase(resulPay)) {
								showLLMsgDialog(retMsg);
							}

						} else {
							// Any other code shows the server's ret_msg in the reused dialog.
							showLLMsgDialog(retMsg);
						}
					} catch (Exception e) {

					}

				}
				break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void onRefreshList() {

		// getCheckedRadioButtonId returns -1 when nothing is checked, so anything but the left
		// button, including no choice, loads the repaid list.
		boolean bLeft = (ui_header_menu.getCheckedRadioButtonId() == ui_header_menu_left.getId());
		if (bLeft) {
			if (mUnrepaidAdapter == null) {
				mUnrepaidAdapter = new UnrepaidAdapter(this, mHandler);
			}
			ApiParams params = new ApiParams(this.getActivity(),
					ApiMethods.BillUnrepaidList, null, true, true);
			new ApiUtil(params, new ApiResult() {
				@Override
				public void onSuccess(String sMsg, String sData) {
					try {
						// The adapter is set again on every success because the single list view
						// swaps between the two adapters as tabs change.
						listview.setAdapter(mUnrepaidAdapter);
						mUnrepaidAdapter.setData(new JSONArray(sData));
					} catch (JSONException e) {
					}
				}

				@Override
				public void onFail(String sMsg, String sData) {
					Mess.show(sMsg);
				}

				@Override
				public void onError(String sError) {
					Mess.show(sError);
				}

				@Override
				public void onFinish() {
					// Ends the refreshing state that a pull gesture starts, so the header can be
					// pulled again.
					listview.onRefreshComplete();
				}
			});
		} else {
			if (mRepaidAdapter == null) {
				mRepaidAdapter = new RepaidAdapter(this.getActivity());
			}
			ApiParams params = new ApiParams(this.getActivity(),
					ApiMethods.BillRepaidList, null, true, true);
			new ApiUtil(params, new ApiResult() {
				@Override
				public void onSuccess(String sMsg, String sData) {
					try {
						listview.setAdapter(mRepaidAdapter);
						mRepaidAdapter.setData(new JSONArray(sData));
					} catch (Exception e) {
					}
				}

				@Override
				public void onFail(String sMsg, String sData) {
					Mess.show(sMsg);
				}

				@Override
				public void onError(String sError) {
					Mess.show(sError);
				}

				@Override
				public void onFinish() {
					listview.onRefreshComplete();
				}
			});
		}
	}

	@Override
	public void setViews() {
		super.setTitle("我的账单");

		empty_text = (TextView) getView().findViewById(R.id.empty_text);
		empty_text.setText("登录后查看");

		show_empty = getView().findViewById(R.id.show_empty);

		listview = (PullToRefreshListView) getView().findViewById(R.id.listView2);
		// Only pulling down from the top is enabled, so the list reloads in full and has no
		// load-more at the bottom.
		listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		ViewUtils.setLoadingLable(getContext(),listview);

		ui_header_menu = (RadioGroup) getView().findViewById(R.id.ui_header_menu);
		ui_header_menu_left = (RadioButton) getView().findViewById(R.id.ui_header_menu_left);
		ui_header_menu_right = (RadioButton) getView().findViewById(R.id.ui_header_menu_right);

		ui_header_menu_left.setText("待还账单");
		ui_header_menu_right.setText("借款记录");
	}

	@Override
	public void setListens() {
		ui_header_menu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Every tab change sends a new request rather than reusing loaded data, for a
				// logged-in user only.
				initData();
			}
		});
		show_empty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentActivity(LoginActivity.class);
			}
		});
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				onRefreshList();
			}
		});
	}
}
