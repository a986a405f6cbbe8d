/*
 * Web view that lays a horizontal progress bar, 3 dp tall, across its top edge and drives it from
 * the WebChromeClient's progress callbacks. The constructor also turns JavaScript on and installs
 * a plain WebViewClient.
 */
package com.mivelio.qianmi.model.ui.diy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * WebView with a thin progress bar on top that follows the page's loading progress.
 */
public class ProgressWebView extends WebView {

    private ProgressBar progressBar;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Converts 3 dp to pixels. At density 2.0 the bar is 6 px tall.
        int nHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
        // WebView lays out its children as an AbsoluteLayout, so these params pin the bar at x 0,
        // y 0 over the page.
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nHeight, 0, 0));
        progressBar.setMax(100);
        addView(progressBar);

        getSettings().setJavaScriptEnabled(true);
        // Any WebViewClient keeps followed links inside this view instead of opening a browser.
        setWebViewClient(new WebViewClient());
        // A caller that sets its own WebChromeClient replaces this one, and the bar then stops
        // updating.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides, and any lower value shows it again, so starting a new page
                // load brings the bar back.
                if (newProgress >= 100) {
                    progressBar.setVisibility(GONE);
                } else {
                    progressBar.setVisibility(VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }
}
