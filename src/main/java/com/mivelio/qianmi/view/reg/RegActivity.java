/*
 * Registers a new account by mobile number. The SMS button and the register button both run
 * checkPhoneAndPic first, so a bad number or picture code stops either action. onSendSms starts
 * the button countdown and requests a code; onSubmit then checks the SMS code, the password length
 * and repeat, and the agreement box. It then posts Register with the optional invite code. On
 * success it saves the number through SPManage and returns to the login screen.
 */
package com.mivelio.qianmi.view.reg;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.diy.TimeButton;
import com.mivelio.qianmi.model.ui.diy.ValidationCode;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.model.utils.SPManage;
import com.mivelio.qianmi.model.utils.ValidateUtil;
import com.mivelio.qianmi.view.base.BaseActivity;
import com.mivelio.qianmi.view.login.LoginActivity;

import org.json.JSONObject;

/**
 * 注册
 */
public class RegActivity extends BaseActivity {
	private EditText edit_phone, edit_sms, edit_pic, edit_pass, edit_pass2, inviteCode;
	private ValidationCode val_pic;
	private CheckBox but_agree;

	private TimeButton but_sms;
	private Button but_ok;

	@Override
	public void setLayoutID() {
		super.setContentView(R.layout.activity_reg);
	}

	@Override
	public void setViews() {
		super.setTitle("注册");

		edit_phone = (EditText) findViewById(R.id.edit_phone);
		edit_pic = (EditText) findViewById(R.id.edit_pic);
		edit_sms = (EditText) findViewById(R.id.edit_sms);
		edit_pass = (EditText) findViewById(R.id.edit_pass);
		edit_pass2 = (EditText) findViewById(R.id.edit_pass2);
		inviteCode = (EditText) findViewById(R.id.inviteCode);

		val_pic = (ValidationCode) findViewById(R.id.val_pic);
		but_agree = (CheckBox) findViewById(R.id.but_agree);

		but_sms = (TimeButton) findViewById(R.id.but_sms);
		but_ok = (Button) findViewById(R.id.but_ok);
	}

	@Override
	public void setListens() {
		but_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendSms();
			}
		});

		but_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit();
			}
		});
	}

	/**
	 * 手机号与图片验证码检查（发送短信和注册共用）
	 */
	private boolean checkPhoneAndPic() {
		if (!ValidateUtil.isMobileNO(edit_phone.getText().toString())) {
			Mess.show("请输入正确的手机号码！");
			edit_phone.requestFocus();
			return false;
		}
		String sEditPic = edit_pic.getText().toString();
		if (sEditPic.length() <= 0) {
			Mess.show("图片验证码不得为空！");
			edit_pic.requestFocus();
			return false;
		}
		// The comparison ignores case, so "aB3d" matches "AB3D"; the input is not trimmed, so a
		// stray space fails.
		if (!val_pic.getCodeString().equalsIgnoreCase(sEditPic)) {
			Mess.show("图片验证码错误！");
			edit_pic.requestFocus();
			return false;
		}
		return true;
	}

	private void onSubmit() {
		if (!checkPhoneAndPic()) {
			return;
		}
		// Already validated above; it is not trimmed because isMobileNO matches the whole string,
		// so surrounding spaces would have failed.
		final String sPhone = edit_phone.getText().toString();
		String sEditSms = edit_sms.getText().toString();
		if (sEditSms.length() <= 0) {
			Mess.show("短信验证码不得为空！");
			edit_sms.requestFocus();
			return;
		}
		String sPwd = edit_pass.getText().toString();
		if (sPwd.length() <= 0) {
			Mess.show("密码不得为空！");
			edit_pass.requestFocus();
			return;
		}
		// Length is counted in chars, 6 to 20 inclusive: 5 is rejected and 20 accepted.
		if (sPwd.length() < 6 || sPwd.length() > 20) {
			Mess.show("密码长度必须在6-20位！");
			edit_pass.requestFocus();
			return;
		}
		// Both entries are compared exactly as typed, so a trailing space in one makes them
		// differ.
		if (!edit_pass2.getText().toString().equals(sPwd)) {
			Mess.show("两次密码不一致！");
			edit_pass2.requestFocus();
			return;
		}
		// The agreement is checked last, so field errors are reported before it.
		if (!but_agree.isChecked()) {
			Mess.show("请先同意注册协议！");
			return;
		}

		try {
			JSONObject json = new JSONObject();
			json.put("mobile", sPhone);
			json.put("enPassword", sPwd);
			json.put("code", sEditSms);
			String sInvite = inviteCode.getText().toString().trim();
			// A blank invite code leaves the key out entirely instead of sending it empty.
			if (sInvite.length() > 0) {
				json.put("inviteCode", sInvite);
			}
			ApiParams params = new ApiParams(RegActivity.this, ApiMethods.Register, json, false, true);
			new ApiUtil(params, new ApiResult() {
				@Override
				public void onSuccess(String sMsg, String sData) {
					Mess.show("注册成功，请登录！");
					new SPManage(RegActivity.this).setLastUserPhone(sPhone);
					// 重新打开登录页，登录页在 initData 中填入刚注册的手机号
					Intent intent = new Intent(RegActivity.this, LoginActivity.class);
					// Without FLAG_ACTIVITY_SINGLE_TOP, a standard-mode login screen already in
					// the task is finished and recreated, so its onCreate runs initData again;
					// screens above it close.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					// Closes this screen as well for the case where no login screen was in the
					// task to clear back to.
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
		} catch (Exception e) {
		}
	}

	private void onSendSms() {
		if (!checkPhoneAndPic()) {
			return;
		}
		// The countdown starts before the request, whatever its outcome.
		but_sms.start();
		try {
			JSONObject json = new JSONObject();
			json.put("mobile", edit_phone.getText().toString());
			json.put("smsType", "0");
			ApiParams params = new ApiParams(RegActivity.this, ApiMethods.SendSms, json, false);
			new ApiUtil(params, new ApiResult() {
				@Override
				public void onSuccess(String sMsg, String sData) {
					Mess.show("发送验证码成功!");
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
	}

	@Override
	public void onIntentData(JSONObject data) {
	}

}
