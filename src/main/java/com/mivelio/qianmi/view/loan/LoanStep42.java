/*
 * Runs one step of the loan flow, where the user enters the phone's service password and then
 * answers whatever verification the server asks for next. onSubmit first fetches the user's phone
 * and userid (LoanMobileLoginTianji) and keeps them in mUserJsonData. It then posts them with the
 * password to LoanMobileProcess and passes the parsed reply to methodByKey. methodByKey closes any
 * open dialog and acts on the reply's "key": it opens one of three code dialogs (SMS, picture, or
 * picture plus SMS), restarts onSubmit, clears the password, calls submitOver, or moves the
 * LoanActivity on. Each dialog's confirm button posts the entered codes and feeds the reply back
 * into methodByKey, so the exchange loops until a key arrives that opens no dialog. The hosting
 * activity must be a LoanActivity, since several callbacks cast getActivity() to it.
 */
package com.mivelio.qianmi.view.loan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivelio.qianmi.Configs;
import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.diy.dialog.MessDialog;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.model.ui.tool.ViewUtils;
import com.mivelio.qianmi.view.base.BaseSwitchFragment;

import org.json.JSONObject;

public class LoanStep42 extends BaseSwitchFragment {
    /**
     * sms_code belongs to the SMS-only dialog and sms_code2 to the picture-plus-SMS dialog. Both
     * stay null until their dialog is first built, which is why the calls that clear them are
     * wrapped in try blocks.
     */
    private EditText edit_service_pwd,sms_code,sms_code2;
    private TextView text_phone;
    private View but_man,but_forgot;
    /**
     * Holds the parsed reply of the LoanMobileLoginTianji call made in onSubmit. Every dialog
     * handler reads "phone" and "userid" from here, so the dialogs depend on onSubmit having
     * succeeded at least once before they open.
     */
    private JSONObject mUserJsonData;
    /**
     * Each dialog is created the first time it is needed and then reused. Later calls only replace
     * its confirm listener and refresh its image, code field and message.
     */
    private MessDialog mServiceCodeDialog,mServicePicCodeDialog,mServicePicAndSmsCodeDialog;
    /**
     * imgcode is the picture of the picture-only dialog; imgcode2 is the picture of the combined
     * dialog.
     */
    ImageView imgcode,imgcode2;
    EditText sms_PicCode, sms_PicCode2;
    /**
     * The inflated dialog contents are kept in fields so that the picture dialog's reply handler
     * can find its change_code button again after a wrong code.
     */
    private View wrapperCodeView, wrapperPicCodeView,wrapperPicAndSmsCodeView;

    @Override
    public void setViews() {
        // getView() must already return the layout inflated in initView, otherwise these lookups
        // fail with a null view.
        edit_service_pwd =(EditText)getView().findViewById(R.id.edit_service_pwd);
        text_phone =(TextView)getView().findViewById(R.id.text_phone);
        but_man =getView().findViewById(R.id.but_man);
        but_forgot=getView().findViewById(R.id.but_forgot);
    }

