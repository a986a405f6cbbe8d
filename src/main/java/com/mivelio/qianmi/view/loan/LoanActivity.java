/*
 * Runs the multi-step verification flow as a ViewPager of nine step fragments, each matched by
 * index to a title in arrTitle. The server decides which step is current. onIntentData applies the
 * launch data once, and nextStep asks the API again; step fragments such as LoanStep11 call
 * nextStep after they submit. Both pass a JSON object to onGotoUrl, which maps its url string to a
 * page index and hands it to changeStep. changeStep moves the pager, disables the tab buttons of
 * stages already passed and sets the title. The back key and the title back button both go through
 * showBack, and activity and permission results are forwarded to the fragment on the current page.
 */
package com.mivelio.qianmi.view.loan;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.diy.FixedSpeedScroller;
import com.mivelio.qianmi.model.ui.diy.dialog.MessDialog;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.view.base.BaseActivity;
import com.mivelio.qianmi.view.base.BaseFragmentPagerAdapter;
import com.mivelio.qianmi.view.main.MainActivity;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 功能：认证界面
 */
public class LoanActivity extends BaseActivity {

    /**
     * 界面组件
     */
    public ViewPager loanvp;
    /**
     * menu_3 and menu_33 are visible only for students (see onIntentData); changeStep disables
     * these buttons as steps advance, and nothing in this class enables them again.
     */
    private RadioButton menu_1, menu_2, menu_3, menu_4, menu_11, menu_22, menu_33;

    /**
     * 数据组件
     */
    private BaseFragmentPagerAdapter mBaseFragmentPagerAdapter;
    private MessDialog mMessDialog;
    /**
     * One title per pager page, in the same order the fragments are added in setViews, so
     * changeStep can index both with the same step number; the nine entries match the nine
     * fragments.
     */
    private final String[] arrTitle = {"借款预览", "个人基本信息", "身份信息验证", "人脸识别", "学信网登入", "芝麻信用验证", "验证手机", "验证运营商信息", "审核进度"};
    //真实姓名
    public static String sRealName;
    /**
     * True only when the launch data has belong equal to 1.
     */
    boolean bStudent = false;
    /**
     * Makes onIntentData apply the launch data once; setViews resets it, so a rebuilt view accepts
     * the data again.
     */
    private boolean bInited = false;

    /**
     * 设置布局
     */
    @Override
    public void setLayoutID() {
        super.setContentView(R.layout.activity_loan);
    }

