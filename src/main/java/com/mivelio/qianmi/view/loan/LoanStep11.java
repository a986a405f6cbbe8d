/*
 * Builds the loan preview page, where the user picks an amount, a term and optional coupon days,
 * sees a quote and confirms. Tapping the amount or term selector fetches the option lists from
 * BorrowSelect and fills that selector; coupon days come from the fixed arrDay array. Each pick
 * calls computerMoney, which sends the choices to BorrowComputer and writes the returned fees and
 * installment lines into the text views. dueUnit is set from the option response and shared by the
 * term labels and the quote request; a term can only be picked after such a response, so the quote
 * uses the unit that labeled it. The confirm button posts LoanComputeConfirm and, on success, asks
 * the host LoanActivity for its next step.
 */
package com.mivelio.qianmi.view.loan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.diy.spinner.SelectView;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.view.base.BaseSwitchFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能：借款部分 -- 借款信息
 */
public class LoanStep11 extends BaseSwitchFragment {

    /**
     * 界面组件
     */
    private TextView loanMoneyText, interestText, authFeeText, manageFeeText, repayCountText;
    /**
     * item1 holds the loan amount, item2 the term and item3 the optional coupon day count; their
     * selected values feed computerMoney.
     */
    private SelectView item1, item2, item3;
    private TextView returnMoneyList;
    /**
     * Result panel, hidden until the first quote arrives.
     */
    private View show_brrow_back;
    /**
     * 数据组件
     */
    private String dueUnit = "2";//1=天，其他=月
    /**
     * Coupon day choices offered by item3, built locally without a server call.
     */
    final int[] arrDay = {1, 3, 7, 30};

    @Override
    public void setViews() {
        item1 = (SelectView) getView().findViewById(R.id.item1);
        item2 = (SelectView) getView().findViewById(R.id.item2);
        item3 = (SelectView) getView().findViewById(R.id.item3);
        loanMoneyText = (TextView) getView().findViewById(R.id.b1);
        interestText = (TextView) getView().findViewById(R.id.b2);
        authFeeText = (TextView) getView().findViewById(R.id.b3);
        manageFeeText = (TextView) getView().findViewById(R.id.b4);
        repayCountText = (TextView) getView().findViewById(R.id.b5);
        returnMoneyList = (TextView) getView().findViewById(R.id.returnMoneyList);
        show_brrow_back = getView().findViewById(R.id.show_brrow_back);
        show_brrow_back.setVisibility(View.GONE);
    }

