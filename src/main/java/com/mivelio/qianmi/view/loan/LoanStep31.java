/*
 * Handles the loan step that verifies an external account: the user enters an account, a password
 * and an image captcha. refreshXXCode requests a new captcha, stores the task_id from the response
 * and shows the base64 image. onSubmit sends the three typed fields with the current task_id and a
 * mode flag, so the captcha shown and the task id sent come from the same refresh. Success
 * advances LoanActivity to its next step; failures only show the server message.
 */
package com.mivelio.qianmi.view.loan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.mivelio.qianmi.Configs;
import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.model.ui.tool.ViewUtils;
import com.mivelio.qianmi.view.base.BaseSwitchFragment;

import org.json.JSONObject;

public class LoanStep31 extends BaseSwitchFragment {

    private ImageView XXimgcode;
    private EditText edit_user;
    private EditText edit_pwd;
    private EditText edit_code;
    private Button change_code;
    private View howreg;
    private View howget;
    private View howpwd;

    /**
     * Task id from the latest captcha response; it stays null until a refresh succeeds.
     */
    private String sTaskID;

    /**
     * Values sent as "ifManual": 1 from the OK button, 2 from the manual button.
     */
    private final int nNextStep = 1;
    private final int nNextManual = 2;

    @Override
    public void setViews() {
        howreg = getView().findViewById(R.id.howreg);
        howget = getView().findViewById(R.id.howget);
        howpwd = getView().findViewById(R.id.howpwd);
        edit_user = (EditText) getView().findViewById(R.id.edit_user);
        edit_pwd = (EditText) getView().findViewById(R.id.edit_pwd);
        edit_code = (EditText) getView().findViewById(R.id.edit_code);
        XXimgcode = (ImageView) getView().findViewById(R.id.XXimgcode);
        change_code = (Button) getView().findViewById(R.id.change_code);
    }

    @Override
    public void setListens() {
        // Tapping either the refresh button or the captcha image fetches a new captcha and task
        // id.
        change_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshXXCode();
            }
        });
        XXimgcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshXXCode();
            }
        });
        // Each help link opens a page from Configs.HtmlUrls through the base class's
        // IntentWebView.
        howreg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentWebView(Configs.HtmlUrls.XxReg);
            }
        });
        howget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentWebView(Configs.HtmlUrls.XxGet);
            }
        });
        howpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentWebView(Configs.HtmlUrls.XxForgot);
            }
        });
        getView().findViewById(R.id.but_man).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(nNextManual);
            }
        });
        getView().findViewById(R.id.but_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(nNextStep);
            }
        });
    }

    @Override
    public void initData() {
        // A captcha is fetched on its own only when this page is visible, the activity's bStudent
        // flag is set, and the pager sits on item 4.
        if (getUserVisibleHint()){
            LoanActivity mLoanActivity = (LoanActivity) getActivity();
            if (mLoanActivity.bStudent && mLoanActivity.loanvp.getCurrentItem()==4) {
                refreshXXCode();
            }
        }
    }

    /**
     * Fields are checked in order account, password, captcha. The first empty one gets a message
     * and focus, and nothing is sent.
     */
    private void onSubmit(int NStep) {
        String sUser = edit_user.getText().toString();
        String sPwd = edit_pwd.getText().toString();
        String sCode = edit_code.getText().toString();
        if (sUser.length()<=0){
            Mess.show("学信网帐号不得为空！");
            edit_user.requestFocus();
        }else if (sPwd.length()<=0){
            Mess.show("学信网密码不得为空！");
            edit_pwd.requestFocus();
        }else if (sCode.length()<=0){
            Mess.show("验证码不得为空！");
            edit_code.requestFocus();
        }else{
            JSONObject json = new JSONObject();
            try{
                json.put("xuexin_user", sUser);
                json.put("xuexin_pwd", sPwd);
                json.put("auth_code", sCode);
                // If no refresh has succeeded, sTaskID is null; org.json's put with a null value
                // leaves the key out.
                json.put("task_id", sTaskID);
                json.put("ifManual", NStep);
            }catch (Exception e){}
            ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanXXSubmit,
                    json, true, true);
            new ApiUtil(params, new ApiResult() {
                @Override
                public void onSuccess(String sMsg, String sData) {
                    try {
                        LoanActivity mLoanActivity = (LoanActivity) getActivity();
                        // Advancing is wrapped so a detached fragment (a null activity) does not
                        // crash the callback.
                        mLoanActivity.nextStep();
                    }catch (Exception e){}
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
                public void onFinish() {}
            });
        }
    }

    /**
     * The response data must be JSON with "task_id" and a base64 "auth_img". If parsing fails, the
     * previous image and task id stay in place.
     */
    private void refreshXXCode(){
        ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanXXImageCode,
                null, false, true);
        new ApiUtil(params, new ApiResult() {
            @Override
            public void onSuccess(String sMsg, String sData) {
                try {
                    JSONObject arrData = new JSONObject(sData);
                    sTaskID = arrData.getString("task_id");
                    XXimgcode.setImageBitmap(ViewUtils.base64ToBitmap(arrData.getString("auth_img")));
                }catch (Exception e){}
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
            public void onFinish() {}
        });
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_loan_31, container, false);
    }
}
