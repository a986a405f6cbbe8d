/*
 * Hosts the bill list: the layout activity_bill brings in the list page, and every template hook
 * is empty, so this screen only sets its content view and loads nothing itself.
 */
package com.mivelio.qianmi.view.bill;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.view.base.BaseActivity;

import org.json.JSONObject;

/**
 * 我的账单：activity_bill 以 fragment 标签放入账单页 ListFragment（标题“我的账单”在它的头部；头部没有返回键，系统返回键关闭本页）
 */
public class BillActivity extends BaseActivity {

	@Override
	public void setLayoutID() {
		super.setContentView(R.layout.activity_bill);
	}

	@Override
	public void setViews() {
	}

	@Override
	public void setListens() {
	}

	@Override
	public void initData() {
	}

	@Override
	public void onIntentData(JSONObject data) {
	}

}
