/*
 * Robolectric end-to-end test of the loan application screens. A new user is taken through
 * LoanActivity's nine pager steps, from the amount preview to the review page. The screens
 * themselves advance each step, and at checks the pager position and header title after every one.
 * Helpers reach views in fragments, dialogs or plain views alike, pick items from list dialogs,
 * answer camera, album, crop and liveness starts with results, and read private fields by
 * reflection. Time is stepped by hand on the main looper, so delayed work is reached with idleFor.
 */
package com.mivelio.qianmi.loan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivelio.qianmi.AppTest;
import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.model.ui.diy.dialog.MessDialog;
import com.mivelio.qianmi.view.base.BaseFragmentPagerAdapter;
import com.mivelio.qianmi.view.loan.LoanActivity;
import com.mivelio.qianmi.view.main.MainActivity;
import com.sensetime.stlivenesslibrary.ui.LivenessActivity;
import com.soulrelay.uploadpic.utils.FileUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Predicate;

public class LoanFlowTest extends AppTest {
    /**
     * Header titles in pager order; at compares TITLES[page] with the shown title, so each index
     * must match its step number.
     */
    static final String[] TITLES = {"借款预览", "个人基本信息", "身份信息验证", "人脸识别", "学信网登入", "芝麻信用验证", "验证手机", "验证运营商信息", "审核进度"};
    /**
     * The user's mobile, which is also checked on the carrier page and shown masked in the SMS
     * dialog.
     */
    static final String M = "13800138001";

