/*
 * Shows the user's bank card and lets a user without one bind it. BaseActivity runs initData,
 * which calls loadBank; its reply goes to showBank as either read-only card details or empty
 * editable fields. The confirm button runs onBind, which checks bank name, card number and mobile
 * in that order, stops at the first bad field and focuses it, then posts BankBind. On success it
 * calls loadBank again, so the screen switches to the read-only view from the server's answer.
 */
package com.mivelio.qianmi.view.bank;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.model.utils.ValidateUtil;
import com.mivelio.qianmi.view.base.BaseActivity;

import org.json.JSONObject;

/**
 * 我的银行卡：已绑定时显示银行卡，未绑定时填写开户银行、卡号、预留手机号绑定
 */
public class BankActivity extends BaseActivity {
	/**
	 * item1 holds the bank name, item2 the card number and item3 the reserved mobile, matching the
	 * checks in onBind.
	 */
	private EditText item1, item2, item3;
	private View show_mobile;
	private Button but_ok;

	@Override
	public void setLayoutID() {
		super.setContentView(R.layout.activity_bank);
	}

	@Override
	public void setViews() {
		super.setTitle("我的银行卡");
		item1 = (EditText) findViewById(R.id.item1);
		item2 = (EditText) findViewById(R.id.item2);
		item3 = (EditText) findViewById(R.id.item3);
		// 预留手机号整行（只在绑定时显示）
		show_mobile = (View) item3.getParent();
		but_ok = (Button) findViewById(R.id.but_ok);
	}

	@Override
	public void setListens() {
		but_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBind();
			}
		});
	}

	/**
	 * 显示银行卡（bBound 为 true 时只读）
	 */
	private void showBank(boolean bBound, String sBankName, String sCardNo) {
		item1.setText(sBankName);
		item2.setText(sCardNo);
		item1.setEnabled(!bBound);
		item2.setEnabled(!bBound);
		// When a card is bound, the mobile row and the confirm button are hidden, so onBind cannot
		// be reached from this screen.
		show_mobile.setVisibility(bBound ? View.GONE : View.VISIBLE);
		but_ok.setVisibility(bBound ? View.GONE : View.VISIBLE);
	}

	private void loadBank() {
		ApiParams params = new ApiParams(this, ApiMethods.BankList, null, true, true);
		new ApiUtil(params, new ApiResult() {
			@Override
			public void onSuccess(String sMsg, String sData) {
				try {
					JSONObject mjson = new JSONObject(sData);
					// getString throws when a key is missing, and the catch below treats that as
					// unbound; a bankSign of "0" also falls through.
					if (mjson.getString("bankSign").equals("1")) {
						showBank(true, mjson.getString("bankName"), mjson.getString("cardNo"));
						return;
					}
				} catch (Exception e) {
					// null、"null" 或无 bankSign：未绑定
				}
				// Reached for any reply other than bankSign "1", and it clears both fields so they
				// can be typed in.
				showBank(false, "", "");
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

	private void onBind() {
		String sBankName = item1.getText().toString().trim();
		if (sBankName.length() <= 0) {
			Mess.show("开户银行不得为空！");
			item1.requestFocus();
			return;
		}
		// Spaces are removed anywhere in the number, so "6222 0000 1111" becomes "622200001111";
		// dashes or letters still fail isNumber.
		String sCardNo = item2.getText().toString().replace(" ", "");
		if (!ValidateUtil.isNumber(sCardNo)) {
			Mess.show("请输入正确的银行卡号！");
			item2.requestFocus();
			return;
		}
		String sMobile = item3.getText().toString().trim();
		// The mobile must be 11 digits starting with 1 and then 3 to 9, e.g. "13812345678"; only
		// the ends are trimmed.
		if (!ValidateUtil.isMobileNO(sMobile)) {
			Mess.show("请输入正确的预留手机号！");
			item3.requestFocus();
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("bankName", sBankName);
			json.put("cardNo", sCardNo);
			json.put("mobile", sMobile);
			ApiParams params = new ApiParams(this, ApiMethods.BankBind, json, true, true);
			new ApiUtil(params, new ApiResult() {
				@Override
				public void onSuccess(String sMsg, String sData) {
					Mess.show("绑定成功！");
					// The view is reloaded from the server rather than set locally, so what is
					// shown is what BankList returns.
					loadBank();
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
		} catch (Exception e) {
		}
	}

	@Override
	public void initData() {
		loadBank();
	}

	@Override
	public void onIntentData(JSONObject data) {
	}

}
