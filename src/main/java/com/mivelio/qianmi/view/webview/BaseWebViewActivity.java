/*
 * Shows a web page: the BaseActivity hooks inflate the layout and find the ProgressWebView, then
 * onIntentData sets the header title and loads the URL taken from the intent's JSON.
 */
package com.mivelio.qianmi.view.webview;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.model.ui.diy.ProgressWebView;
import com.mivelio.qianmi.view.base.BaseActivity;

import org.json.JSONObject;

/**
 * 网页：intent 数据 {"title","url"}；头部返回键关闭页面（BaseActivity 默认）
 */
public class BaseWebViewActivity extends BaseActivity {

	private ProgressWebView mProgressWebView;

	@Override
	public void setLayoutID() {
		super.setContentView(R.layout.activity_webview);
	}

	@Override
	public void setViews() {
		mProgressWebView = (ProgressWebView) findViewById(R.id.view_content);
	}

	@Override
	public void setListens() {
	}

	@Override
	public void initData() {
	}

	@Override
	public void onIntentData(JSONObject data) {
		// Without intent data nothing is loaded and the title is left as it was.
		if (data == null) {
			return;
		}
		super.setTitle(data.optString("title"));
		mProgressWebView.loadUrl(data.optString("url"));
	}

}
