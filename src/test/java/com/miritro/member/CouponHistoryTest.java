/*
 * Checks the used-coupon list and the POS order detail against the server's seed data. The list
 * test reads each row's merchant, coupon line, discount and time. With the coupon logs cleared,
 * the list stays without an adapter and no toast appears. order opens the detail for a POS order
 * id and waits until the merchant name is filled in. The two order tests then compare the amount
 * fields and whether the card rows are shown.
 */
package com.miritro.member;

import static com.miritro.member.SlaveCardsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The member's coupon uses and the detail of a POS order paid with coupons. */
@RunWith(RobolectricTestRunner.class)
public class CouponHistoryTest extends ServerTest {

	@Test
	public void listsEachCouponUse() throws Exception {
		Activity activity = Robolectric.buildActivity(UsedCouponListActivity.class).setup().get();
		final ListView lv = (ListView) activity.findViewById(R.id.lv_useCoupon);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(3, lv.getAdapter().getCount());
		// Expected rows are merchant, coupon line, discount text and time, newest first; the trial
		// coupon has no discount text.
		String[][] rows = { { "丽人美发沙龙", "体验券1张", "", "2025-05-06 11:00:00" },
				{ "鲜果时光水果店", "使用折扣券1张", "优惠金额:￥12.00元", "2025-04-28 17:30:00" },
				{ "悦享咖啡(国贸店)", "使用代金券1张", "优惠金额:￥20.00元", "2025-04-25 12:10:00" } };
		for (int i = 0; i < rows.length; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			assertEquals(rows[i][0], text(row, R.id.textView12));
			assertEquals(rows[i][1], text(row, R.id.textView14));
			assertEquals(rows[i][2], text(row, R.id.textView15));
			assertEquals(rows[i][3], text(row, R.id.textView13));
		}
	}

	@Test
	public void noUsesShowsNoToast() throws Exception {
		// Empties the server's coupon logs before the screen asks for them.
		server.clear("couponLogs");
		Activity activity = Robolectric.buildActivity(UsedCouponListActivity.class).setup().get();
		// With no list or toast to wait for, the progress dialog being hidden marks the end of the
		// request.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertNull(ShadowToast.getLatestToast());
		// An empty reply leaves the list without an adapter.
		assertNull(((ListView) activity.findViewById(R.id.lv_useCoupon)).getAdapter());
	}

	private static Activity order(String id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UseCouponDetailActivity.class)
				.putExtra("posOrderId", id);
		final Activity activity = Robolectric.buildActivity(UseCouponDetailActivity.class, intent).setup().get();
		// The merchant name is filled only after the order reply, so non-empty text signals the
		// screen is loaded.
		waitFor(() -> text(activity.getWindow().getDecorView(), R.id.activity_pay_success_merchantName).length() > 0);
		return activity;
	}

	@Test
	public void posOrderWithACardShowsItsNumberAndBalance() throws Exception {
		View v = order("1").getWindow().getDecorView();
		assertEquals("悦享咖啡(国贸店)", text(v, R.id.activity_pay_success_merchantName));
		assertEquals("￥120.00元", text(v, R.id.activity_pay_success_jine2));
		assertEquals("1", text(v, R.id.activity_pay_success_jine));
		assertEquals("￥20.00元", text(v, R.id.activity_pay_success_time));
		assertEquals("￥90.00元", text(v, R.id.activity_pay_success_jine5));
		assertEquals("0001", text(v, R.id.textView16));
		assertEquals("￥256.50元", text(v, R.id.textView17));
	}

	@Test
	public void posOrderWithoutACardHidesTheCardRows() throws Exception {
		View v = order("2").getWindow().getDecorView();
		assertEquals("￥48.00元", text(v, R.id.activity_pay_success_jine5));
		// An order paid without a card hides both card rows.
		assertEquals(View.GONE, v.findViewById(R.id.relativeLayout).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.relativeLayout2).getVisibility());
	}
}
