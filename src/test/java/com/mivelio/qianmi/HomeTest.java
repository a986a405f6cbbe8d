/*
 * Tests the home page, item 0 of MainActivity's pager, against the stub server's banner and
 * product data. It checks the banner and footer links, and the product tap that needs a login and
 * a confirmation before LoanActivity starts. open waits until the list holds 3 product rows, not
 * counting header and footer views. started checks the class of the next started activity and
 * returns its data extra as JSON, or an empty object when there is none.
 */
package com.mivelio.qianmi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jude.rollviewpager.adapter.LoopPagerAdapter;
import com.mivelio.qianmi.model.ui.diy.dialog.MessDialog;
import com.mivelio.qianmi.view.base.BaseFragmentPagerAdapter;
import com.mivelio.qianmi.view.loan.LoanActivity;
import com.mivelio.qianmi.view.login.LoginActivity;
import com.mivelio.qianmi.view.main.MainActivity;
import com.mivelio.qianmi.view.webview.BaseWebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

public class HomeTest extends AppTest {
    MainActivity a;
    View home;
    ListView list;

    void open() {
        // StartAndMainTest.main supplies the running MainActivity.
        a = StartAndMainTest.main();
        home = ((BaseFragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.homevp)).getAdapter()).getItem(0).getView();
        list = ((PullToRefreshListView) home.findViewById(R.id.listView1)).getRefreshableView();
        waitUntil(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3);
    }

    JSONObject started(Class<?> cls) throws Exception {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return new JSONObject(i.getStringExtra("data") == null ? "{}" : i.getStringExtra("data"));
    }

    // Banner and products from the server; banner with picUrl opens it, footer opens AboutUs.
    @Test
    public void bannerListAndFooter() throws Exception {
        open();
        assertEquals("学生专享", ((JSONObject) list.getAdapter().getItem(1)).getString("value"));
        // The banner's ViewPager is the first child of the loop view.
        ViewPager banner = (ViewPager) ((ViewGroup) home.findViewById(R.id.loop_view_pager)).getChildAt(0);
        // Waits for 3 real banner pages and 3 created child views, so each of them can be clicked.
        waitUntil(() -> ((LoopPagerAdapter) banner.getAdapter()).getRealCount() == 3 && banner.getChildCount() == 3);
        Set<String> urls = new HashSet<>();
        for (int c = 0; c < 3; c++) {
            banner.getChildAt(c).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            // A banner without picUrl starts nothing, so three clicks yield only the two URLs
            // expected below.
            if (i != null) urls.add(new JSONObject(i.getStringExtra("data")).getString("url"));
        }
        String site = Configs.getWebUrl();
        assertEquals(Set.of(site + "/h5/banner1.html", site + "/h5/banner2.html"), urls);
        home.findViewById(R.id.show_bottom).performClick();
        assertEquals(Configs.HtmlUrls.AboutUs.getUrl(), started(BaseWebViewActivity.class).getString("url"));
    }

    // Product tap: logged out -> login; logged in -> confirm, HomeVersionSelect, LoanStepSelect -> LoanActivity.
    @Test
    public void productTapOpensLoan() throws Exception {
        open();
        // Taps a product row while logged out: a toast appears and LoginActivity opens.
        list.performItemClick(null, 2, 0);
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        started(LoginActivity.class);
        loginNewUser("13800000005", "abc123");
        list.performItemClick(null, 2, 0);
        // Waits for the confirmation MessDialog before reading its text.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("是否选择工薪贷？选择后将无法更改！", ((TextView) d.findViewById(R.id.txt_msg)).getText().toString());
        d.findViewById(R.id.btn_pos).performClick();
        // After confirming, the requests complete on the looper before LoanActivity starts, so the
        // test waits for a started activity.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        JSONObject data = started(LoanActivity.class);
        // For this product the data must carry belong 2 and url loan_preview.
        assertEquals(2, data.getInt("belong"));
        assertEquals("loan_preview", data.getString("url"));
    }
}
