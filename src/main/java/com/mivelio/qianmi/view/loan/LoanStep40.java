/*
 * Runs a credit authorization step through the CreditApp SDK. onCreate initialises the SDK
 * instance, and every activity result is forwarded to CreditApp. The OK button first fetches
 * "appid", "params" and "sign" from the server, then hands them to CreditAuthHelper.creditAuth
 * with a listener. On completion, each bundle entry is copied into JSON and posted to a callback
 * endpoint, whose success advances LoanActivity to its next step.
 */
package com.mivelio.qianmi.view.loan;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.moblie.zmxy.antgroup.creditsdk.app.CreditApp;
import com.android.moblie.zmxy.antgroup.creditsdk.app.ICreditListener;
import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.tool.Logs;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.view.base.BaseSwitchFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LoanStep40 extends BaseSwitchFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK instance is created before any authorization can start from this fragment.
        CreditApp.getOrCreateInstance(getActivity());
    }

    @Override
    public void setViews() {
    }

    @Override
    public void setListens() {
        getView().findViewById(R.id.but_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCreditRequest();
            }
        });
    }

    @Override
    public void initData() {
        // initData performs no work, even when the page is visible.
        if (getUserVisibleHint()){
        }
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_loan_40, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, is passed on to CreditApp after the base
        // handling.
        CreditApp.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 请求芝麻信用认证
     */
    public void doCreditRequest() {
        // First request: the server returns the signing data needed to start authorization.
        ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanZhimaSdkSecret,
                null, true, true);
        new ApiUtil(params, new ApiResult() {
            @Override
            public void onSuccess(String sMsg, String sData) {
                try {
                    JSONObject mjson = new JSONObject(sData);
                    // No extra parameters are passed to the authorization.
                    Map<String, String> extParams = new HashMap<>();
                    CreditAuthHelper.creditAuth(getActivity(), mjson.getString("appid"), mjson.getString("params"),
                            mjson.getString("sign"), extParams, new ICreditListener() {
                                @Override
                                public void onComplete(Bundle bundle) {
                                    // A null bundle ends the flow silently: nothing is shown and
                                    // the step does not advance.
                                    if (bundle != null) {
                                        Set<String> keys = bundle.keySet();
                                        // Each key's value is read as a String. Bundle.getString
                                        // yields null for non-String values, and org.json's put
                                        // with null leaves that key out of the JSON.
                                        JSONObject mjson = new JSONObject();
                                        for (String key : keys) {
                                            Logs.e("ss", key + " = " + bundle.getString(key));
                                            try{
                                                mjson.put(key, bundle.getString(key));
                                            }catch (Exception e){}
                                        }
                                        // Second request: the copied authorization result goes to
                                        // the callback endpoint, and only its success moves the
                                        // flow on.
                                        ApiParams params = new ApiParams(getActivity(),
                                                ApiMethods.LoanZhimaCallBack, mjson, true, true);
                                        new ApiUtil(params, new ApiResult() {
                                            @Override
                                            public void onSuccess(String sMsg, String sData) {
                                                LoanActivity mLoanActivity = (LoanActivity) getActivity();
                                                mLoanActivity.nextStep();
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

                                @Override
                                public void onError(Bundle bundle) {
                                    // SDK errors and user cancellation show different messages,
                                    // and in both cases the step stays put.
                                    Mess.show("授权错误");
                                    Logs.e("ss", "DemoPresenterImpl.doCreditAuthRequest.onError.");
                                }

                                @Override
                                public void onCancel() {
                                    Mess.show("授权失败");
                                    Logs.e("ss", "DemoPresenterImpl.doCreditAuthRequest.onCancel.");
                                }
                            });
                }catch (Exception e){
                    // Missing fields in the first response, or failures starting authorization,
                    // are only logged; the user sees no message.
                    Logs.e("ss", "DemoPresenterImpl.doCreditAuthRequest.exception=" + e.toString());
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
            public void onFinish() {}
        });
    }
}
