/*
 * Hosts a ProgressWebView that loads the chat page URL from Configs.HtmlUrls.QChat. setViews must
 * run before initData, because initData uses the mProgressWebView field that setViews looks up in
 * the inflated fragment_chat layout.
 */
package com.mivelio.qianmi.view.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivelio.qianmi.Configs;
import com.mivelio.qianmi.R;
import com.mivelio.qianmi.model.ui.diy.ProgressWebView;
import com.mivelio.qianmi.view.base.BaseSwitchFragment;

public class ChatFragment extends BaseSwitchFragment {

	private ProgressWebView mProgressWebView;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_chat, container, false);
	}

	@Override
	public void initData() {
		mProgressWebView.loadUrl(Configs.HtmlUrls.QChat.getUrl());
	}

	@Override
	public void setViews() {
		mProgressWebView = (ProgressWebView) getView().findViewById(R.id.view_content);
	}

	@Override
	public void setListens() {
	}

}
