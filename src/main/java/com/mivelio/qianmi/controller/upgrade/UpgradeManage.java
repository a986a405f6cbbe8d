/*
 * Checks the server for a newer app build and offers to download it. checkUpgrade sends the
 * Upgrade method without a user id. On success it compares the returned versionCode with the
 * installed one, and only a strictly greater number opens a MessDialog. That dialog's confirm
 * button hands the url to DownLoadUtil, which saves to qianmi.apk in a cache folder. Failures and
 * errors are only logged, so the user sees nothing when the check fails.
 */
package com.mivelio.qianmi.controller.upgrade;

import android.app.Activity;
import android.view.View;

import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.controller.api.DownLoadUtil;
import com.mivelio.qianmi.model.ui.diy.dialog.MessDialog;
import com.mivelio.qianmi.model.ui.tool.Logs;

import java.io.File;

import org.json.JSONObject;

/**
 * 版本更新：服务器版本号大于本机时提示下载
 */
public class UpgradeManage {

    private Activity mActivity;

    public UpgradeManage(Activity activity) {
        mActivity = activity;
    }

    /**
     * 本机版本号
     */
    private int getVersionCode() {
        try {
            // If the package lookup fails this returns 0, so any server versionCode above 0 then
            // counts as newer.
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public void checkUpgrade() {
        ApiParams params = new ApiParams(mActivity, ApiMethods.Upgrade, null, false);
        new ApiUtil(params, new ApiResult() {
            @Override
            public void onSuccess(String sMsg, String sData) {
                try {
                    JSONObject mjson = new JSONObject(sData);
                    // Example: server 12 against installed 11 shows the dialog, while 11 or less
                    // does nothing. Unparsable data or a missing versionCode or url throws, and
                    // the catch below only logs it.
                    if (mjson.getInt("versionCode") > getVersionCode()) {
                        // optString fills an absent versionName or content with empty text instead
                        // of throwing, so only the url is required for the dialog.
                        showUpgrade(mjson.getString("url"), "发现新版本 " + mjson.optString("versionName"), mjson.optString("content"));
                    }
                } catch (Exception e) {
                    Logs.e(e);
                }
            }

            // 检查更新失败不打扰用户
            @Override
            public void onFail(String sMsg, String sData) {
                Logs.e("upgrade", "" + sMsg);
            }

            @Override
            public void onError(String sError) {
                Logs.e("upgrade", "" + sError);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void showUpgrade(final String sUrl, final String sTitle, String sContent) {
        MessDialog mMessDialog = new MessDialog(mActivity);
        mMessDialog.setTitle(sTitle);
        mMessDialog.setMsg(sContent);
        mMessDialog.setLeftText("取消");
        mMessDialog.setRightText("立即更新");
        mMessDialog.setOnRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getExternalCacheDir returns null when external storage is unavailable, so the
                // app's internal cache folder is the fallback.
                File dir = mActivity.getExternalCacheDir();
                if (dir == null) {
                    dir = mActivity.getCacheDir();
                }
                // The file name is fixed, so every update download goes to the same path in the
                // chosen cache folder.
                new DownLoadUtil(mActivity).startDown(sUrl, sTitle, new File(dir, "qianmi.apk"), true);
            }
        });
        mMessDialog.show();
    }
}
