package com.mivelio.qianmi.view.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivelio.qianmi.Configs;
import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.view.webview.BaseWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pager page template. Once initView's view exists, setViews, setListens and initData run (again
 * each time the view is rebuilt); initData runs again whenever the page becomes the visible one.
 */
public abstract class BaseSwitchFragment extends Fragment {

    protected abstract View initView(LayoutInflater inflater, ViewGroup container);

    public abstract void setViews();

    public abstract void setListens();

    public abstract void initData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView(inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setViews();
        setListens();
        initData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getView() != null) {
            initData();
        }
    }

    /**
     * Header text (text_title) in this page's view.
     */
    public void setTitle(String sTitle) {
        TextView text_title = (TextView) getView().findViewById(R.id.text_title);
        if (text_title != null) {
            text_title.setText(sTitle);
        }
    }

    /*
     * Screens open through the host screen (every page lives in a BaseActivity), which builds the
     * intent and its "data" extra.
     */
    public void IntentActivity(Class<?> cls) {
        ((BaseActivity) getActivity()).IntentActivity(cls);
    }

    public void IntentActivity(Class<?> cls, JSONObject data) {
        ((BaseActivity) getActivity()).IntentActivity(cls, data);
    }

    public void IntentActivity(Class<?> cls, int item) {
        ((BaseActivity) getActivity()).IntentActivity(cls, item);
    }

    /**
     * Opens the web page screen with {"title", "url"} of the page. A url set on the page is used
     * for this opening only.
     */
    public void IntentWebView(Configs.HtmlUrls htmlUrl) {
        JSONObject data = new JSONObject();
        try {
            data.put("title", htmlUrl.getTitle());
            data.put("url", htmlUrl.getUrl());
            htmlUrl.setUrl(null);
        } catch (JSONException e) {
        }
        IntentActivity(BaseWebViewActivity.class, data);
    }

    /**
     * Refreshes the logged-in user (UserSync). On success the user JSON is stored first, then
     * mApiResult gets (sMsg, user JSON). Logged out: onFail("请先登录！", null), then onFinish, with
     * no request.
     */
    public void syncData(final ApiResult mApiResult, boolean bShowProgress) {
        final User user = BaseApp.getApp().getUser();
        if (!user.isLogin()) {
            mApiResult.onFail("请先登录！", null);
            mApiResult.onFinish();
            return;
        }
        ApiParams params = new ApiParams(getActivity(), ApiMethods.UserSync, null, true, bShowProgress);
        new ApiUtil(params, new ApiResult() {
            @Override
            public void onSuccess(String sMsg, String sData) {
                try {
                    user.setUserData(new JSONObject(sData));
                } catch (Exception e) {
                }
                mApiResult.onSuccess(sMsg, sData);
            }

            @Override
            public void onFail(String sMsg, String sData) {
                mApiResult.onFail(sMsg, sData);
            }

            @Override
            public void onError(String sError) {
                mApiResult.onError(sError);
            }

            @Override
            public void onFinish() {
                mApiResult.onFinish();
            }
        });
    }
}
