/*
 * Drives LoanActivity under Robolectric through its loan steps, calling the shared helpers from
 * LoanFlowTest. Each test logs in a new user, opens the activity with JSON extras and moves
 * between pages. It clicks buttons or sends key events, then checks the page index, toast texts,
 * dialogs and focus. The stub server answers by default. One test swaps in a local HttpServer
 * whose replies are built by aes(), restores the stub server's URL afterwards and keeps going.
 * check() is the short form for a click whose toast appears at once.
 */
package com.mivelio.qianmi.loan;

import static com.mivelio.qianmi.loan.LoanFlowTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.mivelio.qianmi.AppTest;
import com.mivelio.qianmi.Configs;
import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.model.ui.diy.dialog.MessDialog;
import com.mivelio.qianmi.view.loan.LoanActivity;
import com.mivelio.qianmi.view.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LoanRulesTest extends AppTest {

    // LoanActivity routing: each url code -> page and title, messages, blacklist, personal centre, unknown url; back asks on pages 0..7 only;
    // review page of a non-student: no student-site row, still waiting.
    @Test
    public void routesUrlCodesAndConfirmsBack() throws Exception {
        loginNewUser(M, "abc123");
        LoanActivity a = open(json("belong", 2));
        at(a, 0);
        // Opened with only belong=2 and no url, the activity lands on page 0 with the menu_3 entry
        // hidden.
        assertEquals(View.GONE, a.findViewById(R.id.menu_3).getVisibility());
        String[] urls = {"loan_preview", "basic_info", "img_upload", "livingRecognition", "xuexin_validate", "zhimaSDK", "phone_validate", null, "evaluate_waiting"};
        // Walking from 8 down to 0 makes every jump leave the page the previous one reached. Index
        // 7 is null because no url code in this list maps to page 7.
        for (int i = 8; i >= 0; i--) {
            if (urls[i] == null) continue;
            a.onGotoUrl(json("url", urls[i]));
            at(a, i);
        }
        String[] errors = {"img_upload_error", "xuexin_result", "livingRecognition_error"};
        // Resetting to page 0 first makes each move visible. The first two error codes land on
        // page 2 and livingRecognition_error on page 3, and each message shows as a toast.
        for (int i = 0; i < 3; i++) {
            a.changeStep(0);
            a.onGotoUrl(json("url", errors[i], "message", "msg " + i));
            assertEquals("msg " + i, ShadowToast.getTextOfLatestToast());
            at(a, i < 2 ? 2 : 3);
        }
        a.changeStep(5);
        // An unknown url code leaves the current page, here 5, unchanged.
        a.onGotoUrl(json("url", "nope"));
        at(a, 5);
        a.onGotoUrl(json("url", "personal_central"));
        // personal_central starts MainActivity with item 3 but does not change the loan page.
        assertEquals(3, intentData(shadowOf(a).getNextStartedActivity(), MainActivity.class).getInt("item"));
        at(a, 5);
        // Even steps use the on-screen back button and odd steps the hardware key, so both paths
        // reach the same dialog. The positive button keeps the activity open on pages 0 to 6, and
        // the negative button on page 7 finishes it.
        for (int i = 0; i < 8; i++) {
            a.changeStep(i);
            if (i % 2 == 0) a.findViewById(R.id.but_back).performClick();
            else assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            MessDialog d = dialog("温馨提示");
            assertEquals("您还未完成认证，一定要离开吗？", text(d, R.id.txt_msg));
            click(d, i < 7 ? R.id.btn_pos : R.id.btn_neg);
            assertFalse(d.isShowing());
            assertEquals(i == 7, a.isFinishing());
        }
        // A message passed with the opening extras is shown and the activity finishes straight
        // away, whatever url it names.
        LoanActivity b = open(json("url", "basic_info", "message", "进入黑名单"));
        assertEquals("进入黑名单", ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
        LoanActivity c = open(json("url", "evaluate_waiting"));
        at(c, 8);
        Fragment f43 = page(c, 8);
        // The page fills in asynchronously, so the test waits for the student-site row to be
        // hidden before reading the status text.
        waitUntil(() -> v(f43, R.id.show_xuexin).getVisibility() == View.GONE);
        assertEquals("综合信息评估中（等待中）", text(f43, R.id.item_all));
        // On page 8 back finishes the activity directly, with no confirmation dialog to click.
        c.findViewById(R.id.but_back).performClick();
        assertTrue(c.isFinishing());
    }

    // LoanStep21: address, QQ, email are checked in order, the failing field takes focus; server rejections show.
    @Test
    public void basicInfoChecksFieldsInOrder() throws Exception {
        loginNewUser(M, "abc123");
        LoanActivity a = open(json("url", "basic_info"));
        at(a, 1);
        Fragment f = page(a, 1);
        // Each row is address, QQ and email, followed by the toast expected. The row is filled in
        // order so that exactly one more check passes each time, and focus[i] is the field that
        // should take focus.
        String[][] cases = {{"", "", "", "地址不得为空！"}, {"路1号", "", "", "QQ不得为空！"}, {"路1号", "12a", "", "QQ号码必须为数字！"},
                {"路1号", "1234", "", "邮箱不得为空！"}, {"路1号", "1234", "a@b", "邮箱格式错误！"}};
        int[] focus = {R.id.item1, R.id.item2, R.id.item2, R.id.item3, R.id.item3};
        for (int i = 0; i < cases.length; i++) {
            type(f, R.id.item1, cases[i][0]);
            type(f, R.id.item2, cases[i][1]);
            type(f, R.id.item3, cases[i][2]);
            check(f, R.id.but_ok, cases[i][3]);
            assertTrue(cases[i][3], v(f, focus[i]).isFocused());
        }
        // With a well-formed email every local check passes, so the QQ format rejection arrives
        // later as a toast and the page stays at 1.
        type(f, R.id.item3, "a@b.cn");
        click(f, R.id.but_ok);
        waitForToast("QQ号码格式错误！");
        at(a, 1);
    }

    // LoanStep41: field checks in order, the phone the server wants, sync codes 1 (stop), other (poll in 3 s), 2 (page 7), 4 (message);
    // a screen that goes away while the sync is pending polls no more.
    @Test
    public void contactsChecksAndSyncStatusCodes() throws Exception {
        loginNewUser(M, "abc123");
        LoanActivity a = open(json("url", "phone_validate"));
        at(a, 6);
        Fragment f = page(a, 6);
        // The progress dialog is created and then hidden once the page's first load finishes; only
        // after that are the sync-polling flag and the prefilled phone meaningful.
        waitUntil(() -> get(f, "mMaterialProgressDialog") != null && !((Dialog) get(f, "mMaterialProgressDialog")).isShowing());
        assertFalse(polling(f));
        assertEquals(M, text(f, R.id.edit_phone));
        type(f, R.id.edit_phone, "");
        check(f, R.id.but_ok, "手机号码不得为空！");
        type(f, R.id.edit_phone, "13700000000");
        check(f, R.id.but_ok, "联系类型不得为空！");
        choose(0);
        check(f, R.id.but_ok, "联系人一关系不得为空！");
        choose(0);
        check(f, R.id.but_ok, "联系人一姓名不得为空！");
        type(f, R.id.atten1Name, "张三");
        check(f, R.id.but_ok, "联系人一手机号不得为空！");
        type(f, R.id.atten1Mobile, "13900000001");
        check(f, R.id.but_ok, "联系人二关系不得为空！");
        choose(1);
        check(f, R.id.but_ok, "联系人二姓名不得为空！");
        type(f, R.id.atten2Name, "李四");
        check(f, R.id.but_ok, "联系人二手机号不得为空！");
        type(f, R.id.atten2Mobile, "13900000002");
        // Both choose(0) calls pick the first entry of their list and choose(1) the second, which
        // gives the type and relation texts compared here.
        assertEquals("已婚 父母 朋友", text(f, R.id.type) + " " + text(f, R.id.relation1) + " " + text(f, R.id.relation2));
        click(f, R.id.but_ok);
        MessDialog d = dialog("温馨提示");
        // The phone typed differs from the one the server wants, so submitting shows that number.
        // Confirming the dialog puts focus back in the phone field.
        assertEquals("请提交支付宝本人实名手机号：\n" + M, text(d, R.id.txt_msg));
        click(d, R.id.btn_pos);
        assertTrue(v(f, R.id.edit_phone).isFocused());
        type(f, R.id.edit_phone, M);
        click(f, R.id.but_ok);
        // With the wanted phone submitted, the sync status is polled again after 3 s and then
        // moves to page 7.
        pollIn3s(f);
        at(a, 7);
        // Port 0 lets the system pick a free loopback port. Every request gets the same encrypted
        // reply with sync code 4, which should show its message and stop polling.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            byte[] body = aes("{\"success\":true,\"data\":{\"code\":4,\"message\":\"同步失败\"}}");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        fake.start();
        try {
            Configs.setWebUrl("http://127.0.0.1:" + fake.getAddress().getPort());
            a.changeStep(6);
            waitForToast("同步失败");
            assertFalse(polling(f) || ((Dialog) get(f, "mMaterialProgressDialog")).isShowing());
            at(a, 6);
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            fake.stop(0);
        }
        // The stub server is restored before the last check so the submit starts a real polling
        // cycle.
        Configs.setWebUrl("http://127.0.0.1:" + server.port());
        click(f, R.id.but_ok);
        waitUntil(() -> polling(f));
        // Recreating the activity tears the screen down while a poll is pending. After the main
        // looper runs, the old fragment must no longer be polling.
        a.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(polling(f));
    }

    // LoanStep42: the server's key picks the dialog (SMS, picture, both), wrong codes restart, password_error clears,
    // success -> LoanYYSOver -> the page it names; manual path -> step 41 whose sync code 5 -> nextStep.
    @Test
    public void carrierCheckFollowsServerKeys() throws Exception {
        loginNewUser(M, "abc123");
        // The contacts are saved through the API first, so step 42 finds the customer's phone
        // without going through page 6.
        call(ApiMethods.LoanInfoValidate, json("customerMobile", M, "atten1Name", "张三", "atten1Mobile", "13900000001", "atten2Name", "李四",
                "atten2Mobile", "13900000002", "type", "1", "relation1", "1", "relation2", "1"), true);
        LoanActivity a = open(json());
        a.changeStep(7);
        at(a, 7);
        Fragment f = page(a, 7);
        waitUntil(() -> text(f, R.id.text_phone).equals(M));
        // The manual-review button starts hidden and only shows on a later visit.
        assertEquals(View.GONE, v(f, R.id.but_man).getVisibility());
        check(f, R.id.but_ok, "手机服务密码不得为空！");
        type(f, R.id.edit_service_pwd, "svc123");
        click(f, R.id.but_ok);
        MessDialog sms = dialog("验证手机短信");
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
        // A wrong SMS code makes the server ask for a picture code, so the SMS dialog closes and
        // the picture dialog opens with an image loaded.
        type(sms, R.id.sms_code, "0000000");
        click(sms, R.id.btn_pos);
        MessDialog pic = dialog("图片验证码");
        assertFalse(sms.isShowing());
        assertNotNull(((ImageView) v(pic, R.id.imgcode)).getDrawable());
        // A different service password gets password_error: the field is emptied and any open code
        // dialog is closed.
        type(f, R.id.edit_service_pwd, "other1");
        click(f, R.id.but_ok);
        waitForToast("服务密码错误！");
        assertEquals("", text(f, R.id.edit_service_pwd));
        assertFalse(pic.isShowing());
        type(f, R.id.edit_service_pwd, "svc123");
        click(f, R.id.but_ok);
        MessDialog both = dialog("图片和短信验证码");
        assertEquals("验证码已发送至138****8001", text(both, R.id.txt_msg));
        // The correct codes are read back from the stub server. Success leads through LoanYYSOver
        // to page 0.
        type(both, R.id.pic_code, server.lastPicCode(M));
        type(both, R.id.sms_code, server.lastCode(M));
        click(both, R.id.btn_pos);
        at(a, 0);
        a.changeStep(7);
        // Coming back to step 42 now shows the manual button, which runs the same empty-password
        // check before submitting.
        waitUntil(() -> v(f, R.id.but_man).getVisibility() == View.VISIBLE);
        type(f, R.id.edit_service_pwd, "");
        check(f, R.id.but_man, "手机服务密码不得为空！");
        type(f, R.id.edit_service_pwd, "svc123");
        click(f, R.id.but_man);
        // The toast carries the count of manual submissions, 1 here, and the flow returns to page
        // 0.
        waitForToast("已提交人工审核（第1次），请耐心等待！");
        at(a, 0);
    }

    /**
     * Compares the latest toast right after the click, so it only suits checks that toast at once;
     * results from the server need waitForToast.
     */
    static void check(Object o, int button, String message) {
        click(o, button);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Encrypts a reply body for the fake server: AES in ECB mode with PKCS5 padding under the
     * UTF-8 bytes of the key string, then Base64 of the cipher bytes. Any cryptography failure is
     * rethrown unchecked, so callers such as the server handler need not declare it.
     */
    static byte[] aes(String json) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encode(c.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