    @Override
    public void setListens() {
        // The confirm button always restarts verification from the beginning, logging in again
        // before the password is sent.
        getView().findViewById(R.id.but_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        but_forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forgot-password button only opens a web page whose address comes from
                // Configs; it sends no request from this class.
                IntentWebView(Configs.HtmlUrls.YysForgot);
            }
        });
        but_man.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //人工点击
                String sedit_service_pwd = edit_service_pwd.getText().toString();
                // The manual path still requires a non-empty service password, but it skips the
                // login and dialog exchange and posts only "mobilePwd".
                if (sedit_service_pwd.length() <= 0) {
                    Mess.show("手机服务密码不得为空！");
                    edit_service_pwd.requestFocus();
                } else {
                    JSONObject mjson = new JSONObject();
                    try {
                        mjson.put("mobilePwd",sedit_service_pwd);
                    } catch (Exception e) {
                    }
                    ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanYYSreturnMan, mjson, true, true);
                    new ApiUtil(params, new ApiResult() {
                        @Override
                        public void onSuccess(String sMsg, String sData) {
                            // On success the reply's data string, not its message, is shown, and
                            // the activity jumps straight to step 6, bypassing every verification
                            // dialog.
                            Mess.show(sData);
                            LoanActivity mLoanActivity = (LoanActivity) getActivity();
                            mLoanActivity.changeStep(6);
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
        });
    }

    /**
     * Called only from methodByKey when the key is "success". It posts LoanYYSOver with no body
     * and hands the parsed reply to LoanActivity.onGotoUrl. A reply that is not a JSON object is
     * dropped without any message.
     */
    private void submitOver(){
        ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanYYSOver,null,true,true);
        new ApiUtil(params, new ApiResult() {
            @Override
            public void onSuccess(String sMsg, String sData) {
                try{
                    LoanActivity mLoanActivity=(LoanActivity) getActivity();
                    mLoanActivity.onGotoUrl(new JSONObject(sData));
                }catch (Exception e){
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
     * Opens the SMS-code dialog. The password is read once here and captured as a final local, so
     * the confirm listener sends the password as it stood when the dialog opened, even if the
     * field is edited afterwards.
     */
    private void showSendSMS(final JSONObject mjson) {
        final String sedit_service_pwd = edit_service_pwd.getText().toString();
        if (sedit_service_pwd.length() <= 0) {
            Mess.show("手机服务密码不得为空！");
            edit_service_pwd.requestFocus();
        } else {
            // On first use the dialog is built and Cancel is wired to dismiss it. On later calls
            // the else branch dismisses it before it is shown again with new content.
            if(mServiceCodeDialog == null){
                wrapperCodeView = LayoutInflater.from(getActivity()).inflate(R.layout.flate_service_smscode, null);
                sms_code = (EditText) wrapperCodeView.findViewById(R.id.sms_code);
                mServiceCodeDialog = new MessDialog(getActivity());
                mServiceCodeDialog.setClickDissMiss(false);
                mServiceCodeDialog.setTitle("验证手机短信");
                mServiceCodeDialog.setWrapperView(wrapperCodeView);
                mServiceCodeDialog.setLeftText("取消");
                mServiceCodeDialog.setRightText("确定");
                mServiceCodeDialog.setOnLeftListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mServiceCodeDialog.dismiss();
                    }
                });
            }else{
                mServiceCodeDialog.dismiss();
            }

            // The confirm listener is replaced on every call because it captures this call's mjson
            // and password. Keeping the first listener would resend the "method" and password from
            // the earlier reply.
            mServiceCodeDialog.setOnRightListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sCode = sms_code.getText().toString();
                    if (sCode.length() <= 0) {
                        Mess.show("短信验证码不得为空！");
                        sms_code.requestFocus();
                    } else {
                        JSONObject mjson2 = new JSONObject();
                        try {
                            // If mUserJsonData lacks a field, getString throws and the remaining
                            // puts are skipped, but the request is still sent. For example, a
                            // missing "phone" sends an empty body, because "cellphone" is the
                            // first key put.
                            mjson2.put("cellphone", mUserJsonData.getString("phone"));
                            mjson2.put("userid", mUserJsonData.getString("userid"));
                            mjson2.put("password", sedit_service_pwd);
                            mjson2.put("messageCode", sCode);
                            // "method" is copied unchanged from the server reply that opened this
                            // dialog.
                            mjson2.put("method", mjson.getString("method"));
                        } catch (Exception e) {
                        }
                        ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanYYSsubmitSmsCode, mjson2, true, true);
                        new ApiUtil(params, new ApiResult() {
                            @Override
                            public void onSuccess(String sMsg, String sData) {
                                try {
                                    // The reply goes to methodByKey, which closes this dialog and
                                    // opens whatever the next key asks for. A reply that is not a
                                    // JSON object shows "错误的返回！" instead.
                                    methodByKey(new JSONObject(sData));
                                } catch (Exception e) {
                                    Mess.show("错误的返回！");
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
                }
            });
            //根据情况显示
            try {
                // Clears the previous code so an old code is not resubmitted when the dialog
                // reopens. The try covers sms_code being absent from the inflated layout.
                sms_code.setText("");
            } catch (Exception e) {
            }
            try {
                // A non-empty "detail_hint" in the reply becomes the dialog's message. A missing
                // or empty hint clears the message with setMsg(null), so a hint from an earlier
                // round does not linger.
                if (mjson.has("detail_hint") && mjson.getString("detail_hint").length() > 0) {
                    mServiceCodeDialog.setMsg(mjson.getString("detail_hint"));
                } else {
                    mServiceCodeDialog.setMsg(null);
                }
            } catch (Exception e) {
            }

            mServiceCodeDialog.show();
        }
    }

    /**
     * Opens the picture-code dialog. The picture arrives in the reply's "value" field as base64
     * text and is decoded with ViewUtils.base64ToBitmap.
     */
    private void showSendPicCode(final JSONObject mjson) {
        final String sedit_service_pwd = edit_service_pwd.getText().toString();
        if (sedit_service_pwd.length() <= 0) {
            Mess.show("手机服务密码不得为空！");
            edit_service_pwd.requestFocus();
        } else {
            if(mServicePicCodeDialog == null){
                wrapperPicCodeView = LayoutInflater.from(getActivity()).inflate(R.layout.flate_service_piccode, null);
                sms_PicCode = (EditText) wrapperPicCodeView.findViewById(R.id.pic_code);
                imgcode = (ImageView) wrapperPicCodeView.findViewById(R.id.imgcode);
                // change_code asks the server for a fresh picture using only cellphone and userid.
                // The reply's data string itself is the base64 image, not a JSON field.
                View change_code = wrapperPicCodeView.findViewById(R.id.change_code);
                change_code.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject mjson2 = new JSONObject();
                        try {
                            mjson2.put("cellphone", mUserJsonData.getString("phone"));
                            mjson2.put("userid", mUserJsonData.getString("userid"));
                        } catch (Exception e) {
                        }
                        ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanYYSrefreshPicCode, mjson2, true, true);
                        new ApiUtil(params, new ApiResult() {
                            @Override
                            public void onSuccess(String sMsg, String sData) {
                                try {
                                    imgcode.setImageBitmap(ViewUtils.base64ToBitmap(sData));
                                } catch (Exception e) {
                                    Mess.show("错误的返回！");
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
                });

                mServicePicCodeDialog = new MessDialog(getActivity());
                mServicePicCodeDialog.setClickDissMiss(false);
                mServicePicCodeDialog.setTitle("图片验证码");
                mServicePicCodeDialog.setWrapperView(wrapperPicCodeView);
                mServicePicCodeDialog.setLeftText("取消");
                mServicePicCodeDialog.setRightText("确定");
                mServicePicCodeDialog.setOnLeftListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mServicePicCodeDialog.dismiss();
                    }
                });
            }else{
                mServicePicCodeDialog.dismiss();
            }

            mServicePicCodeDialog.setOnRightListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The outer try swallows any exception from reading the field or building the
                    // request, so a failure here leaves the dialog open with no message.
                    try {
                        String sPicCode = sms_PicCode.getText().toString();
                        if (sPicCode.length() <= 0) {
                            Mess.show("图片验证码不得为空！");
                            sms_PicCode.requestFocus();
                        } else {
                            JSONObject mjson2 = new JSONObject();
                            try {
                                mjson2.put("cellphone", mUserJsonData.getString("phone"));
                                mjson2.put("userid", mUserJsonData.getString("userid"));
                                mjson2.put("password", sedit_service_pwd);
                                mjson2.put("picCode", sPicCode);
                                mjson2.put("method", mjson.getString("method"));
                            } catch (Exception e) {
                            }
                            ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanYYSsubmitPicCode, mjson2, true, true);
                            new ApiUtil(params, new ApiResult() {
                                @Override
                                public void onSuccess(String sMsg, String sData) {
                                    try {
                                        JSONObject arrData=new JSONObject(sData);
                                        // A pic_code_error reply is handled inside this dialog
                                        // instead of going through methodByKey. The dialog stays
                                        // open, and clicking change_code programmatically fetches
                                        // a new picture through the listener set above. The
                                        // combined dialog instead restarts onSubmit.
                                        if (arrData.has("key") && arrData.getString("key").equals("pic_code_error")) {
                                            Mess.show("图片验证码错误，请重新输入！");
                                            View change_code = wrapperPicCodeView.findViewById(R.id.change_code);
                                            change_code.performClick();
                                        } else {
                                            // Any other key goes to methodByKey, which closes this
                                            // dialog before acting on the key.
                                            methodByKey(arrData);
                                        }
                                    } catch (Exception e) {
                                        Mess.show("错误的返回！");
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
                    } catch (Exception e) {
                    }
                }
            });
            //根据情况显示
            try {
                // The picture is replaced from this reply's "value" each time the dialog opens. If
                // "value" is missing, getString throws and the previous picture stays on screen.
                if (imgcode != null) {
                    imgcode.setImageBitmap(ViewUtils.base64ToBitmap(mjson.getString("value")));
                }
            } catch (Exception e) {
            }

            mServicePicCodeDialog.show();
        }
    }

    /**
     * Opens the dialog that needs both a picture code and an SMS code. The picture code is checked
     * first, so with both fields empty only the picture-code prompt appears.
     */
    private void showSendPicAndSMS(final JSONObject mjson) {
        final String sedit_service_pwd = edit_service_pwd.getText().toString();
        if (sedit_service_pwd.length() <= 0) {
            Mess.show("手机服务密码不得为空！");
            edit_service_pwd.requestFocus();
        } else {
            if(mServicePicAndSmsCodeDialog == null){
                wrapperPicAndSmsCodeView = LayoutInflater.from(getActivity()).inflate(R.layout.flate_service_pic_sms_code, null);
                sms_PicCode2 = (EditText) wrapperPicAndSmsCodeView.findViewById(R.id.pic_code);
                imgcode2 = (ImageView) wrapperPicAndSmsCodeView.findViewById(R.id.imgcode);
                sms_code2 = (EditText) wrapperPicAndSmsCodeView.findViewById(R.id.sms_code);
                View change_code = wrapperPicAndSmsCodeView.findViewById(R.id.change_code);
                change_code.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject mjson2 = new JSONObject();
                        try {
                            mjson2.put("cellphone", mUserJsonData.getString("phone"));
                            mjson2.put("userid", mUserJsonData.getString("userid"));
                        } catch (Exception e) {
                        }
                        ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanYYSrefreshPicCode, mjson2, true, true);
                        new ApiUtil(params, new ApiResult() {
                            @Override
                            public void onSuccess(String sMsg, String sData) {
                                try {
                                    imgcode2.setImageBitmap(ViewUtils.base64ToBitmap(sData));
                                } catch (Exception e) {
                                    Mess.show("错误的返回！");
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
                });

                mServicePicAndSmsCodeDialog = new MessDialog(getActivity());
                mServicePicAndSmsCodeDialog.setClickDissMiss(false);
                mServicePicAndSmsCodeDialog.setTitle("图片和短信验证码");
                mServicePicAndSmsCodeDialog.setWrapperView(wrapperPicAndSmsCodeView);
                mServicePicAndSmsCodeDialog.setLeftText("取消");
                mServicePicAndSmsCodeDialog.setRightText("确定");
                mServicePicAndSmsCodeDialog.setOnLeftListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mServicePicAndSmsCodeDialog.dismiss();
                    }
                });
            }else{
                mServicePicAndSmsCodeDialog.dismiss();
            }

            mServicePicAndSmsCodeDialog.setOnRightListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final String sPicCode = sms_PicCode2.getText().toString();
                        if (sPicCode.length() <= 0) {
                            Mess.show("图片验证码不得为空！");
                            sms_PicCode2.requestFocus();
                        } else {
                            final String sCode = sms_code2.getText().toString();
                            if (sCode.length() <= 0) {
                                Mess.show("短信验证码不得为空！");
                                sms_code2.requestFocus();
                            } else {
                                JSONObject mjson2 = new JSONObject();
                                try {
                                    mjson2.put("cellphone", mUserJsonData.getString("phone"));
                                    mjson2.put("userid", mUserJsonData.getString("userid"));
                                    mjson2.put("password", sedit_service_pwd);
                                    mjson2.put("picCode", sPicCode);
                                    mjson2.put("messageCode", sCode);
                                    mjson2.put("method", mjson.getString("method"));
                                } catch (Exception e) {
                                }
                                // Both codes are posted to LoanYYSsubmitSmsCode, the same method
                                // the SMS-only dialog uses, with "picCode" added.
                                ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanYYSsubmitSmsCode, mjson2, true, true);
                                new ApiUtil(params, new ApiResult() {
                                    @Override
                                    public void onSuccess(String sMsg, String sData) {
                                        try {
                                            JSONObject arrData=new JSONObject(sData);
                                            // Here a pic_code_error restarts the whole flow
                                            // through onSubmit. That closes every dialog and logs
                                            // in again, rather than refreshing the picture in
                                            // place as the picture-only dialog does.
                                            if (arrData.has("key") && arrData.getString("key").equals("pic_code_error")) {
                                                Mess.show("图片验证码错误，请重新输入！");
                                                onSubmit();
                                            }else {
                                                methodByKey(arrData);
                                            }
                                        } catch (Exception e) {
                                            Mess.show("错误的返回！");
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
                        }
                    } catch (Exception e) {
                    }
                }
            });
            //根据情况显示
            try {
                // imgcode2 is assigned when the dialog is first built above, so the picture is
                // refreshed from "value" on every call where decoding succeeds.
                if(imgcode2 != null){
                    imgcode2.setImageBitmap(ViewUtils.base64ToBitmap(mjson.getString("value")));
                }
            } catch (Exception e) {
            }
            try {
                // Only the SMS field is cleared before reopening; the picture-code field keeps its
                // previous text.
                sms_code2.setText("");
            } catch (Exception e) {
            }
            try {
                if (mjson.has("detail_hint") && mjson.getString("detail_hint").length() > 0) {
                    mServicePicAndSmsCodeDialog.setMsg(mjson.getString("detail_hint"));
                } else {
                    mServicePicAndSmsCodeDialog.setMsg(null);
                }
            } catch (Exception e) {
            }
            mServicePicAndSmsCodeDialog.show();
        }
    }

    /**
     * Dismisses every dialog that has been built. The null checks are needed because each dialog
     * exists only after its first show call.
     */
    private void hideAllDialog(){
        if(mServiceCodeDialog != null)mServiceCodeDialog.dismiss();
        if(mServicePicCodeDialog != null)mServicePicCodeDialog.dismiss();
        if(mServicePicAndSmsCodeDialog != null)mServicePicAndSmsCodeDialog.dismiss();
    }

    /**
     * Central dispatcher for server replies that carry a "key". All dialogs are hidden first, so
     * at most the dialog chosen below is open afterwards. For example,
     * {"key":"pic_code","value":"<base64>"} shows a prompt and opens the picture dialog with that
     * image.
     */
    private void methodByKey(JSONObject mjson){
        hideAllDialog();
        try {
            String sKey = mjson.getString("key");
            if (sKey.equals("message_code")) {
                //需要短信
                Mess.show("请输入短信验证码");
                showSendSMS(mjson);
            } else if (sKey.equals("submitMessageCode")) {
                //已发短信
                if (!mjson.has("detail_hint") || mjson.getString("detail_hint").length() <= 0) {
                    Mess.show("请输入新收到短信验证码！请耐心等待1-2分钟。");
                }
                showSendSMS(mjson);
            } else if (sKey.equals("pic_code")) {
                //需要图片验证码
                Mess.show("请输入图片验证码");
                showSendPicCode(mjson);
            } else if (sKey.equals("pic_code_error")) {
                Mess.show("图片验证码错误，请重新输入！");
                // The picture dialog reopens with this reply, so a new "value" in it replaces the
                // picture. Without one, the old picture stays.
                showSendPicCode(mjson);
            } else if (sKey.equals("message_code_error")) {
                Mess.show("短信验证码错误,请重新提交!");
                // A wrong SMS code does not reopen the SMS dialog; it restarts the login and
                // password submission through onSubmit.
                onSubmit();
            } else if (sKey.equals("password_error")) {
                Mess.show("服务密码错误！");
                // The password field is cleared and focused. No dialog is open at this point
                // because hideAllDialog already ran.
                edit_service_pwd.setText("");
                edit_service_pwd.requestFocus();
            } else if (sKey.equals("message_pic_code")) {
                //图片和短信验证码同时出现
                Mess.show("请输入图片以及短信验证码！");
                showSendPicAndSMS(mjson);
            } else if (sKey.equals("success")) {
                Mess.show("验证成功,请等待!");
                // Only the "success" key leads to submitOver, which ends this step on the server
                // side.
                submitOver();
            }else if (sKey.equals("errorLogin")) {
                // errorLogin moves the activity to its next step without showing any message.
                LoanActivity mLoanActivity=(LoanActivity)getActivity();
                mLoanActivity.nextStep();
            } else{
                // Any other key shows the reply's "error" field. If "error" is missing, getString
                // throws and the catch below hides everything silently, as it also does when "key"
                // itself is missing.
                Mess.show(mjson.getString("error"));
            }
        } catch (Exception e) {
        }

    }

    /**
     * Starts verification with two chained requests: the login lookup, then LoanMobileProcess,
     * which is sent only after the lookup succeeds. It hides all dialogs first because dialog
     * callbacks and methodByKey call it mid-exchange.
     */
    private void onSubmit(){
        hideAllDialog();
        final String sedit_service_pwd = edit_service_pwd.getText().toString();
        if (sedit_service_pwd.length() <= 0) {
            Mess.show("手机服务密码不得为空！");
            edit_service_pwd.requestFocus();
        } else {
            ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanMobileLoginTianji, null, true, true);
            new ApiUtil(params, new ApiResult() {
                @Override
                public void onSuccess(String sMsg, String sData) {
                    try {
                        // mUserJsonData is replaced on every submit and assigned before the second
                        // request, so dialogs opened from its reply read the freshest phone and
                        // userid.
                        mUserJsonData = new JSONObject(sData);
                        JSONObject mjson = new JSONObject();
                        // If the lookup reply lacks "phone" or "userid", the catch shows "错误的返回！"
                        // and the LoanMobileProcess request is never sent.
                        mjson.put("cellphone", mUserJsonData.getString("phone"));
                        mjson.put("userid", mUserJsonData.getString("userid"));
                        mjson.put("password", sedit_service_pwd);
                        ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanMobileProcess, mjson, true, true);
                        new ApiUtil(params, new ApiResult() {
                            @Override
                            public void onSuccess(String sMsg, String sData) {
                                try {
                                    // Unlike the dialog handlers, a reply here that is not a JSON
                                    // object is ignored without any message.
                                    methodByKey(new JSONObject(sData));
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
                    } catch (Exception e) {
                        Mess.show("错误的返回！");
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
    }

    @Override
    public void initData() {
        // The request is made only while getUserVisibleHint() is true. When initData runs with the
        // fragment not visible, the phone label and manual button are left unchanged.
        if (getUserVisibleHint()) {
            ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanMobileLoginTianji, null, true, true);
            new ApiUtil(params, new ApiResult() {
                @Override
                public void onSuccess(String sMsg, String sData) {
                    try {
                        JSONObject mjson = new JSONObject(sData);
                        text_phone.setText(mjson.getString("phone"));
                        // "times" arrives as a string and is parsed as an int. The manual button
                        // shows only when it is greater than 2, so "3" shows it and "2" hides it.
                        // A non-numeric value throws after the phone is already set, leaving the
                        // button's visibility as it was.
                        int nTimes = Integer.parseInt(mjson.getString("times"));
                        but_man.setVisibility(nTimes>2?View.VISIBLE:View.GONE);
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
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false: the container only supplies layout parameters, and the view is
        // returned for the fragment to attach.
        return inflater.inflate(R.layout.fragment_loan_42, container, false);
    }

}
