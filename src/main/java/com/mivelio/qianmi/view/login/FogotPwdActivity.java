/*
 * Password-recovery screen that takes a phone number, an image captcha, an SMS code and a new
 * password entered twice. setViews looks up every widget and setListens wires the two buttons, so
 * setViews must run first or the listeners would be attached to null fields. The SMS button checks
 * the phone and captcha, starts the TimeButton countdown and asks the server for a code. The OK
 * button repeats those checks, then validates the SMS code and the password pair before sending
 * the reset request. It closes the screen only when the server reports success.
 */
package com.mivelio.qianmi.view.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.diy.TimeButton;
import com.mivelio.qianmi.model.ui.diy.ValidationCode;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.model.utils.ValidateUtil;
import com.mivelio.qianmi.view.base.BaseActivity;

import org.json.JSONObject;

/**
 * 找回密码
 * 
 */
public class FogotPwdActivity  extends BaseActivity {
	/**
	 * Assigned in setViews; every handler below reads them, so they must not be used before that
	 * call.
	 */
	private EditText edit_phone,edit_sms,edit_pic,edit_pass,edit_pass2;
	private ValidationCode val_pic;
	
	private TimeButton but_sms;
	private Button but_ok;
	
	
	@Override
	public void setLayoutID() {
		super.setContentView(R.layout.activity_forgot_pwd);
	}

	@Override
	public void setViews() {
		super.setTitle("找回密码");
		
		edit_sms = (EditText)findViewById(R.id.edit_sms);
		edit_pic = (EditText)findViewById(R.id.edit_pic);
		edit_pass = (EditText)findViewById(R.id.edit_pass);
		edit_pass2 = (EditText)findViewById(R.id.edit_pass2);
		
		val_pic = (ValidationCode)findViewById(R.id.val_pic);
		
		but_sms = (TimeButton)findViewById(R.id.but_sms);
		but_ok = (Button)findViewById(R.id.but_ok);
		
		edit_phone = (EditText)findViewById(R.id.edit_phone);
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
	 * Checks run in a fixed order, and the first failure shows its message, focuses the offending
	 * field and returns, so the request is sent only when every check passes.
	 */
	private void onSubmit(){
		String sPhone = edit_phone.getText().toString();
		if(!ValidateUtil.isMobileNO(sPhone)){
			Mess.show("请输入正确的手机号码！");
			edit_phone.requestFocus();
			return;
		}
		String sEditPic = edit_pic.getText().toString();
		if(sEditPic.length() <=0){
			Mess.show("图片验证码不得为空！");
			edit_pic.requestFocus();
			return;
		}
		String sCodeStr = val_pic.getCodeString();
		// Both sides are lowercased before comparing, so a captcha shown as "aB3d" accepts "AB3D"
		// or "ab3d"; the expected code is read from val_pic at submit time.
		if(!sCodeStr.toLowerCase().equals(sEditPic.toLowerCase())){
			Mess.show("图片验证码错误！");
			edit_pic.requestFocus();
			return;
		}
		String sEditSms = edit_sms.getText().toString();
		if(sEditSms.length() <=0){
			Mess.show("短信验证码不得为空！");
			edit_sms.requestFocus();
			return;
		}
		String sPwd  = edit_pass.getText().toString();
		if(sPwd.length() <=0){
			Mess.show("新密码不得为空！");
			edit_pass.requestFocus();
			return;
		}
		// Counts characters: length 5 or 21 is rejected, while 6 through 20 are accepted.
		if(sPwd.length() <6 || sPwd.length() >20){
			Mess.show("密码长度必须在6-20位！");
			edit_pass.requestFocus();
			return;
		}
		
		String sPwd2  = edit_pass2.getText().toString();
		// Exact, case-sensitive match: "Abc123" and "abc123" count as different.
		if(!sPwd2.equals(sPwd)){
			Mess.show("两次密码不一致！");
			edit_pass2.requestFocus();
			return;
		}
		
		
		try {
			JSONObject json = new JSONObject();
			// The password goes under the "enPassword" key exactly as typed; nothing in this
			// method transforms it.
			json.put("mobile", sPhone);
			json.put("enPassword", sPwd);
			json.put("code", sEditSms);
			ApiParams params = new ApiParams(FogotPwdActivity.this, ApiMethods.ForgotPWd, json,false,true);
			new ApiUtil(params, new ApiResult() {
				@Override
				public void onSuccess(String sMsg, String sData) { 
					Mess.show("找回密码成功！");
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
	/**
	 * Validates only the phone and captcha, the same way onSubmit does; the SMS code and passwords
	 * are not needed to request a code.
	 */
	private void onSendSms(){
		String sPhone = edit_phone.getText().toString();
		if(!ValidateUtil.isMobileNO(sPhone)){
			Mess.show("请输入正确的手机号码！");
			edit_phone.requestFocus();
			return;
		}
		String sEditPic = edit_pic.getText().toString();
		if(sEditPic.length() <=0){
			Mess.show("图片验证码不得为空！");
			edit_pic.requestFocus();
			return;
		}
		String sCodeStr = val_pic.getCodeString();
		if(!sCodeStr.toLowerCase().equals(sEditPic.toLowerCase())){
			Mess.show("图片验证码错误！");
			edit_pic.requestFocus();
			return;
		}
		// The countdown starts before the request is made, so it runs whatever the server later
		// answers.
		but_sms.start();
		try {
			JSONObject json = new JSONObject();
			json.put("mobile", sPhone);
			json.put("smsType", "1");
			ApiParams params = new ApiParams(FogotPwdActivity.this, ApiMethods.SendSms, json,false);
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

	/**
	 * Both hooks are empty: the screen needs no preloaded data and reads nothing from its
	 * launching intent.
	 */
	@Override
	public void initData() {
	}

	@Override
	public void onIntentData(JSONObject data) {
	}

}
