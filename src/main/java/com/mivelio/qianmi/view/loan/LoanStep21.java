/*
 * Collects an address, a QQ number and an email for one loan step, checks them and posts them to
 * the server. setViews binds the three text fields and setListens points the OK button at
 * onSubmit, so setViews has to run first. onSubmit stops at the first check that fails, shows a
 * message and moves focus to that field. After a successful reply it asks the hosting LoanActivity
 * to move to its next step.
 */
package com.mivelio.qianmi.view.loan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.model.utils.ValidateUtil;
import com.mivelio.qianmi.view.base.BaseSwitchFragment;

import org.json.JSONObject;

public class LoanStep21 extends BaseSwitchFragment
{
    /**
     * item1 holds the address, item2 the QQ number and item3 the email; onSubmit reads them in
     * that order.
     */
    private EditText item1,item2,item3;

    @Override
    public void setViews()
    {
        item1=(EditText)getView().findViewById(R.id.item1);
        item2=(EditText)getView().findViewById(R.id.item2);
        item3=(EditText)getView().findViewById(R.id.item3);
    }

    @Override
    public void setListens()
    {
        getView().findViewById(R.id.but_ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSubmit();
            }
        });
    }

    private void onSubmit()
    {
        String sAddress=item1.getText().toString();
        // Only empty text is rejected; nothing trims the input, so a value made only of spaces
        // passes.
        if (sAddress.length()<=0)
        {
            Mess.show("地址不得为空！");
            item1.requestFocus();
            return;
        }
        String sQQ=item2.getText().toString();
        if (sQQ.length()<=0)
        {
            Mess.show("QQ不得为空！");
            item2.requestFocus();
            return;
        }
        // The number check runs after the empty check, so an empty QQ field gets the empty-field
        // message rather than the format one.
        if (!ValidateUtil.isNumber(sQQ))
        {
            Mess.show("QQ号码必须为数字！");
            item2.requestFocus();
            return;
        }
        String sEmail=item3.getText().toString();
        if (sEmail.length()<=0)
        {
            Mess.show("邮箱不得为空！");
            item3.requestFocus();
            return;
        }
        if (!ValidateUtil.isEmail(sEmail))
        {
            Mess.show("邮箱格式错误！");
            item3.requestFocus();
            return;
        }
        JSONObject mjson=new JSONObject();
        try
        {
            mjson.put("customerAddress",sAddress);
            mjson.put("qqNo",sQQ);
            mjson.put("email",sEmail);
        }catch (Exception e){}
        ApiParams params=new ApiParams(getActivity(), ApiMethods.LoanAddressSubmit,mjson,true,true);
        new ApiUtil(params, new ApiResult()
        {
            @Override
            public void onSuccess(String sMsg, String sData)
            {
                try
                {
                    // The cast requires the fragment to sit in a LoanActivity. If the cast fails
                    // or there is no activity, the catch swallows the exception and the step does
                    // not advance.
                    LoanActivity mLoanActivity=(LoanActivity) getActivity();
                    mLoanActivity.nextStep();
                }
                catch (Exception e) {}
            }

            @Override
            public void onFail(String sMsg, String sData)
            {
                Mess.show(sMsg);
            }

            @Override
            public void onError(String sError)
            {
                Mess.show(sError);
            }

            @Override
            public void onFinish()
            {

            }
        });
    }

    @Override
    public void initData()
    {
        if (getUserVisibleHint())
        {

        }
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container)
    {
        // The false argument inflates the layout without attaching it to container; the fragment
        // framework attaches the returned view.
        return inflater.inflate(R.layout.fragment_loan_21,container,false);
    }
}
