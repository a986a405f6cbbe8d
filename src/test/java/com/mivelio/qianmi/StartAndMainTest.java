/*
 * Robolectric tests of app start-up and the main screen. They cover the welcome activity's
 * first-run guide and its delayed start on later runs, the main screen's tab pager, back-key exit
 * and chat page, and the upgrade check with its downloads. Time is driven by hand through the main
 * looper's shadow, so delays such as the 1 s welcome wait are stepped with idle and idleFor.
 * Helpers read the next started activity, build MainActivity with an optional JSON data extra,
 * find the right-hand page and tap views. The upgrade test sets stub system properties and runs a
 * local HTTP server, and undoes both in finally blocks.
 */
package com.mivelio.qianmi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivelio.qianmi.controller.api.DownLoadUtil;
import com.mivelio.qianmi.controller.upgrade.UpgradeManage;
import com.mivelio.qianmi.model.ui.diy.dialog.MessDialog;
import com.mivelio.qianmi.view.base.BaseApp;
import com.mivelio.qianmi.view.base.BaseFragmentPagerAdapter;
import com.mivelio.qianmi.view.main.BootActivity;
import com.mivelio.qianmi.view.main.MainActivity;
import com.mivelio.qianmi.view.main.WelComeActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

public class StartAndMainTest extends AppTest {

