/*
 * Tests the bills list in BillActivity. On the stub server a user is authorised, given a bank card
 * and one loan; then the unpaid-bills fragment is checked, repaid, refreshed and fed payment
 * replies directly. openBills waits for 3 unpaid rows. Each later borrow followed by a reload
 * raises the count to 6, and that is how the tests detect a reload.
 */
package com.mivelio.qianmi;

import static com.mivelio.qianmi.ServerFlow.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mivelio.qianmi.model.ui.diy.dialog.MessDialog;
import com.mivelio.qianmi.view.bill.BillActivity;
import com.mivelio.qianmi.view.main.ListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class BillsTest extends AppTest {
    private ListFragment f;
    private ListView lv;

    private void openBills(String mobile) throws Exception {
        ServerFlow.authorise(this, mobile);
        ServerFlow.bindCard();
        ServerFlow.borrow();
        // The bill list fragment is looked up by its tag bill_list.
        BillActivity a = Robolectric.buildActivity(BillActivity.class).setup().get();
        f = (ListFragment) a.getSupportFragmentManager().findFragmentByTag("bill_list");
        lv = ((PullToRefreshListView) f.getView().findViewById(R.id.listView2)).getRefreshableView();
        // One loan shows as 3 rows, matching the period 1/3 checked below.
        waitUntil(() -> unpaid().getCount() == 3);
    }

    private ListAdapter unpaid() {
        ListAdapter ad = lv.getAdapter();
        // ListView wraps its adapter when it has header or footer views, so the inner adapter is
        // unwrapped to count only bill rows.
        return ad instanceof WrapperListAdapter ? ((WrapperListAdapter) ad).getWrappedAdapter() : ad;
    }

    private static String shownMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives the message only while the latest dialog is a showing MessDialog; a dismissed
        // dialog or any other kind reads as null.
        return d instanceof MessDialog && d.isShowing() ? text(d.getWindow().getDecorView(), R.id.txt_msg) : null;
    }

    // The unpaid bills show; repay goes through BillRepayOrder to the payment, whose unpaid reply shows in a dialog; a pull reloads
    @Test
    public void unpaidBillsAndRepay() throws Exception {
        openBills("13800000003");
        // Builds the first row view straight from the adapter, without a layout pass.
        View row = unpaid().getView(0, null, lv);
        assertEquals("借款金额：1000.00元", text(row, R.id.item1));
        assertEquals("期数：1/3", text(row, R.id.item4));
        row.findViewById(R.id.item_btn).performClick();
        // The repay button's path ends in a MessDialog that shows the payment's unpaid reply.
        waitUntil(() -> "用户取消支付".equals(shownMessage()));
        // A second loan on the server means a reload has to show 6 rows; the private refresh
        // listener is called by reflection.
        ServerFlow.borrow();
        Field lf = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        lf.setAccessible(true);
        PullToRefreshBase<?> pull = f.getView().findViewById(R.id.listView2);
        ((PullToRefreshBase.OnRefreshListener) lf.get(pull)).onRefresh(pull);
        waitUntil(() -> unpaid().getCount() == 6);
    }

    // ListFragment's payment reply branches: 0000 -> toast + refresh, 2008 PROCESSING / other codes -> dialog with ret_msg
    @Test
    public void paymentReplyBranches() throws Exception {
        openBills("13800000004");
        // The fragment's private Handler is taken by reflection so that payment replies can be
        // posted to it as message 1 with a JSON string.
        Field hf = ListFragment.class.getDeclaredField("mHandler");
        hf.setAccessible(true);
        Handler h = (Handler) hf.get(f);
        ServerFlow.borrow();
        // Code 0000 shows the success toast and reloads, seen as 6 rows, and opens no dialog.
        h.obtainMessage(1, "{\"ret_code\":\"0000\",\"ret_msg\":\"ok\"}").sendToTarget();
        waitUntil(() -> unpaid().getCount() == 6);
        assertEquals("还款成功！", ShadowToast.getTextOfLatestToast());
        assertNull(shownMessage());

        // 2008 with result_pay processing shows ret_msg in a dialog.
        h.obtainMessage(1, "{\"ret_code\":\"2008\",\"ret_msg\":\"处理中\",\"result_pay\":\"processing\"}").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("处理中", shownMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // The earlier dialog was dismissed first, so null here shows that 2008 with FAILURE opens
        // no new dialog.
        h.obtainMessage(1, "{\"ret_code\":\"2008\",\"ret_msg\":\"失败\",\"result_pay\":\"FAILURE\"}").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownMessage());
        // Any other code shows its ret_msg.
        h.obtainMessage(1, "{\"ret_code\":\"1004\",\"ret_msg\":\"余额不足\"}").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("余额不足", shownMessage());
    }
}