    @Override
    public void setListens() {
        getView().findViewById(R.id.but_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onSubmit();
            }
        });

        item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showSelect("loan_money");
            }
        });
        item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showSelect("due_time");
            }
        });
        // Any change to amount, term or coupon days asks for a new quote; computerMoney skips the
        // request until both amount and term are set.
        item1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                computerMoney();
            }
        });
        item2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                computerMoney();
            }
        });
        item3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                computerMoney();
            }
        });

        // Rebuilds the list each time the selector opens: for example 7 becomes the text 7天 with
        // the value 7.
        item3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < arrDay.length; i++) {
                    try {
                        HashMap<String, Object> arr = new HashMap<String, Object>();
                        arr.put("text", "" + arrDay[i] + "天");
                        arr.put("value", arrDay[i]);
                        list.add(arr);
                    } catch (Exception e) {

                    }
                }
                item3.setSelectData(list);
                item3.show();
            }
        });
    }

    /**
     * 确定
     */
    private void onSubmit() {
        // Confirms the currently quoted loan with the server; the flow advances only on success.
        ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanComputeConfirm, null, true, true);
        new ApiUtil(params, new ApiResult() {

            @Override
            public void onSuccess(String smessage, String data) {
                try {
                    // The cast assumes the host is LoanActivity; otherwise the exception is caught
                    // and the page stays where it is.
                    LoanActivity mLoanActivity = (LoanActivity) getActivity();
                    mLoanActivity.nextStep();
                } catch (Exception e) {
                }

            }

            @Override
            public void onFail(String smessage, String data) {
                Mess.show(smessage);
            }

            @Override
            public void onError(String error) {
                Mess.show(error);
            }

            @Override
            public void onFinish() {
            }
        });


    }

    /**
     * 计算
     */
    private void computerMoney() {

        // Amount and term must both be non-null and non-empty; couponDay is added only when item3
        // also has a value.
        if (item1.getSelectedValue() != null && item1.getSelectedValue().toString().length() > 0) {
            if (item2.getSelectedValue() != null && item2.getSelectedValue().toString().length() > 0) {
                JSONObject mjson = new JSONObject();
                try {
                    mjson.put("loanMoney", item1.getSelectedValue());
                    mjson.put("dueTime", item2.getSelectedValue());
                    mjson.put("dueUnit", dueUnit);
                    if (item3.getSelectedValue() != null && item3.getSelectedValue().toString().length() > 0) {
                        mjson.put("couponDay", item3.getSelectedValue());
                    }
                } catch (Exception e) {

                }
                ApiParams params = new ApiParams(getActivity(), ApiMethods.BorrowComputer, mjson, true, true);
                new ApiUtil(params, new ApiResult() {
                    @Override
                    public void onSuccess(String smessage, String data) {
                        try {
                            // The panel is shown before parsing, so it becomes visible even if a
                            // field below is missing and the rest of the update is skipped.
                            show_brrow_back.setVisibility(View.VISIBLE);
                            JSONObject mjson = new JSONObject(data);
                            JSONArray repays = mjson.getJSONArray("repays");

                            StringBuilder msb = new StringBuilder();
                            for (int i = 0; i < repays.length(); i++) {
                                // Writes one line per installment, numbered from 1 and separated
                                // by newlines; with two repays the text has two lines, starting 1期
                                // and 2期.
                                msb.append((i == 0 ? "" : "\n") + (i + 1) + "期（本金：" + repays.getJSONObject(i).getString("loanCapital") + "元 费率" + repays.getJSONObject(i).getString("loanInterest") + "元）");
                            }
                            returnMoneyList.setText(msb.toString());

                            // The amount comes from the local selection, not the response; the
                            // count shows the number of installments, so three repays give ×3.
                            loanMoneyText.setText(item1.getSelectedValue()+"元");
                            interestText.setText(mjson.getString("interest")+"元");
                            authFeeText.setText(mjson.getString("authFee")+"元");
                            manageFeeText.setText(mjson.getString("manageFee")+"元");
                            repayCountText.setText("×"+repays.length());
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFail(String smessage, String data) {
                        Mess.show(smessage);
                    }

                    @Override
                    public void onError(String error) {
                        Mess.show(error);
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }
        }
    }

    /**
     * 弹框选择
     */
    private void showSelect(String sType) {
        // Fetches the option lists on every tap; the same response holds both lists, and sType
        // picks which one fills the dialog.
        ApiParams params = new ApiParams(getActivity(), ApiMethods.BorrowSelect, null, true, true);
        new ApiUtil(params, new ApiResult() {

            @Override
            public void onSuccess(String smessage, String data) {
                try {
                    JSONObject mOb = new JSONObject(data);
                    try {
                        // Stored before the lists are built, so the term labels below use the unit
                        // from this response; if due_unit is absent, the previous value stays.
                        dueUnit = mOb.getString("due_unit");
                    } catch (Exception e) {
                    }
                    if (sType.equals("loan_money")) {
                        JSONArray mLoanMoneyJson = mOb.getJSONArray("loan_money");

                        ArrayList<HashMap<String, Object>> LoanMoneyList = new ArrayList<HashMap<String, Object>>();

                        for (int i = 0; i < mLoanMoneyJson.length(); i++) {
                            HashMap<String, Object> arr = new HashMap<String, Object>();
                            try {
                                // The label truncates the amount to an int, so 1500.50 shows as
                                // 1500, while value keeps the raw string 1500.50 for the quote; a
                                // non-numeric value is shown as it is.
                                arr.put("text", ((int) Double.parseDouble(mLoanMoneyJson.getJSONObject(i).getString("loan_money_value"))));
                            } catch (Exception e) {
                                arr.put("text", mLoanMoneyJson.getJSONObject(i).getString("loan_money_value"));
                            }
                            arr.put("value", mLoanMoneyJson.getJSONObject(i).getString("loan_money_value"));
                            LoanMoneyList.add(arr);
                        }
                        item1.setSelectData(LoanMoneyList);
                        item1.show();
                    } else if (sType.equals("due_time")) {
                        JSONArray mLoanTimeJson = mOb.getJSONArray("due_time");

                        ArrayList<HashMap<String, Object>> LoanTimeList = new ArrayList<HashMap<String, Object>>();

                        for (int i = 0; i < mLoanTimeJson.length(); i++) {
                            HashMap<String, Object> arr = new HashMap<String, Object>();
                            // The unit suffix follows dueUnit: 1 gives 天 and anything else gives
                            // 月, so 3 with the default unit reads 3月.
                            arr.put("text", mLoanTimeJson.getJSONObject(i).getString("due_time_value")+(dueUnit.equals("1")?"天":"月"));
                            arr.put("value", mLoanTimeJson.getJSONObject(i).getString("due_time_value"));
                            LoanTimeList.add(arr);
                        }

                        item2.setSelectData(LoanTimeList);
                        item2.show();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFail(String smessage, String data) {
                Mess.show(smessage);
            }

            @Override
            public void onError(String error) {
                Mess.show(error);
            }

            @Override
            public void onFinish() {
            }
        });

    }

    /**
     * 数据初始化
     */
    @Override
    public void initData() {
        try {
            getUserVisibleHint();
        } catch (Exception e) {

        }

    }

    /**
     * 布局初始化
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_loan_11, container, false);
    }
}
