/*
 * Helpers shared by the screen tests. authorise walks a new user through the whole loan
 * application by direct API calls, while bindCard and borrow each make a single call. The
 * remaining helpers read or write TextViews and take started activities from the shadow queue.
 * Server calls go through AppTest.call with true as the last argument. upload builds ApiUtil
 * itself so it can send files, and blocks until a result callback fires. authorise ends by storing
 * the synced user in BaseApp, so screens built afterwards see an authorised user.
 */
package com.mivelio.qianmi;

import static com.mivelio.qianmi.AppTest.call;
import static com.mivelio.qianmi.AppTest.json;
import static com.mivelio.qianmi.AppTest.waitUntil;
import static com.mivelio.qianmi.controller.api.ApiMethods.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.view.base.BaseApp;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/** Server walks and small view helpers shared by the screen tests. */
public final class ServerFlow {
    /** Registers, logs in and walks the loan flow (product 2, manual carrier check) until the user is authorised. */
    public static JSONObject authorise(AppTest t, String mobile) throws Exception {
        // The calls follow the loan steps in order: product choice, the amount computation and its
        // confirm, address, two sets of ID photos, liveness photos, the Zhima secret and callback,
        // contacts, carrier password and result.
        t.loginNewUser(mobile, "secret1");
        call(HomeVersionSelect, json("belong", "2"), true);
        call(BorrowComputer, json("loanMoney", "1000", "dueTime", "3", "dueUnit", "2"), true);
        call(LoanComputeConfirm, null, true);
        call(LoanAddressSubmit, json("customerAddress", "北京市", "qqNo", "123456", "email", "a@b.cn"), true);
        // The ID photos are uploaded twice, under status 1 and status 2, each time as three files
        // with those names.
        upload(LoanUploadImg, json("status", "1"), "hand_card_id", "front_card_id", "back_card_id");
        upload(LoanUploadImg, json("status", "2"), "hand_card_id", "front_card_id", "back_card_id");
        upload(LoanSenseImg, null, "blink_pic", "mouth_pic", "nod_pic", "head_pic");
        JSONObject z = new JSONObject(call(LoanZhimaSdkSecret, null, true));
        // The callback is sent back the params and sign from the secret reply, with its appid
        // value sent under the key app_id.
        call(LoanZhimaCallBack, json("params", z.get("params"), "sign", z.get("sign"), "app_id", z.get("appid")), true);
        call(LoanInfoValidate, json("customerMobile", mobile, "atten1Name", "张三", "atten1Mobile", "13900000001", "atten2Name", "李四",
                "atten2Mobile", "13900000002", "type", "1", "relation1", "1", "relation2", "1"), true);
        call(LoanYYSreturnMan, json("mobilePwd", "123456"), true);
        call(LoanResult, null, true);
        // The synced user is written into BaseApp so that activities built later read the
        // authorised state, and it is also returned for checks.
        JSONObject user = new JSONObject(call(UserSync, null, true));
        BaseApp.getApp().getUser().setUserData(user);
        return user;
    }

    public static void bindCard() {
        call(BankBind, json("bankName", "工商银行", "cardNo", "6222020000000001", "mobile", "13900000009"), true);
    }

    public static void borrow() {
        call(BorrowSubmit, json("loanMoney", "1000", "dueTime", "3", "dueUnit", "2"), true);
    }

    /**
     * Each name becomes a temporary .jpg holding three bytes, deleted at JVM exit, and the name is
     * used as its key in the upload map.
     */
    private static void upload(ApiMethods method, JSONObject params, String... names) throws Exception {
        HashMap<String, File> files = new HashMap<>();
        for (String name : names) {
            File f = File.createTempFile(name, ".jpg");
            f.deleteOnExit();
            Files.write(f.toPath(), new byte[]{1, 2, 3});
            files.put(name, f);
        }
        ApiParams p = new ApiParams(null, method, params, true);
        p.setUploadFiles(files);
        // out is a one-slot array so the anonymous callbacks can record the outcome. onFinish
        // leaves it unset, so only success, fail or error can end the wait.
        String[] out = new String[1];
        new ApiUtil(p, new ApiResult() {
            public void onSuccess(String sMsg, String sData) { out[0] = "ok"; }
            public void onFail(String sMsg, String sData) { out[0] = sMsg; }
            public void onError(String sError) { out[0] = "error " + sError; }
            public void onFinish() { }
        });
        waitUntil(() -> out[0] != null);
        // The method name serves as the assert message. On failure the fail message or the error
        // text appears in place of ok.
        assertEquals(method.toString(), "ok", out[0]);
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Waits until a start is recorded, then removes it from the shadow's queue, so each call
     * consumes exactly one start.
     */
    public static Intent next(Activity a) {
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    public static String started(Activity a) {
        return next(a).getComponent().getClassName();
    }
}
