/*
 * Downloads one URL to a file on an OkHttp background thread and reports progress through this
 * Handler, where msg.what is a percentage from 0 to 100 or -1 on failure. startDown records the
 * title and the show-progress flag, then enqueues the request, and onResponse streams the body to
 * the save path with one message per read. handleMessage builds a non-cancelable progress dialog
 * on the first progress value, updates it, and dismisses it with a notice on failure or at 100.
 * When bShowProgress is false every message is ignored, so the caller gets no signal at all.
 */
package com.mivelio.qianmi.controller.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivelio.qianmi.R;
import com.mivelio.qianmi.model.ui.diy.dialog.MessDialog;
import com.mivelio.qianmi.model.ui.tool.Logs;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 支持下载的util
 */
public class DownLoadUtil extends Handler {
    /**
     * The views are looked up once, when the dialog is first built, and are reused for every later
     * update.
     */
    private Activity mActivity;
    private boolean bShowProgress;
    private MessDialog mDownloadProgressDialog;
    private ProgressBar mProgress;
    private TextView mProgressNumber;
    private TextView mProgressPercent;
    private String sTitle;
    private View wrapperView;

    public DownLoadUtil(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // A value of 100 first updates the bar and then dismisses the dialog, so the last value is
        // set before the dialog closes.
        super.handleMessage(msg);
        int progress = msg.what;
        if (bShowProgress) {
            if (progress < 0) {
                Mess.show("下载失败请重试！");
                hideProgress();
            } else {
                setProgress(progress);
            }
            if (progress >= 100) {
                Mess.show("恭喜您下载成功！");
                hideProgress();
            }
        }
    }

    //取消进度条
    private void hideProgress() {
        if (mDownloadProgressDialog != null)
            mDownloadProgressDialog.dismiss();
    }

    //设置进度条
    private void setProgress(int progress) {
        // The dialog and its views are built on the first call only, so a later startDown on the
        // same instance keeps the first title.
        if (mDownloadProgressDialog == null) {
            wrapperView = LayoutInflater.from(mActivity).inflate(R.layout.flate_progress, null);
            mProgress = (ProgressBar) wrapperView.findViewById(R.id.progress);
            mProgressNumber = (TextView) wrapperView.findViewById(R.id.progress_number);
            mProgressPercent = (TextView) wrapperView.findViewById(R.id.progress_percent);
            mDownloadProgressDialog = new MessDialog(mActivity);
            mDownloadProgressDialog.setCancelable(false);
            mDownloadProgressDialog.setTitle(sTitle);
            mDownloadProgressDialog.setWrapperView(wrapperView);
            mDownloadProgressDialog.setLeftText("取消");
        }
        mProgress.setProgress(progress);
        // Both labels come from the same value; 40, for example, shows 40 and 40/100.
        mProgressNumber.setText(progress + "");
        mProgressPercent.setText(progress + "/100");
        if (!mDownloadProgressDialog.isShowing()) {
            mDownloadProgressDialog.show();
        }

    }

    /*
     * 下载
     */
    public void startDown(String sUrl, String sTitle, File mSavePath, boolean bShowProgress) {
        // handleMessage reads these fields later on the handler thread.
        this.sTitle = sTitle;
        this.bShowProgress = bShowProgress;
        new Thread() {
            @Override
            public void run() {
                // No timeouts are set here, so the client's defaults apply.
                Request request = new Request.Builder().url(sUrl).build();
                OkHttpClient mOkHttpClient = new OkHttpClient();
                Call call = mOkHttpClient.newCall(request);
                // fully qualified: the simple name would resolve to Handler.Callback
                call.enqueue(new com.squareup.okhttp.Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Logs.e("h_bl", "onFailure");
                        // -1 is the failure code that handleMessage checks for.
                        sendEmptyMessage(-1);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        InputStream is = null;
                        byte[] buf = new byte[2048];
                        int len = 0;
                        FileOutputStream fos = null;
                        try {
                            is = response.body().byteStream();
                            // An error status (404, 500...) is a failed download, not a file.
                            if (!response.isSuccessful()) {
                                throw new IOException("HTTP " + response.code());
                            }
                            long total = response.body().contentLength();
                            // The file is opened only after the status check, so an error reply
                            // never creates or truncates it.
                            fos = new FileOutputStream(mSavePath);
                            long sum = 0;
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                sum += len;
                                // One message is sent per read, so the same percentage repeats.
                                // For example, sum 1024 of total 4096 gives 25. Without a known
                                // length (-1, a chunked reply) it stays 0 until the end.
                                int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                                sendEmptyMessage(progress);
                            }
                            fos.flush();
                            // When the bytes read match a known length, the last read already
                            // gives 100; with an unknown length, this final message is what closes
                            // the dialog.
                            if (total <= 0) {
                                sendEmptyMessage(100);
                            }
                            Logs.e("h_bl", "文件下载成功");
                        } catch (Exception e) {
                            Logs.e("h_bl", "文件下载失败");
                            sendEmptyMessage(-1);
                        } finally {
                            // Each stream is closed in its own try, so a failure closing one still
                            // lets the other close.
                            try {
                                if (is != null) is.close();
                            } catch (IOException e) {
                            }
                            try {
                                if (fos != null) fos.close();
                            } catch (IOException e) {
                            }
                        }

                    }
                });
            }
        }.start();
    }
}
