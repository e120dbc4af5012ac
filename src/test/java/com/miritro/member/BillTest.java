/*
 * Checks the bill screen's consumption and recharge tabs and the recharge-record screen against
 * the card data from the ServerTest base. open passes the card number and merchant name extras the
 * screens read. list and toast hand waitFor a condition, because the replies arrive
 * asynchronously, and row, tv and text read single rows. Each test then compares row texts, amount
 * signs and colours, or the toast shown when a card has no records or is unknown.
 */
package com.miritro.member;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** A card's bill (consumption and recharge tabs) and its recharge records. */
@RunWith(RobolectricTestRunner.class)
public class BillTest extends ServerTest {

	/** The highlight colour of reversals. */
	static int highlight() {
		// Reversal amounts are drawn in the action-bar background colour.
		return RuntimeEnvironment.getApplication().getColor(R.color.color_actionbar_background);
	}

	static <T extends Activity> T open(Class<T> screen, String cardNo, String merchantName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("com.miritro.member.fragmen.CARD_NO", cardNo)
				.putExtra("com.miritro.member.fragmen.MERCHANT_NAME", merchantName);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The pull-to-refresh list with that id once it has rows. */
	static ListView list(final Activity activity, final int id) throws Exception {
		// Both the list view and its adapter appear only after the reply, so both are checked
		// before the cast.
		waitFor(() -> activity.findViewById(id) != null
				&& ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView().getAdapter() != null);
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** Row position of the records (the list adds a header and a footer row). */
	static View row(ListView lv, int position) {
		// getView gets no convert view, so each call inflates a fresh row; record 0 is adapter
		// position 1.
		return lv.getAdapter().getView(position + 1, null, lv);
	}

	static TextView tv(View parent, int id) {
		return (TextView) parent.findViewById(id);
	}

	static String text(View parent, int id) {
		return tv(parent, id).getText().toString();
	}

	static String toast() throws Exception {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// Reads the custom toast layout's toasttext view, so the app's toasts must use that
		// layout.
		return text(ShadowToast.getLatestToast().getView(), R.id.toasttext);
	}

	@Test
	public void billShowsConsumptionThenRechargesOfTheCard() throws Exception {
		BillActivity bill = open(BillActivity.class, "6200020000000001", "鲜果时光水果店");
		ListView lv = list(bill, R.id.lv_consume_record);
		// The four adapter rows are the header, two records and the footer.
		assertEquals(4, lv.getAdapter().getCount());
		View revoke = row(lv, 0), pay = row(lv, 1);
		assertEquals("消费撤销", text(revoke, R.id.tv_consume_type));
		assertEquals("19", text(revoke, R.id.tv_consume_balance));
		// A consumption reversal shows its amount unsigned and highlighted, while a payment shows
		// it with a leading minus.
		assertEquals(highlight(), tv(revoke, R.id.tv_consume_balance).getCurrentTextColor());
		assertEquals("88", text(revoke, R.id.tv_trans_balance));
		assertEquals("扫码消费", text(pay, R.id.tv_consume_type));
		assertEquals("- 19", text(pay, R.id.tv_consume_balance));
		assertEquals("2025-04-02", text(pay, R.id.tv_consume_date));

		((ViewGroup) bill.findViewById(R.id.segment_view)).getChildAt(1).performClick();
		// The second child of the segment view opens the recharge tab, which loads its own list.
		lv = list(bill, R.id.lv_recharge_record);
		// Five rows: the header, three records and the footer.
		assertEquals(5, lv.getAdapter().getCount());
		View alipay = row(lv, 0), reversal = row(lv, 1), online = row(lv, 2);
		assertEquals("支付宝充值", text(alipay, R.id.tv_pay_method));
		assertEquals("+80", text(alipay, R.id.tv_recharge_balance));
		// A normal recharge is black, unlike the highlighted reversal below.
		assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.black), tv(alipay, R.id.tv_recharge_balance).getCurrentTextColor());
		assertEquals("送8", text(alipay, R.id.tv_give_amount));
		assertEquals("88", text(alipay, R.id.tv_balance));
		assertEquals("撤销", text(reversal, R.id.tv_pay_method));
		assertEquals("-50", text(reversal, R.id.tv_recharge_balance));
		assertEquals(highlight(), tv(reversal, R.id.tv_recharge_balance).getCurrentTextColor());
		assertEquals("支付宝在线充值", text(online, R.id.tv_pay_method));
		// A recharge with no gift leaves the gift text empty.
		assertEquals("", text(online, R.id.tv_give_amount));
	}

	@Test
	public void leavingTheConsumptionTabBeforeItsRecordsComeIsNoCrash() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillActivity.class)
				.putExtra("com.miritro.member.fragmen.CARD_NO", "6200020000000001");
		// Only created and started, so the tab is left before the consumption reply arrives.
		BillActivity bill = Robolectric.buildActivity(BillActivity.class, intent).create().start().get();
		((ViewGroup) bill.findViewById(R.id.segment_view)).getChildAt(1).performClick();
		// Makes the tab switch take effect now, before the records return.
		bill.getFragmentManager().executePendingTransactions();
		// the consumption records arrive after their tab was left
		waitFor(() -> !ShadowLog.getLogsForTag("ConsumFragment").isEmpty());
	}

	@Test
	public void aCardWithoutRechargesToastsNoRecord() throws Exception {
		BillActivity bill = open(BillActivity.class, "6200030000000002", "丽人美发沙龙");
		list(bill, R.id.lv_consume_record);
		((ViewGroup) bill.findViewById(R.id.segment_view)).getChildAt(1).performClick();
		// A card without recharges shows the no-record toast instead of an empty list.
		assertEquals("当前无记录", toast());
	}

	@Test
	public void rechargeRecordsShowUnderTheMerchantName() throws Exception {
		RechargeRecordActivity records = open(RechargeRecordActivity.class, "6200010000000001", "悦享咖啡(国贸店)");
		assertEquals("悦享咖啡(国贸店)", text(records.getWindow().getDecorView(), R.id.tv_merchant_name));
		View row = row(list(records, R.id.lv_recharge_record), 0);
		assertEquals("现金充值", text(row, R.id.tv_pay_method));
		// This screen shows amounts with one decimal place, unlike the bill tab's "+80".
		assertEquals("+300.0", text(row, R.id.tv_recharge_balance));
		assertEquals("送30.0", text(row, R.id.tv_give_amount));
		assertEquals("2025-05-01", text(row, R.id.tv_recharge_date));
	}

	@Test
	public void rechargeRecordsOfAnUnknownCardToastNotNetwork() throws Exception {
		open(RechargeRecordActivity.class, "6299990000000000", "");
		// An unknown card is answered with the network-failure toast.
		assertEquals("网络不给力，请稍后再试", toast());
	}
}
