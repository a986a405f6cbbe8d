/*
 * Drives LoginActivity through its views: a login by a registered user, the password visibility
 * toggle, the site switch opened by three long presses, the forgot and register links, and the
 * input checks. login builds a fresh activity, types the phone and password, clicks OK and returns
 * the activity so callers can wait on the result; it does not wait itself.
 */
package com.mivelio.qianmi;

import static com.mivelio.qianmi.ServerFlow.started;
import static com.mivelio.qianmi.ServerFlow.text;
import static com.mivelio.qianmi.ServerFlow.type;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.mivelio.qianmi.view.base.BaseApp;
import com.mivelio.qianmi.view.login.FogotPwdActivity;
import com.mivelio.qianmi.view.login.LoginActivity;
import com.mivelio.qianmi.view.main.MainActivity;
import com.mivelio.qianmi.view.reg.RegActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
    private static final String M = "13800000001";

    private LoginActivity login(String phone, String pwd) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.edit_phone, phone);
        type(a, R.id.edit_pass, pwd);
        a.findViewById(R.id.but_ok).performClick();
        return a;
    }

    // A registered user logs in, is stored, MainActivity opens; the phone is prefilled next time
    @Test
    public void registeredUserLogsIn() throws Exception {
        // Registers the user on the stub server, then clears the stored user so the login starts
        // logged out.
        loginNewUser(M, "secret1");
        BaseApp.getApp().getUser().setUserData(null);
        LoginActivity a = login(M, "secret1");
        // A successful login finishes LoginActivity and starts MainActivity.
        waitUntil(a::isFinishing);
        assertEquals(MainActivity.class.getName(), started(a));
        assertEquals(M, BaseApp.getApp().getUser().getUserPhone());
        // A new LoginActivity fills in the stored phone and puts focus on the password field.
        LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(M, text(b.getWindow().getDecorView(), R.id.edit_phone));
        assertTrue(b.findViewById(R.id.edit_pass).isFocused());
    }

    // Show/hide password, three long presses open the site switch, links to forgot/register
    @Test
    public void passwordToggleSiteSwitchAndLinks() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText pass = a.findViewById(R.id.edit_pass);
        // Each click switches the field between plain text and masked text.
        a.findViewById(R.id.mSwitchButton).performClick();
        assertSame(HideReturnsTransformationMethod.getInstance(), pass.getTransformationMethod());
        a.findViewById(R.id.mSwitchButton).performClick();
        assertSame(PasswordTransformationMethod.getInstance(), pass.getTransformationMethod());

        View lp = a.findViewById(R.id.longPressView);
        // Two long presses only show a toast with the presses left; the third opens the site list.
        lp.performLongClick();
        lp.performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("再长按1次进入调试模式!", ShadowToast.getTextOfLatestToast());
        lp.performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists one item per Configs.SiteUrl value, and picking item 1 makes that site
        // the web URL.
        Configs.SiteUrl[] sites = Configs.SiteUrl.values();
        assertEquals(sites.length, Shadows.shadowOf(d).getItems().length);
        assertEquals(sites[1].toString(), Shadows.shadowOf(d).getItems()[1].toString());
        Shadows.shadowOf(d).clickOnItem(1);
        assertEquals(sites[1].toString(), Configs.getWebUrl());
        // Points the site back at the stub server for the rest of the test.
        Configs.setWebUrl("http://127.0.0.1:" + server.port());

        a.findViewById(R.id.but_forgot).performClick();
        assertEquals(FogotPwdActivity.class.getName(), started(a));
        a.findViewById(R.id.but_reg).performClick();
        assertEquals(RegActivity.class.getName(), started(a));
    }

    // login input checks: bad phone, empty password, wrong password (server's error)
    @Test
    public void inputChecks() throws Exception {
        loginNewUser(M, "secret1");
        BaseApp.getApp().getUser().setUserData(null);
        // A 10-digit phone fails the local check before any request is sent.
        login("1380000000", "secret1");
        assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
        // An empty password is also rejected at once, with a toast.
        login(M, "");
        assertEquals("密码不得为空！", ShadowToast.getTextOfLatestToast());
        // A wrong password reaches the server; its error is shown as a toast, the page stays open
        // and nobody is logged in.
        LoginActivity a = login(M, "wrong1");
        waitForToast("密码错误！");
        assertFalse(a.isFinishing());
        assertFalse(BaseApp.getApp().getUser().isLogin());
    }
}
