/*
 * Sends one multipart POST to the configured interface URL and delivers the decrypted JSON reply
 * to an ApiResult on this Handler's thread. The constructor starts the work: it checks
 * connectivity, shows the optional progress dialog, and calls getPostData, which builds the form
 * from the params' JSON fields and files and hands it to OkHttp. The OkHttp callback turns each
 * outcome into one string: the decrypted body, a timeout marker or an error marker. dealResult
 * posts that string to handleMessage, which parses the success, error and data fields. Each of
 * these outcomes ends in onFinish, which also dismisses the dialog.
 */
package com.mivelio.qianmi.controller.api;

import android.os.Handler;
import android.os.Message;

import com.mivelio.qianmi.Configs;
import com.mivelio.qianmi.model.ui.diy.dialog.MaterialProgressDialog;
import com.mivelio.qianmi.model.ui.tool.Logs;
import com.mivelio.qianmi.model.utils.NetworkUtils;
import com.mivelio.qianmi.model.utils.secret.AES;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Extending Handler means results sent from the OkHttp callback thread reach handleMessage on the
 * Looper of the thread that built this instance, and ApiResult and the dialog are only used there.
 */
public class ApiUtil extends Handler {
    private ApiParams postparams;
    /**
     * Marks a posted reply; handleMessage ignores messages with any other code.
     */
    private final int postWhat = 10086;
    /**
     * These markers travel through dealResult in place of a body, and handleMessage compares
     * against them before parsing JSON, so a decrypted body equal to either one takes the same
     * branch.
     */
    private final String postTimeout = "-1";
    private final String postError = "-2";
    private final boolean bShowError = true;
    private ApiResult mApiResult;
    private MaterialProgressDialog mMaterialProgressDialog;

