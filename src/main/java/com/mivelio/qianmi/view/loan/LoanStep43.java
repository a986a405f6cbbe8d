/*
 * Shows how far the user's verification has got, as five items that each show a done icon or a
 * pending text, plus an overall status line. When the page is visible, initData calls syncData; if
 * the returned authStatus is 5 the user is sent to MainActivity, otherwise a LoanResult request
 * supplies one boolean per item. Pulling the scroll view down reruns initData, and the finish
 * callback of syncData ends the refresh animation.
 */
package com.mivelio.qianmi.view.loan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.view.base.BaseSwitchFragment;
import com.mivelio.qianmi.view.main.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.json.JSONObject;

public class LoanStep43 extends BaseSwitchFragment {
    private PullToRefreshScrollView scroll;
    /**
     * Row of the xuexin item, shown only when the hosting LoanActivity marks the user as a
     * student.
     */
    private View show_xuexin;
    /**
     * Each itemN_ok and itemN_text pair shows one view at a time: the icon when the item is done,
     * the text otherwise.
     */
    private ImageView item1_ok, item2_ok, item3_ok, item4_ok, item5_ok;
    private TextView item1_text, item2_text, item3_text, item4_text, item5_text, item_all;

    @Override
    public void setViews() {
        show_xuexin = getView().findViewById(R.id.show_xuexin);
        scroll = (PullToRefreshScrollView) getView().findViewById(R.id.ScrollView_pull);
        item1_ok = (ImageView) getView().findViewById(R.id.item1_ok);
        item2_ok = (ImageView) getView().findViewById(R.id.item2_ok);
        item3_ok = (ImageView) getView().findViewById(R.id.item3_ok);
        item4_ok = (ImageView) getView().findViewById(R.id.item4_ok);
        item5_ok = (ImageView) getView().findViewById(R.id.item5_ok);
        item1_text = (TextView) getView().findViewById(R.id.item1_text);
        item2_text = (TextView) getView().findViewById(R.id.item2_text);
        item3_text = (TextView) getView().findViewById(R.id.item3_text);
        item4_text = (TextView) getView().findViewById(R.id.item4_text);
        item5_text = (TextView) getView().findViewById(R.id.item5_text);
        item_all = (TextView) getView().findViewById(R.id.item_all);
    }

    @Override
    public void setListens() {
        scroll.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                initData();
            }
        });
    }

    @Override
    public void initData() {
        // Does nothing while the page is not visible, so a hidden page makes no requests.
        if (getUserVisibleHint()) {
            syncData(new ApiResult() {
                @Override
                public void onSuccess(String sMsg, String sData) {
                    try {
                        JSONObject mjsonData = new JSONObject(sData);
                        // getString throws if authStatus is missing, and the empty catch then
                        // skips both branches.
                        if (mjsonData.getString("authStatus").equals("5")) {
                            Mess.show("用户认证已通过！");
                            // Status 5 ends this page: it shows a notice and opens MainActivity
                            // with 3 instead of listing item states.
                            IntentActivity(MainActivity.class, 3);
                        } else {
                            ApiParams params = new ApiParams(
                                    getActivity(), ApiMethods.LoanResult, null, true, true);
                            new ApiUtil(params, new ApiResult() {
                                @Override
                                public void onSuccess(String sMsg, String sData) {
                                    try {
                                        final JSONObject mjsonData = new JSONObject(sData);
                                        // getBoolean throws on a missing or non-boolean flag, and
                                        // the catch then stops, leaving that item and all later
                                        // ones as they were.
                                        boolean b1 = mjsonData.getBoolean("personalInfo");
                                        item1_ok.setVisibility(b1 ? View.VISIBLE : View.GONE);
                                        item1_text.setVisibility(b1 ? View.GONE : View.VISIBLE);

                                        LoanActivity mLoanActivity = (LoanActivity) getActivity();
                                        // bStudent is read from the hosting LoanActivity, so the
                                        // cast requires this page to live inside it.
                                        boolean bShowXuexin = mLoanActivity.bStudent;
                                        boolean b2 = mjsonData.getBoolean("xuexin");
                                        // When the user is not a student the xuexin row is hidden
                                        // and its icon and text are left untouched.
                                        if (bShowXuexin) {
                                            item2_ok.setVisibility(b2 ? View.VISIBLE : View.GONE);
                                            item2_text.setVisibility(b2 ? View.GONE : View.VISIBLE);
                                        }
                                        show_xuexin.setVisibility(bShowXuexin ? View.VISIBLE : View.GONE);

                                        boolean b3 = mjsonData.getBoolean("photo");
                                        item3_ok.setVisibility(b3 ? View.VISIBLE : View.GONE);
                                        item3_text.setVisibility(b3 ? View.GONE : View.VISIBLE);

                                        boolean b4 = mjsonData.getBoolean("living");
                                        item4_ok.setVisibility(b4 ? View.VISIBLE : View.GONE);
                                        item4_text.setVisibility(b4 ? View.GONE : View.VISIBLE);

                                        boolean b5 = mjsonData.getBoolean("phone");
                                        item5_ok.setVisibility(b5 ? View.VISIBLE : View.GONE);
                                        item5_text.setVisibility(b5 ? View.GONE : View.VISIBLE);

                                        // The xuexin flag counts only for students: e.g.
                                        // bShowXuexin false, b2 false and the rest true still
                                        // gives the completed text, while a student with b2 false
                                        // sees the waiting text.
                                        if (b1 && (b2 || !bShowXuexin) && b3 && b4 && b5) {
                                            item_all.setText("综合信息评估中（已完成）");
                                        } else {
                                            item_all.setText("综合信息评估中（等待中）");
                                        }

                                    } catch (Exception ex) {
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
                    } catch (Exception ex) {
                    }
                }

                // Failures of the status sync show nothing to the user.
                @Override
                public void onFail(String sMsg, String sData) {

                }

                @Override
                public void onError(String sError) {

                }

                @Override
                public void onFinish() {
                    // Ends the pull-to-refresh animation when syncData reports finish; the
                    // LoanResult request started from onSuccess may still be running.
                    scroll.onRefreshComplete();
                }
            }, true);
        }
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_loan_43, container, false);
    }
}