    /**
     * Unlike ServerFlow.started this does not wait and returns null when no start is queued, which
     * lets a test assert that nothing has started yet.
     */
    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * data is a flat key, value list handed to json; with no arguments no data extra is set.
     */
    static MainActivity main(Object... data) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (data.length > 0) i.putExtra("data", json(data).toString());
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    /**
     * Idles so that layout has run, then returns whichever of exactly two children lies further
     * right. The other child's click must return false, so the left page never handles a click.
     */
    static View rightmost(ViewGroup g) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, g.getChildCount());
        View r = g.getChildAt(0).getLeft() > g.getChildAt(1).getLeft() ? g.getChildAt(0) : g.getChildAt(1);
        assertFalse((r == g.getChildAt(0) ? g.getChildAt(1) : g.getChildAt(0)).performClick());
        return r;
    }

    // A finger's tap at the centre of v, dispatched to the activity's window.
    static void tap(Activity a, View v) {
        // Idling first gives v its position and size. The down and up share one time and point and
        // reach v through the window's touch dispatch, unlike performClick. Idling afterwards runs
        // whatever the tap posted.
        shadowOf(Looper.getMainLooper()).idle();
        int[] p = new int[2];
        v.getLocationInWindow(p);
        // For example, a view at (100, 40) sized 60×20 is tapped at (130, 50).
        float x = p[0] + v.getWidth() / 2f, y = p[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            a.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // First run shows the 4-page guide (only its last page opens Main); later runs open Main after 1 s.
    @Test
    public void welcomeGuideAndDelay() throws Exception {
        WelComeActivity w = Robolectric.buildActivity(WelComeActivity.class).setup().get();
        assertEquals(BootActivity.class.getName(), started(w));
        assertTrue(w.isFinishing());
        // On the first page the rightmost child is page 2, whose click does nothing. After jumping
        // without animation to page 4, the last one, its click starts MainActivity.
        BootActivity b = Robolectric.buildActivity(BootActivity.class).setup().get();
        ViewPager vp = b.findViewById(R.id.slide_view);
        assertEquals(4, vp.getAdapter().getCount());
        assertFalse(rightmost(vp).performClick());
        vp.setCurrentItem(3, false);
        assertTrue(rightmost(vp).performClick());
        assertEquals(MainActivity.class.getName(), started(b));
        assertTrue(b.isFinishing());

        // t0 is read before the second welcome activity is built, so the one-second delay counts
        // from about t0.
        long t0 = SystemClock.uptimeMillis();
        WelComeActivity later = Robolectric.buildActivity(WelComeActivity.class).setup().get();
        // The private handler is read by reflection only to wait until message 1 is queued, or
        // until a start has already been recorded.
        Field f = WelComeActivity.class.getDeclaredField("mHandler");
        f.setAccessible(true);
        Handler h = (Handler) f.get(later);
        waitUntil(() -> h.hasMessages(1) || shadowOf(later).peekNextStartedActivity() != null);
        long now = SystemClock.uptimeMillis();
        // Steps to 10 ms short of a second after t0 and expects no start, then to a full second
        // after the wait ended. For t0 = 5000 and now = 5020, the first step idles 970 ms to 5990
        // and the second idles 30 ms to 6020.
        idleFor(t0 + 990 - now);
        assertNull(started(later));
        idleFor(now + 1000 - SystemClock.uptimeMillis());
        assertEquals(MainActivity.class.getName(), started(later));
        assertTrue(later.isFinishing());
    }

    // The intent's item picks the tab, a tap on menu_N moves the pager and the pager the tabs, back once hints, twice within 3 s logs out.
    @Test
    public void tabsItemAndBack() throws Exception {
        loginNewUser("13800000002", "abc123");
        // Item 2 in the data extra selects the third page and menu_3.
        MainActivity a = main("item", 2);
        ViewPager vp = a.findViewById(R.id.homevp);
        RadioGroup g = a.findViewById(R.id.home_group);
        assertEquals(2, vp.getCurrentItem());
        assertEquals(R.id.menu_3, g.getCheckedRadioButtonId());
        // Tapping menu_4, menu_1 and menu_2 in turn moves the pager to 3, 0 and 1, which is (i +
        // 3) % 4 for i = 0, 1, 2.
        int[] menus = {R.id.menu_4, R.id.menu_1, R.id.menu_2};
        for (int i = 0; i < 3; i++) {
            tap(a, a.findViewById(menus[i]));
            assertEquals((i + 3) % 4, vp.getCurrentItem());
        }
        // Moving the pager directly must check the matching radio button.
        vp.setCurrentItem(3);
        assertEquals(R.id.menu_4, g.getCheckedRadioButtonId());
        // The first back shows the hint and keeps both the activity and the login. The second
        // back, sent straight after with no time stepped, finishes and logs out.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(BaseApp.getApp().getUser().isLogin());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertFalse(BaseApp.getApp().getUser().isLogin());
    }

    // The chat tab's web view loads QChat.
    @Test
    public void chatLoadsQChat() {
        MainActivity a = main();
        // Page 2 of the pager adapter is the chat fragment, and its view already exists after
        // setup.
        View chat = ((BaseFragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.homevp)).getAdapter()).getItem(2).getView();
        assertEquals(Configs.HtmlUrls.QChat.getUrl(), shadowOf((WebView) chat.findViewById(R.id.view_content)).getLastLoadedUrl());
    }

    // Same version -> no dialog; newer -> offer, confirm downloads the served file to 100 %; an error status fails,
    // a reply of unknown length completes.
    @Test
    public void upgradeOfferAndDownload() throws Exception {
        try {
            // With version code 1 the test only waits for the Upgrade reply in the log. The later
            // count of exactly one shown dialog proves that this case showed none.
            System.setProperty("stub.versionCode", "1");
            MainActivity a = main();
            waitUntil(() -> ShadowLog.getLogsForTag("postResult=>").stream().anyMatch(l -> l.msg.contains("Upgrade==>")));
            System.setProperty("stub.versionCode", "2");
            System.setProperty("stub.versionName", "2.0");
            new UpgradeManage(a).checkUpgrade();
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessDialog && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            MessDialog d = (MessDialog) ShadowDialog.getLatestDialog();
            assertTrue(((TextView) d.findViewById(R.id.txt_title)).getText().toString().endsWith("2.0"));
            // Confirming starts the download. The file lands in the external cache dir, or in the
            // internal cache when that is null, and must be 96 × 1024 = 98304 bytes.
            d.findViewById(R.id.btn_pos).performClick();
            waitForToast("恭喜您下载成功！");
            assertEquals(100, ((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progress)).getProgress());
            File dir = a.getExternalCacheDir() != null ? a.getExternalCacheDir() : a.getCacheDir();
            assertEquals(96 * 1024, new File(dir, "qianmi.apk").length());
            // A loopback server on a free port answers /chunked with 200 and length 0, which in
            // HttpServer means a chunked reply of unknown length. Every other path gets 404 with a
            // declared 5000 bytes, and both write 5000 zero bytes.
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", ex -> {
                boolean chunked = ex.getRequestURI().getPath().equals("/chunked");
                ex.sendResponseHeaders(chunked ? 200 : 404, chunked ? 0 : 5000);
                ex.getResponseBody().write(new byte[5000]);
                ex.close();
            });
            http.start();
            String site = "http://127.0.0.1:" + http.getAddress().getPort();
            File saved = new File(dir, "other.apk");
            try {
                // The 404 must show the failure toast and leave no file. The chunked reply must
                // still complete with all 5000 bytes, despite having no declared length.
                new DownLoadUtil(a).startDown(site + "/missing", "t", saved, true);
                waitForToast("下载失败请重试！");
                assertFalse(saved.exists());
                new DownLoadUtil(a).startDown(site + "/chunked", "t", saved, true);
                waitForToast("恭喜您下载成功！");
                assertEquals(5000, saved.length());
            } finally {
                // Stopped without delay in finally, so a failed assert does not leave the port
                // bound.
                http.stop(0);
            }
        } finally {
            // Cleared even on failure, so later tests do not see a newer version on offer.
            System.clearProperty("stub.versionCode");
            System.clearProperty("stub.versionName");
        }
    }
}