    /**
     * With null params or a null result the constructor returns at once and no callback ever
     * fires; otherwise the request starts right away, so callers only need to construct the
     * object.
     */
    public ApiUtil(ApiParams postparams, ApiResult postResult) {
        this.postparams = postparams;
        mApiResult = postResult;
        if (mApiResult == null || postparams == null) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            mApiResult.onError("请先联网！");
            onFinish();
        } else {
            showProgressDialog();
            getPostData();
        }
    }

    /**
     * The dialog is created once per instance and reused, and its title changes only when a
     * non-empty progress message is given.
     */
    private void showProgressDialog() {
        if (postparams.isShowProgress()) {
            if (mMaterialProgressDialog == null) {
                mMaterialProgressDialog = new MaterialProgressDialog(postparams.getActivity());
            }
            if (postparams.getProgressMsg() != null && postparams.getProgressMsg().length() > 0) {
                mMaterialProgressDialog.setTitle(postparams.getProgressMsg());
            }
            mMaterialProgressDialog.show();
        }
    }


    private void hideProgressDialog() {
        if (postparams.isShowProgress()) {
            if (mMaterialProgressDialog != null) {
                mMaterialProgressDialog.dismiss();
            }
        }
    }

    /**
     * The listener is told first and the dialog is dismissed after; every outcome handled in this
     * class ends here.
     */
    private void onFinish() {
        mApiResult.onFinish();
        hideProgressDialog();
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        int what = msg.what;
        try {
            if (what == postWhat) {
                // A null obj makes toString throw, and the outer catch then reports onError with
                // an empty message.
                String sPost = msg.obj.toString();
                if (sPost == null || sPost.isEmpty() || sPost.equals(postError)) {
                    if (bShowError)
                        mApiResult.onError("无法连接到服务器！");
                    onFinish();
                } else if (sPost.equals(postTimeout)) {
                    if (bShowError)
                        mApiResult.onError("连接服务器超时！");
                    onFinish();
                } else {
                    try {
                        // The reply must be a JSON object with a boolean success field; non-JSON
                        // text or a missing success lands in the catch below.
                        JSONObject jo = new JSONObject(sPost);
                        boolean bResult = jo.getBoolean("success");
                        String sMess = null;
                        if (jo.has("error")) {
                            sMess = jo.getString("error");
                        }
                        String arrData = null;
                        if (jo.has("data")) {
                            arrData = jo.getString("data");
                        }
                        // The message prefers error, then data, then an empty string. For example,
                        // {"success":true,"data":"[1]"} gives onSuccess("[1]", "[1]"), while
                        // {"success":false,"error":"x","data":"y"} gives onFail("x", "y").
                        String sMsg;
                        if (sMess != null)
                            sMsg = sMess;
                        else if (arrData == null) {
                            sMsg = "";
                        } else {
                            sMsg = arrData;
                        }
                        if (bResult) {
                            mApiResult.onSuccess(sMsg, arrData);
                            onFinish();
                        } else {
                            mApiResult.onFail(sMsg, arrData);
                            onFinish();
                        }
                    } catch (Exception e) {
                        Logs.e("sInterface", postparams.getMethod() + "decode e = " + e.toString());
                        mApiResult.onError("");
                        onFinish();
                    }
                }
            }
        } catch (Exception e) {
            mApiResult.onError("");
            onFinish();
        }
    }

    /**
     * Built lazily by getHostnameVerifier and kept on the instance, so a later https request from
     * the same object reuses them.
     */
    HostnameVerifier hostnameVerifier;
    SSLContext sslContext = null;

    /**
     * 发送回来的信息放进队列
     */
    private void dealResult(String sData) {
        // Posting through the Handler moves the result off the network callback thread; messages
        // are delivered in the order they are sent.
        Message msg = new Message();
        msg.what = postWhat;
        //把结果展现在控制台中
        Logs.e("postResult=>", Configs.getInterfaceUrl()+"=>"+postparams.getMethod().getValue() + "==>" + sData);
        msg.obj = sData;
        sendMessage(msg);
    }

    /**
     * 获取证书验证器
     */
    private void getHostnameVerifier() {
        // Null key and trust managers make the context use the platform defaults, and the verifier
        // is the platform default too; both are set up only while hostnameVerifier is still null.
        try {
            if (hostnameVerifier == null) {
                try {
                    sslContext = SSLContext.getInstance("SSL");
                    sslContext.init
                            (
                                    null,
                                    null,
                                    new SecureRandom()
                            );
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
                hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Post请求
     */
    public void getPostData() {
        //开启线程
        new Thread() {
            // This thread only builds and enqueues the call; OkHttp runs the callbacks on its own
            // dispatcher threads.
            public void run() {
                //自定义传输数据类型
                MultipartBuilder mMultipartBuilder = new MultipartBuilder();
                mMultipartBuilder.type(MultipartBuilder.FORM);
                JSONObject apiList = postparams.getParamsList();
                if (apiList != null) {
                    Iterator<String> keys = apiList.keys();
                    // getString turns any field value into text; a key whose value can't be read
                    // is skipped, and the remaining keys are still added.
                    while (keys.hasNext()) {
                        try {
                            String sKey = keys.next();
                            mMultipartBuilder.addFormDataPart(sKey, apiList.getString(sKey));
                        } catch (Exception e) {
                        }
                    }
                }
                HashMap<String, File> fileList = postparams.getUploadFiles();
                if (fileList != null) {
                    // One try covers the whole loop, so a file that fails stops the rest of the
                    // files from being added, while the fields already added are still sent.
                    try {
                        Set<String> set = fileList.keySet();
                        Iterator<String> iter = set.iterator();
                        while (iter.hasNext()) {
                            String k = iter.next();
                            File mFile = fileList.get(k);
                            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), mFile);
                            mMultipartBuilder.addFormDataPart(k, mFile.getName(), fileBody);
                        }
                    } catch (Exception ex) {
                    }
                }
                OkHttpClient mOkHttpClient = new OkHttpClient();
                RequestBody requestBody = mMultipartBuilder.build();
                // Only https URLs get the custom socket factory and verifier; plain http keeps the
                // client defaults.
                if (Configs.getInterfaceUrl().startsWith("https")) {
                    getHostnameVerifier();
                    mOkHttpClient.setSslSocketFactory(sslContext.getSocketFactory());
                    mOkHttpClient.setHostnameVerifier(hostnameVerifier);
                }
                Request request = new Request.Builder().url(Configs.getInterfaceUrl()).post(requestBody).build();
                // The connect, read and write timeouts come from the params and are counted in
                // seconds.
                mOkHttpClient.setConnectTimeout(postparams.getConnectTimeout(), TimeUnit.SECONDS);
                mOkHttpClient.setReadTimeout(postparams.getReadTimeout(), TimeUnit.SECONDS);
                mOkHttpClient.setWriteTimeout(postparams.getWriteTimeout(), TimeUnit.SECONDS);
                Call call = mOkHttpClient.newCall(request);
                call.enqueue(new com.squareup.okhttp.Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        String strResult = postError;
                        try {
                            // A timeout is recognised either as the exception itself or as its
                            // cause; any other failure becomes the error marker.
                            if (e instanceof SocketTimeoutException || e.getCause() instanceof SocketTimeoutException)
                                strResult = postTimeout;
                        } catch (Exception ex) {

                        }
                        dealResult(strResult);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        try {
                            // The body is read whatever the HTTP status is, and carriage returns
                            // and line feeds are stripped before decryption.
                            String strResult = response.body().string();
                            strResult = strResult.trim().replace("\r", "").replace("\n", "");
                            // The decrypted text is what handleMessage parses as JSON.
                            strResult = AES.AES_Decrypt("YOUR_AES_KEY_16B", strResult);
                            dealResult(strResult);
                        } catch (Exception e) {
                            // A body that can't be read is reported like a broken connection.
                            dealResult(postError);
                        }
                    }
                });
            }
        }.start();
    }
}
