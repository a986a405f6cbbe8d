/*
 * Lists bills still to be repaid. It reuses the parent's row filling with the unrepaid layout and
 * the 应还金额 label, and adds a repay button to each row. Tapping it posts BillRepayOrder with that
 * row's billId. The returned data goes to MobilePayer.pay with the handler and the what code 1, so
 * whoever owns mHandler receives the payment outcome. Failures of the order request are shown
 * through Mess.
 */
package com.mivelio.qianmi.view.bill;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.paystub.MobilePayer;

import org.json.JSONObject;

/**
 * 待还账单列表；“还款”向服务器取订单后交给支付，支付结果以 what=1 发给 mHandler
 */
public class UnrepaidAdapter extends RepaidAdapter {

	private Fragment mFragment;
	private Handler mHandler;

	public UnrepaidAdapter(Fragment fragment, Handler handler) {
		super(R.layout.item_unrepaid_record, "应还金额：");
		this.mFragment = fragment;
		this.mHandler = handler;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		// This is the same record the parent just used to fill the row. The listener is set again
		// on every bind, so a recycled row repays the bill it now shows.
		final JSONObject mjson = (JSONObject) getItem(position);
		if (mjson != null) {
			convertView.findViewById(R.id.item_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// optString yields "" when billId is absent, and that empty id is still sent.
					onRepay(mjson.optString("billId"));
				}
			});
		}
		return convertView;
	}

	/**
	 * 还款
	 */
	private void onRepay(String sBillId) {
		JSONObject json = new JSONObject();
		try {
			json.put("billId", sBillId);
		} catch (Exception e) {
		}
		ApiParams params = new ApiParams(mFragment.getActivity(), ApiMethods.BillRepayOrder, json, true, true);
		new ApiUtil(params, new ApiResult() {
			@Override
			public void onSuccess(String sMsg, String sData) {
				// The activity is read from the fragment at reply time; what=1 is the code the
				// handler's owner checks for this payment.
				new MobilePayer().pay(sData, mHandler, 1, mFragment.getActivity());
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
			}
		});
	}
}
