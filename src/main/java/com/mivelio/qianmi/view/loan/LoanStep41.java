/*
 * Collects the phone number, a contact type and two emergency contacts for a loan application,
 * checks them, sends them for validation and then polls the server until the data sync settles.
 * Each selector loads its options on click through getSelect, keyed by a config name. onSubmit
 * checks fields in screen order and posts them. On success, or when initData runs on a visible
 * page, startMainPost queues the shared update runnable on handler, and getSyncStatus re-posts it
 * every three seconds until a handled code, a failure or onDestroy ends the chain. The sync result
 * decides whether LoanActivity moves to the next step, jumps to step 7 or stays here.
 */
package com.mivelio.qianmi.view.loan;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.diy.dialog.MaterialProgressDialog;
import com.mivelio.qianmi.model.ui.diy.dialog.MessDialog;
import com.mivelio.qianmi.model.ui.diy.spinner.SelectView;
import com.mivelio.qianmi.model.ui.tool.Logs;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.view.base.BaseApp;
import com.mivelio.qianmi.view.base.BaseSwitchFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoanStep41 extends BaseSwitchFragment {
    /**
     * Selectors whose options are fetched on click; their selected values are the option codes
     * sent on submit.
     */
    private SelectView type, relation1, relation2;
    /**
     * The two cornet fields are optional; every other field here must be non-empty before submit.
     */
    private EditText edit_phone, atten1Name, atten1Mobile, cornet1, atten2Name, atten2Mobile, cornet2;

    /**
     * Created on first use by showMsgDialog and reused afterwards, so its right-button listener is
     * attached once.
     */
    private MessDialog mResultMessDialog;

    @Override
    public void setViews() {
        type = (SelectView) getView().findViewById(R.id.type);
        relation1 = (SelectView) getView().findViewById(R.id.relation1);
        relation2 = (SelectView) getView().findViewById(R.id.relation2);
        edit_phone = (EditText) getView().findViewById(R.id.edit_phone);
        atten1Name = (EditText) getView().findViewById(R.id.atten1Name);
        atten1Mobile = (EditText) getView().findViewById(R.id.atten1Mobile);
        cornet1 = (EditText) getView().findViewById(R.id.cornet1);
        atten2Name = (EditText) getView().findViewById(R.id.atten2Name);
        atten2Mobile = (EditText) getView().findViewById(R.id.atten2Mobile);
        cornet2 = (EditText) getView().findViewById(R.id.cornet2);
        // Prefills the customer phone with the signed-in user's phone; the user can still edit it
        // before submitting.
        edit_phone.setText(BaseApp.getApp().getUser().getUserPhone());
    }

    /**
     * Fetches the relation config and fills the selector matching sType, then opens it; each click
     * fetches again, so options are not kept between clicks.
     */
    private void getSelect(final String sType) {
        ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanSelectRelationType, null, true, true);
        new ApiUtil(params, new ApiResult() {
            @Override
            public void onSuccess(String sMsg, String sData) {
                try {
                    // The reply is an array whose first object holds configValue, a string that is
                    // itself a JSON array, so the text is parsed twice.
                    JSONArray mJson = new JSONArray(new JSONArray(sData).getJSONObject(0).getString("configValue"));
                    for (int i = 0; i < mJson.length(); i++) {
                        JSONObject mjb = mJson.getJSONObject(i);
                        // An element containing sType replaces mJson with the array under that
                        // key; the option list below is built from whatever mJson holds once the
                        // loop ends, so with no match the outer config array itself is read.
                        if (mjb.has(sType)) {
                            mJson = mjb.getJSONArray(sType);
                        }
                    }
                    ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                    for (int i = 0; i < mJson.length(); i++) {
                        HashMap<String, Object> arr = new HashMap<>();
                        // Each option shows its type as text and carries its code as value, so the
                        // code is what getSelectedValue later returns for submit.
                        arr.put("text", mJson.getJSONObject(i).getString("type"));
                        arr.put("value", mJson.getJSONObject(i).getString("code"));
                        list.add(arr);
                    }
                    // A key other than these three fills and opens no selector.
                    if (sType.equals("apprelationType")) {
                        type.setSelectData(list);
                        type.show();
                    } else if (sType.equals("appcontacts")) {
                        relation1.setSelectData(list);
                        relation1.show();
                    } else if (sType.equals("appcontactsOther")) {
                        relation2.setSelectData(list);
                        relation2.show();
                    }
                } catch (Exception ex) {
                    // Any parse failure, such as an element lacking type or code, is only logged
                    // and the selector stays closed.
                    Logs.e("loan41Select", ex.toString());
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
    public void setListens() {
        type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSelect("apprelationType");
            }
        });
        relation1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSelect("appcontacts");
            }
        });
        relation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSelect("appcontactsOther");
            }
        });
        getView().findViewById(R.id.but_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
    }

    /**
     * handler and update are shared by initHandler, getSyncStatus and onDestroy, so each stopping
     * path can remove the queued poll.
     */
    private MaterialProgressDialog mMaterialProgressDialog;
    private Handler handler = null;
    private Runnable update = null;

    /**
     * Creates the handler and runnable lazily and drops any poll already queued, so the immediate
     * post in startMainPost does not run beside a delayed one left from an earlier chain.
     */
    private void initHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        if (update == null) {
            update = new Runnable() {
                @Override
                public void run() {
                    getSyncStatus();
                }
            };
        }
        handler.removeCallbacks(update);
    }

    // Polls the sync status every 3 seconds until the server returns a final code
    private void getSyncStatus() {
        // Built once and reused across polls; it cannot be cancelled, so it stays until a handled
        // code, a failed request or onDestroy dismisses it.
        if (mMaterialProgressDialog == null) {
            mMaterialProgressDialog = new MaterialProgressDialog(getActivity());
            mMaterialProgressDialog.setCancelable(false);
            mMaterialProgressDialog.setTitle("时间可能比较久哦,请耐心等待!");
        }
        mMaterialProgressDialog.show();

        ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanInfoSyncStatus, null, true, false);
        new ApiUtil(params, new ApiResult() {
            @Override
            public void onSuccess(String sMsg, String sData) {
                try {
                    final JSONObject mjson = new JSONObject(sData);
                    // The code may arrive as a number or a string; toString then parseInt reads
                    // both, and a non-numeric value throws into the empty catch and is polled
                    // again.
                    int nCode = Integer.parseInt(mjson.get("code").toString());
                    // Codes 1, 2, 4 and 5 end polling; any other code, such as 3, falls out of the
                    // switch and the poll repeats. Code 1 only closes the dialog and leaves the
                    // user on this step.
                    switch (nCode) {
                        case 1:
                            handler.removeCallbacks(update);
                            mMaterialProgressDialog.dismiss();
                            return;
                        case 2:
                            handler.removeCallbacks(update);
                            mMaterialProgressDialog.dismiss();
                            ((LoanActivity) getActivity()).changeStep(7);
                            return;
                        case 4:
                            handler.removeCallbacks(update);
                            mMaterialProgressDialog.dismiss();
                            // Shows the server's message and leaves the user on this step.
                            Mess.show(mjson.optString("message"));
                            return;
                        case 5:
                            handler.removeCallbacks(update);
                            mMaterialProgressDialog.dismiss();
                            LoanActivity mLoanActivity = (LoanActivity) getActivity();
                            mLoanActivity.nextStep();
                            return;
                    }
                } catch (Exception ex) {

                }
                // Reached for every code outside the switch and whenever parsing throws, so a
                // malformed reply is retried like a pending one rather than ending the wait. A
                // page that has left its screen polls no more.
                if (isAdded()) {
                    handler.postDelayed(update, 3000);
                }
            }

            @Override
            public void onFail(String sMsg, String sData) {
                // A failed or erroring request stops polling because nothing re-posts update; only
                // a new submit or initData starts it again.
                Mess.show(sMsg);
                mMaterialProgressDialog.dismiss();
            }

            @Override
            public void onError(String sError) {
                Mess.show(sError);
                mMaterialProgressDialog.dismiss();
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Checks fields top to bottom and stops at the first empty one, focusing it or, for a
     * selector, clicking it so its options load and open.
     */
    private void onSubmit() {
        final String sedit_phone = edit_phone.getText().toString();
        if (sedit_phone.length() <= 0) {
            Mess.show("手机号码不得为空！");
            edit_phone.requestFocus();
            return;
        }

        if (type.getSelectedValue() == null || type.getSelectedValue().toString().length() <= 0) {
            Mess.show("联系类型不得为空！");
            type.performClick();
            return;
        }

        if (relation1.getSelectedValue() == null || relation1.getSelectedValue().toString().length() <= 0) {
            Mess.show("联系人一关系不得为空！");
            relation1.performClick();
            return;
        }

        final String satten1Name = atten1Name.getText().toString();
        if (satten1Name.length() <= 0) {
            Mess.show("联系人一姓名不得为空！");
            atten1Name.requestFocus();
            return;
        }

        final String satten1Mobile = atten1Mobile.getText().toString();
        if (satten1Mobile.length() <= 0) {
            Mess.show("联系人一手机号不得为空！");
            atten1Mobile.requestFocus();
            return;
        }

        if (relation2.getSelectedValue() == null || relation2.getSelectedValue().toString().length() <= 0) {
            Mess.show("联系人二关系不得为空！");
            relation2.performClick();
            return;
        }

        final String satten2Name = atten2Name.getText().toString();
        if (satten2Name.length() <= 0) {
            Mess.show("联系人二姓名不得为空！");
            atten2Name.requestFocus();
            return;
        }

        final String satten2Mobile = atten2Mobile.getText().toString();
        if (satten2Mobile.length() <= 0) {
            Mess.show("联系人二手机号不得为空！");
            atten2Mobile.requestFocus();
            return;
        }

        // The cornet values are sent as typed, even when empty.
        String scornet1 = cornet1.getText().toString();
        String scornet2 = cornet2.getText().toString();

        final JSONObject mjson = new JSONObject();
        try {
            mjson.put("customerMobile", sedit_phone);
            mjson.put("atten1Name", satten1Name);
            mjson.put("atten2Name", satten2Name);
            mjson.put("atten1Mobile", satten1Mobile);
            mjson.put("atten2Mobile", satten2Mobile);
            mjson.put("cornet1", scornet1);
            mjson.put("cornet2", scornet2);
            // Selected values are option codes, each checked non-empty above.
            mjson.put("relation1", relation1.getSelectedValue());
            mjson.put("relation2", relation2.getSelectedValue());
            mjson.put("type", type.getSelectedValue());
        } catch (Exception ex) {
        }

        ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanInfoValidate, mjson, true, true);
        new ApiUtil(params, new ApiResult() {
            @Override
            public void onSuccess(String sMsg, String sData) {
                // Validation passed: start polling the sync status, whose code decides the next
                // step.
                startMainPost();
            }

            @Override
            public void onFail(String sMsg, String sData) {
                // For updatephone, sData holds a JSON array of phone numbers joined after the
                // header with full-width commas, e.g. [a, b] gives header, newline, a，b. An
                // element that cannot be read as a string is skipped; an unparsable array leaves
                // the header alone.
                if (sMsg.equals("updatephone")) {
                    String sText = "请提交支付宝本人实名手机号：\n";
                    try {
                        JSONArray mjson = new JSONArray(sData);
                        for (int i = 0; i < mjson.length(); i++) {
                            try {
                                sText += (i == 0 ? "" : "，") + mjson.getString(i);
                            } catch (JSONException e) {
                            }
                        }
                    } catch (JSONException e) {
                    }
                    showMsgDialog(sText);
                } else {
                    Mess.show(sMsg);
                }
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
     * Reuses one dialog, replacing its message each time; its right button sends focus back to the
     * phone field with the text selected so it can be retyped.
     */
    private void showMsgDialog(String sText) {
        if (mResultMessDialog == null) {
            mResultMessDialog = new MessDialog(getActivity());
            mResultMessDialog.setOnRightListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit_phone.requestFocus();
                    edit_phone.selectAll();
                }
            });
            mResultMessDialog.setTitle("温馨提示");
            mResultMessDialog.setRightText("确定");
        }
        mResultMessDialog.setMsg(sText);
        mResultMessDialog.show();
    }

    /**
     * Runs the first poll at once; later polls are delayed by getSyncStatus itself.
     */
    private void startMainPost() {
        initHandler();
        handler.post(update);
    }

    @Override
    public void initData() {
        // Only a page currently shown starts polling, so a hidden page opens no progress dialog.
        if (getUserVisibleHint()) {
            startMainPost();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends the wait: no further poll and no dialog left on it.
        if (handler != null) {
            handler.removeCallbacks(update);
        }
        if (mMaterialProgressDialog != null) {
            mMaterialProgressDialog.dismiss();
        }
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_loan_41, container, false);
    }
}
