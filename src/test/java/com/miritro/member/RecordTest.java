/*
 * Opens the consume and recharge record screens against the server that ServerTest starts with the
 * demo member logged in, and checks row counts and the texts of chosen rows. Each online run then
 * polls the matching cache helper for its expected row count, switches the network off and reopens
 * the screen to check the records still come back. A last test goes offline with nothing cached
 * and expects the same toast from both screens.
 */
package com.miritro.member;

import static com.miritro.member.BillTest.list;
import static com.miritro.member.BillTest.row;
import static com.miritro.member.BillTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.miritro.member.db.ConsumeDatabaseHelper;
import com.miritro.member.db.RechargeDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The member's consumption and recharge records over all cards, cached for offline use. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest extends ServerTest {

	/**
	 * setup() takes the activity through create, start and resume and makes it visible, so a list
	 * filled in those steps is ready on return.
	 */
	private static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/**
	 * Only the shadow's default-network flag changes, so every screen opened after this call sees
	 * no active network.
	 */
	private static void offline() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
	}

	@Test
	public void consumeRecordsOfAllCardsAreShownAndCachedForOffline() throws Exception {
		ListView lv = list(open(MyConsumeRecordActivity.class), R.id.lv_consume_record);
		assertEquals(7, lv.getAdapter().getCount());
		View newest = row(lv, 0);
		assertEquals("悦享咖啡(国贸店)", text(newest, R.id.tv_merchant_name));
		assertEquals("-45", text(newest, R.id.tv_consume_balance));
		assertEquals("256.5", text(newest, R.id.tv_balance));
		assertEquals("丽人美发沙龙", text(row(lv, 4), R.id.tv_merchant_name));
		final ConsumeDatabaseHelper cache = new ConsumeDatabaseHelper(RuntimeEnvironment.getApplication());
		// Polled rather than asserted once, since the cache rows may be written after the list is
		// already shown; going offline before they land would leave the offline screen with less
		// to read.
		waitFor(() -> cache.query().size() == 5);

		offline();
		lv = list(open(MyConsumeRecordActivity.class), R.id.lv_consume_record);
		assertEquals(7, lv.getAdapter().getCount());
		assertEquals("悦享咖啡(国贸店)", text(row(lv, 0), R.id.tv_merchant_name));
		assertEquals("2025-05-12", text(row(lv, 0), R.id.tv_consume_date));
	}

	@Test
	public void rechargeRecordsAreShownCachedAndASwipeRightCloses() throws Exception {
		ListView lv = list(open(MyRechargeRecordActivity.class), R.id.lv_recharge_record);
		assertEquals(6, lv.getAdapter().getCount());
		View newest = row(lv, 0);
		assertEquals("悦享咖啡(国贸店)", text(newest, R.id.tv_merchant_name));
		assertEquals("+300", text(newest, R.id.tv_recharge_balance));
		assertEquals("送30", text(newest, R.id.tv_give_amount));
		assertEquals("-50", text(row(lv, 2), R.id.tv_recharge_balance));
		final RechargeDatabaseHelper cache = new RechargeDatabaseHelper(RuntimeEnvironment.getApplication());
		waitFor(() -> cache.query().size() == 4);

		offline();
		MyRechargeRecordActivity screen = open(MyRechargeRecordActivity.class);
		lv = list(screen, R.id.lv_recharge_record);
		assertEquals("鲜果时光水果店", text(row(lv, 1), R.id.tv_merchant_name));
		View body = screen.findViewById(R.id.body_text);
		// A press at x 100 and a release at x 400 on the same y, 10 ms apart, make a 300-pixel
		// rightward swipe over the body view, which finishes the screen.
		body.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 20, 0));
		body.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 400, 20, 0));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anEmptyCacheOfflineToastsNoRecord() throws Exception {
		// Nothing has loaded in this test before the network goes off, so neither screen has
		// cached rows to fall back on.
		offline();
		open(MyConsumeRecordActivity.class);
		assertEquals("当前无记录", BillTest.toast());
		// Clears the consume screen's toast so the next check can only pass on a toast raised by
		// the recharge screen.
		ShadowToast.reset();
		open(MyRechargeRecordActivity.class);
		assertEquals("当前无记录", BillTest.toast());
	}
}
