/*
 * Lets the user pick a loan amount and term, previews the repayment and submits the loan. Tapping
 * either picker calls showSelect, which fetches the BorrowSelect options, updates dueUnit, then
 * fills and opens that picker. Choosing an item in either picker triggers computerMoney; once both
 * are chosen it posts BorrowComputer and fills the breakdown area. getBorrowJson builds the same
 * body for the preview and for BorrowSubmit, so both carry the dueUnit from the last options
 * reply.
 */
package com.mivelio.qianmi.view.borrow;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.diy.spinner.SelectView;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.view.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我要借款：选择金额和期限，显示还款明细，提交借款
 */
public class BorrowActivity extends BaseActivity {
	private SelectView item1, item2;
	private View show_brrow_result;
	private TextView returnMoneyList;
	/**
	 * Stays "2" until a BorrowSelect reply carries due_unit; only "1" is treated as days.
	 */
	private String dueUnit = "2";//1=天，其他=月

	@Override
	public void setLayoutID() {
		super.setContentView(R.layout.activity_borrow);
	}

	@Override
	public void setViews() {
		super.setTitle("我要借款");
		item1 = (SelectView) findViewById(R.id.item1);
		item2 = (SelectView) findViewById(R.id.item2);
		returnMoneyList = (TextView) findViewById(R.id.returnMoneyList);
		show_brrow_result = findViewById(R.id.show_brrow_result);
		// 计算成功后才显示
		show_brrow_result.setVisibility(View.GONE);
	}

	@Override
	public void setListens() {
		findViewById(R.id.but_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit();
			}
		});
		item1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelect(item1, "loan_money");
			}
		});
		item2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelect(item2, "due_time");
			}
		});
		AdapterView.OnItemClickListener computer = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				computerMoney();
			}
		};
		item1.setOnItemClickListener(computer);
		item2.setOnItemClickListener(computer);
	}

	private boolean isSelected(SelectView item) {
		// Both a null value and an empty string count as unselected.
		return item.getSelectedValue() != null && item.getSelectedValue().toString().length() > 0;
	}

	/**
	 * 借款金额、期限、单位
	 */
	private JSONObject getBorrowJson() {
		JSONObject mjson = new JSONObject();
		try {
			// These are the raw "value" strings set in showSelect, not the display text, e.g.
			// "1000.00" rather than 1000.
			mjson.put("loanMoney", item1.getSelectedValue());
			mjson.put("dueTime", item2.getSelectedValue());
			mjson.put("dueUnit", dueUnit);
		} catch (Exception e) {
		}
		return mjson;
	}

	/**
	 * 提交借款
	 */
	private void onSubmit() {
		if (!isSelected(item1)) {
			Mess.show("请选择借款金额！");
			return;
		}
		if (!isSelected(item2)) {
			Mess.show("请选择借款期限！");
			return;
		}
		ApiParams params = new ApiParams(this, ApiMethods.BorrowSubmit, getBorrowJson(), true, true);
		new ApiUtil(params, new ApiResult() {
			@Override
			public void onSuccess(String sMsg, String sData) {
				Mess.show("借款申请提交成功！");
				finish();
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

	/**
	 * 计算还款明细（金额和期限都选了才计算）
	 */
	private void computerMoney() {
		// Runs after a click in either picker; with only one picker set it returns quietly, so the
		// preview first appears after the second choice.
		if (!isSelected(item1) || !isSelected(item2)) {
			return;
		}
		ApiParams params = new ApiParams(this, ApiMethods.BorrowComputer, getBorrowJson(), true, true);
		new ApiUtil(params, new ApiResult() {
			@Override
			public void onSuccess(String sMsg, String sData) {
				try {
					JSONObject mjson = new JSONObject(sData);
					JSONArray repays = mjson.getJSONArray("repays");
					StringBuilder msb = new StringBuilder();
					for (int i = 0; i < repays.length(); i++) {
						// Each entry becomes one line numbered from 1, with newlines only between
						// entries, e.g. "1期（本金：500元 费率10元）" then "2期（…）".
						msb.append((i == 0 ? "" : "\n") + (i + 1) + "期（本金：" + repays.getJSONObject(i).getString("loanCapital") + "元 费率" + repays.getJSONObject(i).getString("loanInterest") + "元）");
					}
					returnMoneyList.setText(msb.toString());
					setText(R.id.b1, item1.getSelectedValue() + "元");
					setText(R.id.b2, mjson.getString("interest") + "元");
					setText(R.id.b3, mjson.getString("authFee") + "元");
					setText(R.id.b4, mjson.getString("manageFee") + "元");
					// The period count is the number of repays entries, shown as e.g. "×3".
					setText(R.id.b5, "×" + repays.length());
					// Any missing key throws before this point, so the area stays hidden, or keeps
					// an earlier preview if one was shown.
					show_brrow_result.setVisibility(View.VISIBLE);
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
			}
		});
	}

	/**
	 * 弹框选择：sType 为 loan_money（金额）或 due_time（期限）
	 */
	private void showSelect(final SelectView item, final String sType) {
		// Options are fetched again on every tap; nothing is cached between taps.
		ApiParams params = new ApiParams(this, ApiMethods.BorrowSelect, null, true, true);
		new ApiUtil(params, new ApiResult() {
			@Override
			public void onSuccess(String sMsg, String sData) {
				try {
					JSONObject mOb = new JSONObject(sData);
					// The fallback keeps the current unit when the reply has no due_unit.
					dueUnit = mOb.optString("due_unit", dueUnit);
					JSONArray arr = mOb.getJSONArray(sType);
					ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < arr.length(); i++) {
						String sValue = arr.getJSONObject(i).getString(sType + "_value");
						HashMap<String, Object> map = new HashMap<String, Object>();
						if (sType.equals("loan_money")) {
							try {
								// The int cast truncates, so "1000.00" shows 1000 and "1500.75"
								// shows 1500; a value that does not parse is shown as it is.
								map.put("text", (int) Double.parseDouble(sValue));
							} catch (Exception e) {
								map.put("text", sValue);
							}
						} else {
							// Uses the unit just read from this reply, e.g. "3" becomes "3月", or
							// "7天" when due_unit is "1".
							map.put("text", sValue + (dueUnit.equals("1") ? "天" : "月"));
						}
						// The untouched string is kept as the value sent to the server.
						map.put("value", sValue);
						list.add(map);
					}
					item.setSelectData(list);
					item.show();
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
			}
		});
	}

	@Override
	public void initData() {
	}

	@Override
	public void onIntentData(JSONObject data) {
	}

}
