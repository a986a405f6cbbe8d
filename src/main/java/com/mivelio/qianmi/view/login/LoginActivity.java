/*
 * Login screen that validates a phone number and password, posts them to the login API and, on
 * success, stores the returned user, remembers the credentials in SPManage, reports the sign-in to
 * Umeng analytics and opens MainActivity. An eye icon toggles password masking, two links open the
 * forgot-password and registration screens, and Enter moves focus or submits. A hidden debug
 * switch counts long presses on longPressView, and the third press opens a list of Configs.SiteUrl
 * values that replaces the web URL. initData prefills the last valid phone number.
 */
package com.mivelio.qianmi.view.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.mivelio.qianmi.Configs;
import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.tool.Logs;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.model.utils.SPManage;
import com.mivelio.qianmi.model.utils.ValidateUtil;
import com.mivelio.qianmi.view.base.BaseActivity;
import com.mivelio.qianmi.view.base.BaseApp;
import com.mivelio.qianmi.view.main.MainActivity;
import com.mivelio.qianmi.view.reg.RegActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private Button but_ok;
	private EditText edit_phone,edit_pass;
	private View but_forgot,but_reg;
	
	private ImageView mSwitchButton;
	@Override
	public void setLayoutID() {
		super.setContentView(R.layout.activity_login);
	}
	@Override
	public void setViews() {
		super.setTitle("登录");
		
		// longPressView is declared further down with its press counter; it must be found here
		// before setListens attaches the long-press handler.
		longPressView = findViewById(R.id.longPressView);
		
		but_ok = (Button)findViewById(R.id.but_ok);
		edit_phone = (EditText)findViewById(R.id.edit_phone);
		edit_pass = (EditText)findViewById(R.id.edit_pass);
		

		mSwitchButton = (ImageView)findViewById(R.id.mSwitchButton);
		
		but_forgot = findViewById(R.id.but_forgot);
		but_reg = findViewById(R.id.but_reg);
	}
	
	private View longPressView;
	/**
	 * Long-press counter for the debug switch: presses one and two raise it to 1 and 2, and the
	 * third, seeing 2, opens the dialog and resets it to 0.
	 */
	private int nLongTimes = 0;
	
	@Override
	public void setListens() {
		longPressView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(nLongTimes == 2){
					final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					builder.setTitle("（仅供调试）当前:"+Configs.getWebUrl());
					Configs.SiteUrl[] arrSites = Configs.SiteUrl.values();
					
					// Each enum constant is shown by its toString(), and that same string is what
					// Configs.setWebUrl receives when the item is tapped.
					final String[] arr = new String[arrSites.length];
					for(int i=0; i<arrSites.length; i++){
						arr[i] = arrSites[i].toString();
					}
					builder.setItems(arr, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { 
							Configs.setWebUrl(arr[which]);
							Mess.show("已改变为"+arr[which]);
						}
					} );
					builder.show();
					nLongTimes = 0;
				}else{
					nLongTimes ++;
					// After the first press this reads 3 - 1 = 2 more presses, and after the
					// second it reads 1.
					Mess.show("再长按"+(3 - nLongTimes)+"次进入调试模式!");
				}
				// Returning false reports the long click as not consumed.
				return false;
			}
		});
		
		
		but_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				onSubmit();
			}
		});
		
		mSwitchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchButton();
			}
		});
		
		but_forgot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentActivity(FogotPwdActivity.class); 
			}
		});
		
		but_reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentActivity(RegActivity.class); 
			}
		});
		
	}
	/**
	 * 显示或者隐藏密码
	 * */
	private void switchButton(){ 
		// Compares against the shared PasswordTransformationMethod instance, the same one the else
		// branch sets, so each tap flips between masked and plain text and swaps the icon to
		// match.
		if(edit_pass.getTransformationMethod() == PasswordTransformationMethod.getInstance()){
			mSwitchButton.setImageDrawable(getResources().getDrawable(R.drawable.login_pwd_show));
			edit_pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}else {
			mSwitchButton.setImageDrawable(getResources().getDrawable(R.drawable.login_pwd_hide));
			edit_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		
		CharSequence text = edit_pass.getText();
		edit_pass.postInvalidate();
		// after a switch password visibility,
		// should always move the cursor to the end of password field, or else
		// the cursor will be moved to the front
		// of text, which is not good experience.
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
		
	}
	
	private void onSubmit(){
		
		String sPhone = edit_phone.getText().toString();
		if(!ValidateUtil.isMobileNO(sPhone)){
			Mess.show("请输入正确的手机号码！");
			edit_phone.requestFocus();
			return;
		}
		String sPwd  = edit_pass.getText().toString();
		if(sPwd.length() <=0){
			Mess.show("密码不得为空！");
			edit_pass.requestFocus();
			return;
		} 
		JSONObject json = new JSONObject();
		try {
			json.put("username", sPhone);
			json.put("enPassword", sPwd);
		} catch (Exception e) {
			Mess.show("请输入正确的格式");
			return;
		}
		
		ApiParams params = new ApiParams(LoginActivity.this, ApiMethods.loginsubmit, json,false,true);
		new ApiUtil(params, new ApiResult() {
			@Override
			public void onSuccess(String sMsg, String sData) { 
				try{
					JSONObject arrUser = new JSONObject(sData);
					// Only type "0" shows the server message and aborts the login; "1" shows it
					// and continues, while "-1", other values or a missing type continue silently.
					// Errors reading type or msg are swallowed and the login still proceeds.
					if(arrUser.has("type")){
						try{
							String sType = arrUser.getString("type");
							String sMsgs = arrUser.getString("msg");
							if(sType.equals("-1")){
							}else if(sType.equals("0")){
								Mess.show(sMsgs);
								return;
							}else if(sType.equals("1")){
								Mess.show(sMsgs);
							}
						}catch(Exception e){
						}
					}
					// The user must be stored before MobclickAgent reads getUserID below.
					BaseApp.getApp().getUser().setUserData(arrUser);
					
					SPManage mSPManage = new SPManage(LoginActivity.this);
					// This phone value is what initData later reads back to prefill the form.
					mSPManage.setLastUserPhone(sPhone);
					mSPManage.setLastUserPwd(sPwd);
					/**
					 * 账号统计
					 * 登录时
					 * */
					MobclickAgent.onProfileSignIn(BaseApp.getApp().getUser().getUserID()+"");// 开发者传自己维护的账号ID
					IntentActivity(MainActivity.class);
					// Finishing removes the login screen, so Back from MainActivity does not
					// return here.
					finish();
					
				}catch (JSONException e) { 
					Mess.show("服务器返回格式错误！");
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
		// Restarts the debug long-press count whenever initData runs.
		nLongTimes = 0;
		SPManage sp = new SPManage(this);
		try{
			String sPhone = sp.getLastUserPhone();
			
			// The remembered phone is shown only if it passes the same check as onSubmit; focus
			// then goes straight to the password field. Any exception is logged and the form stays
			// empty.
			if(ValidateUtil.isMobileNO(sPhone)){
				setText(R.id.edit_phone, sPhone);
				setFocus(R.id.edit_pass);
			}
		}catch(Exception e){
			Logs.e(e);
		}
		
	}
	@Override
	public void onIntentData(JSONObject data) {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Enter moves focus from phone to password, and from the password it fires the OK button,
		// the same path as tapping it. The key is consumed even when neither field has focus.
		if(keyCode == KeyEvent.KEYCODE_ENTER){
			if(edit_phone.isFocused()){
				edit_pass.requestFocus();
			}else if(edit_pass.isFocused()){
				but_ok.performClick();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
