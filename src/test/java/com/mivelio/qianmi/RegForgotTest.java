/*
 * Covers RegActivity and FogotPwdActivity, which share field ids and checks: registering,
 * resetting a forgotten password with its SMS countdown, and the order of the input checks. fill
 * types up to five values into phone, picture code, SMS code, password and repeat, then resets the
 * toast record and clicks the given button; a null value leaves that field as it was. The picture
 * code comes from the ValidationCode view and the SMS code from the stub server's last code for
 * the number. Both success flows end with a login through the API using the resulting password.
 */
package com.mivelio.qianmi;

import static com.mivelio.qianmi.ServerFlow.started;
import static com.mivelio.qianmi.ServerFlow.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;

import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.model.ui.diy.ValidationCode;
import com.mivelio.qianmi.view.login.FogotPwdActivity;
import com.mivelio.qianmi.view.login.LoginActivity;
import com.mivelio.qianmi.view.reg.RegActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class RegForgotTest extends AppTest {
    private static final String M = "13800000002";

    private static String pic(Activity a) {
        return ((ValidationCode) a.findViewById(R.id.val_pic)).getCodeString();
    }

    private static void fill(Activity a, int button, String... v) {
        int[] ids = {R.id.edit_phone, R.id.edit_pic, R.id.edit_sms, R.id.edit_pass, R.id.edit_pass2};
        // Only the first five values are typed; in inputChecks the sixth value is the expected
        // toast.
        for (int i = 0; i < Math.min(v.length, 5); i++) if (v[i] != null) type(a, ids[i], v[i]);
        // Reset so that a click which shows no toast reads as null rather than an earlier toast.
        ShadowToast.reset();
        a.findViewById(button).performClick();
    }

    private static void login(String pwd) {
        call(ApiMethods.loginsubmit, json("username", M, "enPassword", pwd), false);
    }

    // Picture code, SMS, password twice -> registered, login page reopened, login works
    @Test
    public void registerThenLogin() {
        RegActivity a = Robolectric.buildActivity(RegActivity.class).setup().get();
        // Asking for an SMS needs the phone and the picture code currently shown.
        fill(a, R.id.but_sms, M, pic(a));
        waitForToast("发送验证码成功!");
        // The null values keep the phone and picture code already typed.
        fill(a, R.id.but_ok, null, null, server.lastCode(M), "secret1", "secret1");
        waitForToast("注册成功，请登录！");
        assertEquals(LoginActivity.class.getName(), started(a));
        login("secret1");
    }

    // Picture code, SMS with a 60 s countdown, reset -> the new password logs in
    @Test
    public void forgotPasswordResets() throws Exception {
        loginNewUser(M, "secret1");
        FogotPwdActivity a = Robolectric.buildActivity(FogotPwdActivity.class).setup().get();
        fill(a, R.id.but_sms, M, pic(a));
        // The SMS button is disabled as soon as it is clicked.
        assertFalse(a.findViewById(R.id.but_sms).isEnabled());
        waitForToast("发送验证码成功!");
        // After 59 s of looper time the button is still disabled; one more second ends the 60 s
        // countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(a.findViewById(R.id.but_sms).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.findViewById(R.id.but_sms).isEnabled());
        fill(a, R.id.but_ok, null, null, server.lastCode(M), "newpwd1", "newpwd1");
        waitForToast("找回密码成功！");
        // A successful reset finishes the page.
        assertTrue(a.isFinishing());
        login("newpwd1");
    }

    // register/forgot input checks, in order: phone, picture code (empty, wrong), SMS, password length, mismatch
    @Test
    public void inputChecks() {
        for (Class<? extends Activity> c : new Class[]{RegActivity.class, FogotPwdActivity.class}) {
            Activity a = Robolectric.buildActivity(c).setup().get();
            // Each row breaks one rule and keeps the others valid, in the order the pages check
            // them; "1" is a non-empty SMS code, so it passes the local SMS check.
            String[][] cases = {{"1380000000", pic(a), "1", "secret1", "secret1", "请输入正确的手机号码！"},
                    {M, "", "1", "secret1", "secret1", "图片验证码不得为空！"},
                    {M, "0000", "1", "secret1", "secret1", "图片验证码错误！"},
                    {M, pic(a), "", "secret1", "secret1", "短信验证码不得为空！"},
                    {M, pic(a), "1", "12345", "12345", "密码长度必须在6-20位！"},
                    {M, pic(a), "1", "secret1", "secret2", "两次密码不一致！"}};
            for (String[] k : cases) {
                fill(a, R.id.but_ok, k);
                assertEquals(c + " " + k[0] + k[1] + k[2] + k[3], k[5], ShadowToast.getTextOfLatestToast());
            }
            // A wrong picture code also blocks the SMS request and leaves the button enabled.
            fill(a, R.id.but_sms, M, pic(a).toLowerCase() + "x");
            assertEquals("图片验证码错误！", ShadowToast.getTextOfLatestToast());
            assertTrue(a.findViewById(R.id.but_sms).isEnabled());
        }
        RegActivity r = Robolectric.buildActivity(RegActivity.class).setup().get();
        ((CheckBox) r.findViewById(R.id.but_agree)).setChecked(false);
        // With the agreement box unticked, valid input is still refused.
        fill(r, R.id.but_ok, M, pic(r), "1", "secret1", "secret1");
        assertEquals("请先同意注册协议！", ShadowToast.getTextOfLatestToast());
        ((CheckBox) r.findViewById(R.id.but_agree)).setChecked(true);
        // With no values, fill keeps the typed fields and only clicks OK; SMS code "1" passes the
        // local checks, and the server then rejects it.
        fill(r, R.id.but_ok);
        waitForToast("短信验证码错误！");
    }
}