    @Override
    public void setViews() {
        bInited = false;
        super.setTitle(arrTitle[0]);
        super.setBack(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showBack();
            }
        });
        loanvp = (ViewPager) findViewById(R.id.loanvp);
        menu_1 = (RadioButton) findViewById(R.id.menu_1);
        menu_2 = (RadioButton) findViewById(R.id.menu_2);
        menu_3 = (RadioButton) findViewById(R.id.menu_3);
        menu_4 = (RadioButton) findViewById(R.id.menu_4);
        menu_11 = (RadioButton) findViewById(R.id.menu_11);
        menu_22 = (RadioButton) findViewById(R.id.menu_22);
        menu_33 = (RadioButton) findViewById(R.id.menu_33);
        // The order of the put calls defines page indices 0 to 8, which onGotoUrl, changeStep and
        // showBack all rely on; inserting or reordering a fragment shifts every index, and
        // arrTitle must follow.
        mBaseFragmentPagerAdapter = new BaseFragmentPagerAdapter(this);
        mBaseFragmentPagerAdapter.put(new LoanStep11());
        mBaseFragmentPagerAdapter.put(new LoanStep21());
        mBaseFragmentPagerAdapter.put(new LoanStep22());
        mBaseFragmentPagerAdapter.put(new LoanStep23());
        mBaseFragmentPagerAdapter.put(new LoanStep31());
        mBaseFragmentPagerAdapter.put(new LoanStep40());
        mBaseFragmentPagerAdapter.put(new LoanStep41());
        mBaseFragmentPagerAdapter.put(new LoanStep42());
        mBaseFragmentPagerAdapter.put(new LoanStep43());
        loanvp.setAdapter(mBaseFragmentPagerAdapter);
        loanvp.setCurrentItem(0);

        // Runs after the adapter is set and replaces the pager's scroller, so the setCurrentItem
        // animations use FixedSpeedScroller's timing.
        setViewPagerScrollSpeed();
    }

    private void setViewPagerScrollSpeed() {
        try {
            Field mScroller;
            // Reads ViewPager's private mScroller field by reflection; if it is absent or
            // inaccessible the exception is swallowed and the default scroller stays, so the pager
            // still works at stock speed.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(loanvp.getContext());
            mScroller.set(loanvp, scroller);
        } catch (NoSuchFieldException
                | IllegalArgumentException
                | IllegalAccessException e) {
        } catch (Exception e) {
        }
    }

    @Override
    public void setListens() {

    }

    @Override
    public void initData() {
    }

    @Override
    public void onIntentData(JSONObject jsonData) {
        try {
            if (!bInited) {
                bInited = true;
                try {
                    // getInt throws when belong is missing or not numeric, and that case counts as
                    // non-student; belong 2 also gives false, so the student-only buttons are
                    // hidden.
                    bStudent = jsonData.getInt("belong") == 1;
                } catch (Exception e) {
                    bStudent = false;
                }
                menu_3.setVisibility(bStudent ? View.VISIBLE : View.GONE);
                menu_33.setVisibility(bStudent ? View.VISIBLE : View.GONE);


                // The same launch data carries the url that selects the first page.
                onGotoUrl(jsonData);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 跳转
     *
     * @param data
     */
    public void onGotoUrl(JSONObject data) {

        // Null data, or data without url, falls to the else branch and opens step 0; nextStep
        // relies on this when a response body cannot be parsed, because its object then stays
        // null.
        if (data != null && data.has("url")) {
            try {
                String sUrl = data.getString("url");
                String sMsg = "";
                try {
                    // message is optional; without it sMsg stays empty, so the toasts for the
                    // error urls show an empty string.
                    sMsg = data.getString("message");
                } catch (Exception e) {
                }
                // The blacklist message is checked before the url, so it applies whatever the url
                // is and closes the activity.
                if (sMsg.equals("进入黑名单")) {
                    Mess.show(sMsg);
                    finish();
                } else if (sUrl.equals("personal_central")) {
                    // Leaves the flow for MainActivity, passing 3 through the base class helper.
                    IntentActivity(MainActivity.class, 3);
                } else {
                    // Each known url maps to a page index; for example img_upload_error shows the
                    // message and then opens page 2. No url here leads to index 7, and an unknown
                    // url changes nothing.
                    if (sUrl.equals("loan_preview")) {

                        changeStep(0);
                    } else if (sUrl.equals("basic_info")) {
                        changeStep(1);
                    } else if (sUrl.equals("img_upload")) {
                        changeStep(2);
                    } else if (sUrl.equals("img_upload_error")) {
                        Mess.show(sMsg);
                        changeStep(2);
                    } else if (sUrl.equals("xuexin_result")) {
                        Mess.show(sMsg);
                        changeStep(2);
                    } else if (sUrl.equals("livingRecognition")) {
                        changeStep(3);
                    } else if (sUrl.equals("livingRecognition_error")) {
                        Mess.show(sMsg);
                        changeStep(3);
                    } else if (sUrl.equals("xuexin_validate")) {
                        changeStep(4);
                    } else if (sUrl.equals("zhimaSDK")) {
                        changeStep(5);
                    } else if (sUrl.equals("phone_validate")) {
                        changeStep(6);
                    } else if (sUrl.equals("evaluate_waiting")) {
                        changeStep(8);
                    }
                }
            } catch (Exception e) {
            }
        } else {
            changeStep(0);
        }
    }

    /**
     * 获取下一步状态
     */
    public void nextStep() {
        // Asks the server which step comes next; the result is routed through onGotoUrl exactly
        // like the launch data.
        ApiParams params = new ApiParams(this, ApiMethods.LoanStepSelect, null, true, true);
        new ApiUtil(params, new ApiResult() {

            @Override
            public void onSuccess(String smessage, String data) {
                JSONObject mjsonData = null;
                try {
                    // If data is not valid JSON the constructor throws and mjsonData stays null,
                    // which onGotoUrl treats as step 0.
                    mjsonData = new JSONObject(data);
                    Iterator<String> iterator = mjsonData.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object value = mjsonData.get(key);
                        mjsonData.put(key, value);
                    }
                } catch (Exception e) {
                }
                onGotoUrl(mjsonData);
            }

            @Override
            public void onFail(String smessage, String data) {
                // A failed response still carries step data, so after the message is shown it is
                // parsed and routed the same way as a success.
                Mess.show(smessage);
                JSONObject mjsonData = null;
                try {
                    mjsonData = new JSONObject(data);
                    Iterator<String> iterator = mjsonData.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object value = mjsonData.get(key);
                        mjsonData.put(key, value);
                    }
                } catch (Exception e) {
                }

                onGotoUrl(mjsonData);
            }

            @Override
            public void onError(String error) {
                // A transport error only shows the message and leaves the current page in place.
                Mess.show(error);
            }

            @Override
            public void onFinish() {
            }
        });

    }

    /**
     * 改变步骤
     */
    public void changeStep(int nStep) {
        try {
            // The pager moves first; if nStep falls outside 0 to 8, the arrTitle lookup below
            // throws, the exception is swallowed and the title keeps its old text.
            loanvp.setCurrentItem(nStep);
            // The thresholds lock the tabs of stages already passed: nStep 5 disables menu_2,
            // menu_22, menu_3, menu_33 and menu_4, while nStep 1 disables only menu_2 and menu_22.
            if (nStep > 0) {
                menu_2.setEnabled(false);
                menu_22.setEnabled(false);
            }
            if (nStep >= 4) {
                menu_3.setEnabled(false);
                menu_33.setEnabled(false);
            }
            if (nStep >= 5) {
                menu_4.setEnabled(false);
            }
            super.setTitle(arrTitle[nStep]);
        } catch (Exception e) {
        }
    }


    /**
     * 提示后退
     */
    private void showBack() {

        // The dialog is built on first use and reused afterwards; its texts are set only at
        // creation.
        if (mMessDialog == null) {
            mMessDialog = new MessDialog(this);
            mMessDialog.setTitle("温馨提示");
            mMessDialog.setMsg("您还未完成认证，一定要离开吗？");
            mMessDialog.setLeftText("离开");
            mMessDialog.setRightText("取消");
        }
        mMessDialog.setOnLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        // Page 8 is the last page, so leaving from there skips the confirmation.
        if (loanvp.getCurrentItem() == 8) {
            finish();
        } else {
            mMessDialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key on press, so the confirmation dialog takes the place of the
        // default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the adapter's item for the current page, so it reaches whichever
        // step is showing when the result arrives.
        mBaseFragmentPagerAdapter.getItem(loanvp.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are routed the same way, to the fragment on the current page.
        mBaseFragmentPagerAdapter.getItem(loanvp.getCurrentItem()).onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
}
