/*
 * Drives the account page of MainActivity against the stub server. It covers the logged-out and
 * logged-in panels, pull-to-refresh sync, logout, the change-password dialog and the entry rows.
 * Each test opens MainActivity on item 3, keeps that page's root view in z, and then clicks views
 * and checks toasts, dialogs and started activities. Before a sync the stored user JSON gets a
 * "stale" marker, and waitFresh runs the looper until stored data without the marker has replaced
 * it.
 */
package com.mivelio.qianmi;

import static com.mivelio.qianmi.ServerFlow.next;
import static com.mivelio.qianmi.ServerFlow.started;
import static com.mivelio.qianmi.ServerFlow.text;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.view.bank.BankActivity;
import com.mivelio.qianmi.view.base.BaseApp;
import com.mivelio.qianmi.view.base.BaseFragmentPagerAdapter;
import com.mivelio.qianmi.view.base.User;
import com.mivelio.qianmi.view.bill.BillActivity;
import com.mivelio.qianmi.view.borrow.BorrowActivity;
import com.mivelio.qianmi.view.main.MainActivity;
import com.mivelio.qianmi.view.webview.BaseWebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class AccountTest extends AppTest {
    /**
     * Mobile used for the authorised user; the masked phone 138****0005 checked below comes from
     * it.
     */
    private static final String M = "13800000005";
    /**
     * The app's shared user; the tests read and overwrite its stored JSON directly.
     */
    private final User user = BaseApp.getApp().getUser();
    private ActivityController<MainActivity> c;
    private Activity a;
    private View z;

    private void open() {
        // The data extra {"item":3} selects the account page; setup takes the activity through
        // create, start and resume.
        c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("data", "{\"item\":3}")).setup();
        a = c.get();
        // The pager adapter's item 3 is the account fragment, so z is that page's root view.
        z = ((BaseFragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.homevp)).getAdapter()).getItem(3).getView();
    }

    private void stale(String key, String value) throws Exception {
        // Copies the stored JSON, sets one key plus the marker "stale":1, and stores the copy back
        // so waitFresh can tell when newer data replaces it.
        user.setUserData(new JSONObject(user.getUserData().toString()).put(key, value).put("stale", 1));
    }

    private void waitFresh() {
        // Returns once the stored user data no longer has the marker that stale added.
        waitUntil(() -> !user.getUserData().has("stale"));
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    private int shown(int id) {
        return z.findViewById(id).getVisibility();
    }

    // Logged-out vs logged-in panel, pull-to-refresh sync, logout dialog clears the user
    @Test
    public void panelsSyncAndLogout() throws Exception {
        open();
        // Logged out, only the login tip is visible.
        assertEquals(View.VISIBLE, shown(R.id.show_login_tip));
        assertEquals(View.GONE, shown(R.id.show_change_user));
        assertEquals(View.GONE, shown(R.id.show_credit));
        // With no loan yet, the m7 row only shows a toast.
        z.findViewById(R.id.m7).performClick();
        assertEquals("您还没有借过款哦！", ShadowToast.getTextOfLatestToast());
        // realName from the returned JSON is kept to check the masked greeting later.
        String name = ServerFlow.authorise(this, M).getString("realName");
        stale("x", "x");
        // A new intent to MainActivity is expected to resync the user, which waitFresh then waits
        // for.
        c.newIntent(new Intent(a, MainActivity.class));
        waitFresh();
        assertEquals(View.GONE, shown(R.id.show_login_tip));
        ((TextView) z.findViewById(R.id.creditAmount)).setText("");
        // The refresh listener is private in PullToRefreshBase, so it is read by reflection and
        // called as a pull gesture would call it.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        f.setAccessible(true);
        PullToRefreshBase<?> scroll = z.findViewById(R.id.ScrollView_pull);
        ((PullToRefreshBase.OnRefreshListener) f.get(scroll)).onRefresh(scroll);
        // The amount was cleared just before, so seeing 5000 again shows that the refresh rewrote
        // it.
        waitUntil(() -> text(z, R.id.creditAmount).equals("信用额度：5000"));
        assertEquals(View.GONE, shown(R.id.show_login_tip));
        assertEquals(View.VISIBLE, shown(R.id.show_change_user));
        // The phone keeps its first 3 and last 4 digits: 13800000005 becomes 138****0005.
        assertEquals("138****0005", text(z, R.id.txt_phone));
        // Only the first character of the real name is replaced by *.
        assertEquals("您好！*" + name.substring(1), text(z, R.id.txt_user));

        z.findViewById(R.id.but_logout).performClick();
        // Logout first asks in a dialog; btn_pos confirms.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("确认退出账户？", text(d.getWindow().getDecorView(), R.id.txt_msg));
        click(d, R.id.btn_pos);
        // Confirming logs the user out and restarts MainActivity, and the page shows the
        // logged-out panel again.
        assertFalse(user.isLogin());
        assertEquals(MainActivity.class.getName(), started(a));
        assertEquals(View.VISIBLE, shown(R.id.show_login_tip));
    }

    // change password checks (empty old, length 5/20, same as old, mismatch); success re-logs in with the new password
    @Test
    public void changePassword() throws Exception {
        // The user is logged in and marked stale, so opening the page syncs it first.
        loginNewUser(M, "secret1");
        stale("x", "x");
        open();
        waitFresh();
        z.findViewById(R.id.but_change_pwd).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // 20 characters, the upper length limit; it is the new password in the last case.
        String p20 = "abcdefghij0123456789";
        // Each row holds the old password, the new one, the repeat and the expected toast; null
        // marks the valid row, which shows no toast until the server replies.
        String[][] cases = {{"", p20, p20, "旧密码不得为空！"}, {"secret1", "abcde", "abcde", "新密码长度必须在6-20位！"},
                {"secret1", "secret1", "secret1", "新旧密码不得相同！"}, {"secret1", p20, p20 + "x", "两次密码不一致！"},
                {"secret1", p20, p20, null}};
        for (String[] k : cases) {
            int[] ids = {R.id.old_pwd, R.id.new_pwd, R.id.new_pwd2};
            for (int i = 0; i < 3; i++) ((TextView) d.findViewById(ids[i])).setText(k[i]);
            // Re-marked before each click so that the later waitFresh detects the sync after the
            // successful change.
            stale("x", "x");
            ShadowToast.reset();
            click(d, R.id.btn_pos);
            assertEquals(k[3], ShadowToast.getTextOfLatestToast());
            // The dialog stays open in every case, including the valid one whose reply has not
            // arrived yet.
            assertTrue(d.isShowing());
        }
        // The reply comes back on the main looper; success closes the dialog.
        waitForToast("修改成功！");
        assertFalse(d.isShowing());
        waitFresh();
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        // The stored password is updated, and a login with the new password must succeed, because
        // call fails the test otherwise.
        assertEquals(p20, user.getUserPwd());
        call(ApiMethods.loginsubmit, json("username", M, "enPassword", p20), false);
    }

    // account entries: bills, about us, auth gate for m4, card gate for m2 (BankActivity until a card is bound, then BorrowActivity)
    @Test
    public void entries() throws Exception {
        // Logged in but not yet authorised.
        loginNewUser("13800000006", "secret1");
        open();
        z.findViewById(R.id.m3).performClick();
        assertEquals(BillActivity.class.getName(), started(a));
        z.findViewById(R.id.m5).performClick();
        // m5 opens About Us in BaseWebViewActivity, with its title and URL in the data JSON.
        Intent web = next(a);
        assertEquals(BaseWebViewActivity.class.getName(), web.getComponent().getClassName());
        JSONObject data = new JSONObject(web.getStringExtra("data"));
        assertEquals(Configs.HtmlUrls.AboutUs.getUrl(), data.getString("url"));
        assertEquals(Configs.HtmlUrls.AboutUs.getTitle(), data.getString("title"));
        // On each of the two clicks, m1 must start the web page with the invest URL that carries
        // the user id.
        for (int i = 0; i < 2; i++) {
            z.findViewById(R.id.m1).performClick();
            String invest = Configs.getWebUrl() + "/h5/Invest.html?userId=" + user.getUserID();
            assertEquals(invest, new JSONObject(next(a).getStringExtra("data")).getString("url"));
        }
        // Without authentication m4 shows a toast and restarts MainActivity on item 0.
        z.findViewById(R.id.m4).performClick();
        Intent main = next(a);
        assertEquals("请先完成用户认证！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new JSONObject(main.getStringExtra("data")).getInt("item"));

        // Once authorised, m2 and m4 both lead to BankActivity until a card is bound; after that
        // m2 opens BorrowActivity.
        ServerFlow.authorise(this, M);
        z.findViewById(R.id.m2).performClick();
        assertEquals(BankActivity.class.getName(), started(a));
        assertEquals("请先绑定银行卡！", ShadowToast.getTextOfLatestToast());
        z.findViewById(R.id.m4).performClick();
        assertEquals(BankActivity.class.getName(), started(a));
        ServerFlow.bindCard();
        z.findViewById(R.id.m2).performClick();
        assertEquals(BorrowActivity.class.getName(), started(a));
    }
}
