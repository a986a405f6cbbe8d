package com.mivelio.qianmi;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.view.base.BaseApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/**
 * Base of the app tests: a stub API server on a free loopback port, with the site setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;

    @Before
    public void startServer() {
        server = ApiServer.start(0);
        Configs.setWebUrl("http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        Configs.setWebUrl(null);
    }

    /** Runs the main looper until the condition holds (requests come back on it), at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the last toast shows this text. */
    public static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Sends one request through the app's ApiUtil and returns its data; fails the test on a failed reply. */
    public static String call(ApiMethods method, JSONObject params, boolean withUser) {
        final String[] out = new String[2];
        new ApiUtil(new ApiParams(null, method, params, withUser), new ApiResult() {
            public void onSuccess(String sMsg, String sData) { out[0] = "ok"; out[1] = sData; }
            public void onFail(String sMsg, String sData) { out[0] = "fail: " + sMsg; }
            public void onError(String sError) { out[0] = "error: " + sError; }
            public void onFinish() { }
        });
        waitUntil(() -> out[0] != null);
        assertTrue(method + " " + out[0], "ok".equals(out[0]));
        return out[1];
    }

    public static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return o;
    }

    /** Registers a new user on the server and logs it in as LoginActivity does. */
    protected JSONObject loginNewUser(String mobile, String password) throws Exception {
        call(ApiMethods.SendSms, json("mobile", mobile, "smsType", "0"), false);
        call(ApiMethods.Register, json("mobile", mobile, "enPassword", password, "code", server.lastCode(mobile)), false);
        JSONObject user = new JSONObject(call(ApiMethods.loginsubmit, json("username", mobile, "enPassword", password), false));
        BaseApp.getApp().getUser().setUserData(user);
        return user;
    }
}
