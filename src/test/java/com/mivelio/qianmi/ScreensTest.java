/*
 * Robolectric screen tests for the bank-card, borrow and web page activities. The bind-and-borrow
 * test first authorises a new user through ServerFlow.authorise. It then works each screen by
 * typing into fields and clicking buttons, waiting each time for the toast or view change that the
 * click should cause. It ends by asking the server for the unrepaid bill list through call. The
 * web test only builds its activity from an intent whose data extra is a JSON string.
 */
package com.mivelio.qianmi;

import static com.mivelio.qianmi.ServerFlow.text;
import static com.mivelio.qianmi.ServerFlow.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.view.bank.BankActivity;
import com.mivelio.qianmi.view.borrow.BorrowActivity;
import com.mivelio.qianmi.view.webview.BaseWebViewActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {
    /**
     * Clears earlier toasts before clicking, so the toast the wait then sees was raised after this
     * click rather than left over from a previous step.
     */
    private static void clickFor(Activity a, int id, String toast) {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        waitForToast(toast);
    }

    /**
     * Opens a selector and picks an item from the list dialog it shows. The wait needs both the
     * dialog showing and its listView present, because the lookup on the next line would return
     * null otherwise.
     */
    private static void choose(Activity a, int select, int position) {
        a.findViewById(select).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.listView) != null);
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The position is passed as both position and id. The item view is null because only the
        // list's item-click handling is exercised.
        lv.performItemClick(null, position, position);
    }

    // BankActivity checks and binds a card, then shows it; BorrowActivity computes the figures and submits (bills appear)
    @Test
    public void bindCardThenBorrow() throws Exception {
        // Authorises a new user first, and BaseApp then holds that user's data for the activities
        // built below.
        ServerFlow.authorise(this, "13800000007");
        BankActivity b = Robolectric.buildActivity(BankActivity.class).setup().get();
        // The dialog shown during setup is captured now, before later dialogs replace it as the
        // latest one. Typing starts only after it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        // Each click exercises one validation in turn: an empty bank name, then a card number
        // containing letters, then a short reserved mobile, before a valid set binds.
        clickFor(b, R.id.but_ok, "开户银行不得为空！");
        type(b, R.id.item1, "工商银行");
        type(b, R.id.item2, "6222 02ab");
        clickFor(b, R.id.but_ok, "请输入正确的银行卡号！");
        type(b, R.id.item2, "6222 0200 0000 0001");
        type(b, R.id.item3, "1390000");
        clickFor(b, R.id.but_ok, "请输入正确的预留手机号！");
        type(b, R.id.item3, "13900000009");
        clickFor(b, R.id.but_ok, "绑定成功！");
        // After a successful bind the confirm button is hidden, and the card field shows the
        // digits without spaces and is disabled.
        waitUntil(() -> b.findViewById(R.id.but_ok).getVisibility() == View.GONE);
        assertEquals("6222020000000001", text(b.getWindow().getDecorView(), R.id.item2));
        assertFalse(b.findViewById(R.id.item2).isEnabled());

        BorrowActivity a = Robolectric.buildActivity(BorrowActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // Clicking before choosing hits the amount check and later the term check. Choosing item 0
        // of the amount list gives 1000.
        clickFor(a, R.id.but_ok, "请选择借款金额！");
        choose(a, R.id.item1, 0);
        assertEquals("1000", text(a.findViewById(R.id.item1), R.id.text));
        clickFor(a, R.id.but_ok, "请选择借款期限！");
        choose(a, R.id.item2, 0);
        // The result panel appears only once both choices are made. For 1000 over the first term
        // there are three instalments, and 1000 / 3 gives 333.33 for the first period.
        waitUntil(() -> a.findViewById(R.id.show_brrow_result).getVisibility() == View.VISIBLE);
        assertEquals("1000.00元", text(root, R.id.b1));
        assertEquals("45.00元", text(root, R.id.b2));
        assertEquals("20.00元", text(root, R.id.b3));
        assertEquals("15.00元", text(root, R.id.b4));
        assertEquals("×3", text(root, R.id.b5));
        assertTrue(text(root, R.id.returnMoneyList).startsWith("1期（本金：333.33元 费率15.00元）\n2期"));
        // A successful submit finishes the activity and leaves three unrepaid bills on the server,
        // matching the ×3 shown.
        clickFor(a, R.id.but_ok, "借款申请提交成功！");
        assertTrue(a.isFinishing());
        assertEquals(3, new JSONArray(call(ApiMethods.BillUnrepaidList, null, true)).length());
    }

    // BaseWebViewActivity shows the title and loads the url of its intent data
    @Test
    public void webPageFromIntentData() {
        String url = Configs.HtmlUrls.Question.getUrl();
        // The activity reads its title and url from a JSON string in the data extra.
        Intent i = new Intent().putExtra("data", json("title", "常见问题", "url", url).toString());
        BaseWebViewActivity a = Robolectric.buildActivity(BaseWebViewActivity.class, i).setup().get();
        assertEquals("常见问题", text(a.getWindow().getDecorView(), R.id.text_title));
        assertEquals(url, shadowOf((WebView) a.findViewById(R.id.view_content)).getLastLoadedUrl());
    }
}
