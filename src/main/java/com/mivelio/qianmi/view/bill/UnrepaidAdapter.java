package com.mivelio.qianmi.view.bill;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.paystub.MobilePayer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 待还账单列表；“还款”向服务器取订单后交给支付，支付结果以 what=1 发给 mHandler
 */
public class UnrepaidAdapter extends BaseAdapter {

	private Fragment mFragment;
	private Handler mHandler;
	private JSONArray mData = new JSONArray();

	public UnrepaidAdapter(Fragment fragment, Handler handler) {
		this.mFragment = fragment;
		this.mHandler = handler;
	}

	public void setData(JSONArray mData) {
		this.mData = mData;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.length();
	}

	@Override
	public Object getItem(int position) {
		return mData.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_unrepaid_record, parent, false);
		}
		final JSONObject mjson = mData.optJSONObject(position);
		if (mjson != null) {
			((TextView) convertView.findViewById(R.id.item1)).setText("借款金额：" + mjson.optString("loanMoney") + "元");
			((TextView) convertView.findViewById(R.id.item2)).setText("应还金额：" + mjson.optString("repayMoney") + "元");
			((TextView) convertView.findViewById(R.id.item3)).setText("还款日期：" + mjson.optString("repayDate"));
			((TextView) convertView.findViewById(R.id.item4)).setText("期数：" + mjson.optString("period"));
			convertView.findViewById(R.id.item_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