    // A student walks every loan step through the screens, from LoanStepSelect to the review page; a crop that
    // can't be read shows its message and no spinner; the review page shows the ID photos and the liveness check apart.
    @Test
    public void studentWalksLoanFlowToReview() throws Exception {
        loginNewUser(M, "abc123");
        // belong 1 is chosen before the step list is fetched, and the LoanStepSelect reply becomes
        // the activity's data extra.
        call(ApiMethods.HomeVersionSelect, json("belong", 1), true);
        LoanActivity a = open(new JSONObject(call(ApiMethods.LoanStepSelect, json(), true)));
        at(a, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu_3).getVisibility());
        Fragment f = page(a, 0);
        // Picks items 1, 1 and 2, shown as 1000, 3月 and 7天. The wait on b2 lets the computed
        // figures arrive before they are read.
        pick(v(f, R.id.item1), 1);
        pick(v(f, R.id.item2), 1);
        pick(v(f, R.id.item3), 2);
        // An effectively final copy for the lambda, because f is reassigned later.
        Fragment f11 = f;
        waitUntil(() -> text(f11, R.id.b2).equals("41.50元"));
        assertEquals("1000 3月 7天", text(f, R.id.item1) + " " + text(f, R.id.item2) + " " + text(f, R.id.item3));
        assertEquals("1000.00元 20.00元 15.00元 ×3", text(f, R.id.b1) + " " + text(f, R.id.b3) + " " + text(f, R.id.b4) + " " + text(f, R.id.b5));
        // 1000 over three instalments splits as 333.33, 333.33 and 333.34 so the parts sum
        // exactly. b2, 41.50, is the sum of the period fees 11.50 + 15.00 + 15.00.
        assertEquals("1期（本金：333.33元 费率11.50元）\n2期（本金：333.33元 费率15.00元）\n3期（本金：333.34元 费率15.00元）", text(f, R.id.returnMoneyList));
        click(f, R.id.but_ok);
        at(a, 1);
        f = page(a, 1);
        type(f, R.id.item1, "北京市海淀区1号");
        type(f, R.id.item2, "12345678");
        type(f, R.id.item3, "stu@example.com");
        click(f, R.id.but_ok);
        at(a, 2);
        f = page(a, 2);
        // With a camera declared, the photo option requests permission with code 222. The grant is
        // delivered before the capture intent is read.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        popup(f, R.id.take1, R.id.btn_photo_graph);
        assertEquals(222, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(222, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent cam = started(a, MediaStore.ACTION_IMAGE_CAPTURE);
        // An 8×8 JPEG is written as the raw photo before the capture result arrives, and crop then
        // answers the crop request.
        jpeg(FileUtil.getHeadPhotoDir() + "user_photo_raw.jpg");
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent());
        crop(a);
        popup(f, R.id.take2, R.id.btn_album);
        shadowOf(a).receiveResult(started(a, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent cut = started(a, "com.android.camera.action.CROP");
        // Failure path: the crop output is deleted and invalid image data is no longer accepted,
        // so the result can't be decoded. The toast must appear and the progress dialog must not
        // be left showing.
        new File(FileUtil.getHeadPhotoDir() + "wallpaper.jpg").delete();
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(a).receiveResult(cut, Activity.RESULT_OK, new Intent());
        assertEquals("照片处理失败，请重新上传！", ShadowToast.getTextOfLatestToast());
        assertFalse(((Dialog) get(f, "mMaterialProgressDialog")).isShowing());
        // take2 is redone after the failed crop, then take3, each via the album and a good crop.
        // All three ID image views then hold a drawable.
        for (int take : new int[]{R.id.take2, R.id.take3}) {
            popup(f, take, R.id.btn_album);
            Intent album = started(a, Intent.ACTION_PICK);
            shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
            crop(a);
        }
        for (int id : new int[]{R.id.sfz1, R.id.sfz2, R.id.sfz3}) assertNotNull(((ImageView) v(f, id)).getDrawable());
        click(f, R.id.but_ok);
        MessDialog d = dialog("请核实身份信息");
        // The dialog must show sRealName and an 18-character ID of 17 digits followed by a digit
        // or X.
        assertTrue(text(d, R.id.txt_msg).matches("真实姓名：" + LoanActivity.sRealName + "\n身份证号：\\d{17}[\\dX]"));
        d.findViewById(R.id.btn_pos).performClick();
        at(a, 3);
        // Jumps to the review page before liveness to see item3_ok shown and item4_ok still gone,
        // then returns to step 3.
        a.changeStep(8);
        Fragment review = page(a, 8);
        waitUntil(() -> v(review, R.id.item3_ok).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v(review, R.id.item4_ok).getVisibility());
        a.changeStep(3);
        f = page(a, 3);
        // The camera button starts LivenessActivity with no action. Built from that intent, it has
        // set RESULT_OK after 1 s of looper time, and that result is fed back with no data.
        click(f, R.id.but_carmera);
        Intent live = started(a, null);
        assertEquals(LivenessActivity.class.getName(), live.getComponent().getClassName());
        Activity sdk = Robolectric.buildActivity(LivenessActivity.class, live).setup().get();
        idleFor(1000);
        assertEquals(Activity.RESULT_OK, shadowOf(sdk).getResultCode());
        shadowOf(a).receiveResult(live, Activity.RESULT_OK, null);
        at(a, 4);
        // f still refers to the step-3 fragment, which now shows 4 images, an enabled button and
        // the real name in its tips.
        assertEquals("4张", text(f, R.id.moreImageView));
        assertTrue(v(f, R.id.but_ok).isEnabled() && text(f, R.id.tips).contains("（" + LoanActivity.sRealName + "）"));
        Fragment f31 = page(a, 4);
        // sTaskID is set once the server replies, and the picture code for that task is then read
        // from the test server.
        waitUntil(() -> get(f31, "sTaskID") != null);
        type(f31, R.id.edit_user, "stu2017");
        type(f31, R.id.edit_pwd, "xx-pass");
        type(f31, R.id.edit_code, server.lastPicCode(get(f31, "sTaskID")));
        click(f31, R.id.but_ok);
        at(a, 5);
        click(page(a, 5), R.id.but_ok);
        at(a, 6);
        f = page(a, 6);
        contacts(f);
        click(f, R.id.but_ok);
        // After the contacts are submitted the page plans a poll; pollIn3s lets it run, so the
        // pager reaches step 7.
        pollIn3s(f);
        at(a, 7);
        Fragment f42 = page(a, 7);
        waitUntil(() -> text(f42, R.id.text_phone).equals(M));
        type(f42, R.id.edit_service_pwd, "svc123");
        click(f42, R.id.but_ok);
        // The service password leads to the SMS dialog, which masks the middle four digits of M.
        // The code sent to M comes from the test server.
        d = dialog("验证手机短信");
        assertEquals("验证码已发送至138****8001", text(d, R.id.txt_msg));
        type(d, R.id.sms_code, server.lastCode(M));
        d.findViewById(R.id.btn_pos).performClick();
        at(a, 8);
        Fragment f43 = page(a, 8);
        // On the review page the overall status and every item mark are shown. Making the page
        // visible runs the final check, which shows its toast and starts MainActivity with item 3.
        waitUntil(() -> text(f43, R.id.item_all).equals("综合信息评估中（已完成）"));
        for (int id : new int[]{R.id.show_xuexin, R.id.item1_ok, R.id.item2_ok, R.id.item3_ok, R.id.item4_ok, R.id.item5_ok})
            assertEquals(View.VISIBLE, v(f43, id).getVisibility());
        f43.setUserVisibleHint(true);
        waitForToast("用户认证已通过！");
        assertEquals(3, intentData(shadowOf(a).getNextStartedActivity(), MainActivity.class).getInt("item"));
        // The server now records authStatus 5 and the real name.
        JSONObject user = new JSONObject(call(ApiMethods.UserSync, json(), true));
        assertEquals("5 " + LoanActivity.sRealName, user.getString("authStatus") + " " + user.getString("realName"));
    }

    /**
     * The step data is passed as a JSON string extra, and idling runs the pending main-looper work
     * before the activity is returned.
     */
    static LoanActivity open(JSONObject data) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LoanActivity.class).putExtra("data", data.toString());
        LoanActivity a = Robolectric.buildActivity(LoanActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static void at(LoanActivity a, int page) {
        waitUntil(() -> a.loanvp.getCurrentItem() == page);
        assertEquals(TITLES[page], text(a.findViewById(R.id.header_title_layout), R.id.text_title));
    }

    static Fragment page(LoanActivity a, int i) {
        return ((BaseFragmentPagerAdapter) a.loanvp.getAdapter()).getItem(i);
    }

    /**
     * Looks id up in a fragment's view, a dialog or a view; anything else must be a View or the
     * cast fails.
     */
    static View v(Object o, int id) {
        return o instanceof Fragment ? ((Fragment) o).getView().findViewById(id) : o instanceof Dialog ? ((Dialog) o).findViewById(id) : ((View) o).findViewById(id);
    }

    static String text(Object o, int id) {
        View t = v(o, id);
        // When the found view is not a TextView, its child with id text is read instead, as in the
        // selectors. String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) (t instanceof TextView ? t : t.findViewById(R.id.text))).getText());
    }

    static void type(Object o, int id, String s) {
        ((TextView) v(o, id)).setText(s);
    }

    static void click(Object o, int id) {
        v(o, id).performClick();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void pick(View select, int i) {
        select.performClick();
        choose(i);
    }

    /** The last shown dialog that is still showing and passes the check; waits for it. */
    static Dialog shown(Predicate<Dialog> check) {
        Dialog[] out = new Dialog[1];
        waitUntil(() -> {
            // Scans every shown dialog on each check and keeps the last match, so a newer dialog
            // wins over an older one that also passes.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && check.test(d)) out[0] = d;
            return out[0] != null;
        });
        return out[0];
    }

    static void choose(int i) {
        ((ListView) shown(d -> d.findViewById(R.id.listView) != null).findViewById(R.id.listView)).performItemClick(null, i, i);
    }

    static MessDialog dialog(String title) {
        return (MessDialog) shown(d -> d instanceof MessDialog && text(d, R.id.txt_title).equals(title));
    }

    static void popup(Fragment f, int take, int button) {
        // Lets a second of looper time pass, then clicks the button inside the latest popup
        // window's content.
        idleFor(1000);
        click(f, take);
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), button);
    }

    static Intent started(Activity a, String action) {
        // Takes the next start-for-result off the queue and checks its action; a null action
        // matches an intent with none, as with the liveness start.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, r.intent.getAction());
        return r.intent;
    }

    static void crop(Activity a) throws Exception {
        Intent c = started(a, "com.android.camera.action.CROP");
        // Writes wallpaper.jpg as the crop output before answering the pending crop request.
        jpeg(FileUtil.getHeadPhotoDir() + "wallpaper.jpg");
        shadowOf(a).receiveResult(c, Activity.RESULT_OK, new Intent());
    }

    static void jpeg(String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Writes an 8×8 ARGB bitmap as JPEG at quality 90; try-with-resources closes the
            // stream even if compress throws.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static void contacts(Fragment f) {
        // Sets type item 0, first relation item 0, second relation item 1, and both names and
        // mobiles.
        pick(v(f, R.id.type), 0);
        pick(v(f, R.id.relation1), 0);
        type(f, R.id.atten1Name, "张三");
        type(f, R.id.atten1Mobile, "13900000001");
        pick(v(f, R.id.relation2), 1);
        type(f, R.id.atten2Name, "李四");
        type(f, R.id.atten2Mobile, "13900000002");
    }

    /** Waits until LoanStep41 has planned its next poll, then lets the 3 s pass. */
    static void pollIn3s(Fragment f41) {
        // Waits for the poll to be planned. After 2.9 s it must still be pending, which shows the
        // delay is not shorter, and the last 0.1 s lets it run.
        waitUntil(() -> polling(f41));
        idleFor(2900);
        assertTrue(polling(f41));
        idleFor(100);
    }

    static boolean polling(Fragment f41) {
        // handler and update are private fields read by reflection; the result is false while
        // handler is still null.
        return get(f41, "handler") != null && ((Handler) get(f41, "handler")).hasCallbacks(get(f41, "update"));
    }

    static JSONObject intentData(Intent i, Class<?> cls) throws Exception {
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Parses the started intent's data extra as JSON after checking its target class.
        return new JSONObject(i.getStringExtra("data"));
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            Field field = o.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
