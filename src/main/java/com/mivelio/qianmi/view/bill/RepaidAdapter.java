/*
 * Turns a JSONArray of bill records into list rows. setData swaps in the array and refreshes the
 * list, and getView fills four text fields of each row from loanMoney, repayMoney, repayDate and
 * period. The package-private constructor lets a subclass choose the row layout and the label in
 * front of repayMoney; the public one uses the repaid layout.
 */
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
 * 借款记录（已还账单）列表；UnrepaidAdapter 以另一行布局和金额文字沿用它
 */
public class RepaidAdapter extends BaseAdapter {

	private final int nLayout;
	private final String sMoneyLabel;
	/**
	 * Starts as an empty array, so getCount returns 0 before setData is called.
	 */
	private JSONArray mData = new JSONArray();

	public RepaidAdapter(Activity activity) {
		this(R.layout.item_repaid_record, "还款金额：");
	}

	RepaidAdapter(int nLayout, String sMoneyLabel) {
		this.nLayout = nLayout;
		this.sMoneyLabel = sMoneyLabel;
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
		// Recycled rows are reused; any layout passed in must contain the TextViews item1 to
		// item4.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(nLayout, parent, false);
		}
		JSONObject mjson = mData.optJSONObject(position);
		// optString gives "" for a missing key, so a record without loanMoney shows "借款金额：元".
		if (mjson != null) {
			((TextView) convertView.findViewById(R.id.item1)).setText("借款金额：" + mjson.optString("loanMoney") + "元");
			((TextView) convertView.findViewById(R.id.item2)).setText(sMoneyLabel + mjson.optString("repayMoney") + "元");
			((TextView) convertView.findViewById(R.id.item3)).setText("还款日期：" + mjson.optString("repayDate"));
			((TextView) convertView.findViewById(R.id.item4)).setText("期数：" + mjson.optString("period"));
		}
		return convertView;
	}
}
