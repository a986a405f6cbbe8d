package com.mivelio.qianmi.view.bill;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivelio.qianmi.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 借款记录（已还账单）列表
 */
public class RepaidAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private JSONArray mData = new JSONArray();

	public RepaidAdapter(Activity activity) {
		this.mInflater = LayoutInflater.from(activity);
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
			convertView = mInflater.inflate(R.layout.item_repaid_record, parent, false);
		}
		JSONObject mjson = mData.optJSONObject(position);
		if (mjson != null) {
			((TextView) convertView.findViewById(R.id.item1)).setText("借款金额：" + mjson.optString("loanMoney") + "元");
			((TextView) convertView.findViewById(R.id.item2)).setText("还款金额：" + mjson.optString("repayMoney") + "元");
			((TextView) convertView.findViewById(R.id.item3)).setText("还款日期：" + mjson.optString("repayDate"));
			((TextView) convertView.findViewById(R.id.item4)).setText("期数：" + mjson.optString("period"));
		}
		return convertView;
	}
}
