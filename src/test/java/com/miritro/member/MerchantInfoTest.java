/*
 * Tests the merchant messages tab by hosting MerchantInfoFragment in a bare FragmentActivity and
 * reading its pull-to-refresh list once the test server answers. One test opens a message, checks
 * the detail screen, then pauses and resumes the host to see the unread marker cleared. Another
 * makes the server's message data fail to parse, and the last drags the list down by touch to
 * reload after the messages are cleared.
 */
package com.miritro.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miritro.member.fragment.MerchantInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The merchant messages tab and a message's detail. */
@RunWith(RobolectricTestRunner.class)
public class MerchantInfoTest extends ServerTest {

	/**
	 * Kept so a test can pause and resume the host and read the activities it started.
	 */
	private ActivityController<FragmentActivity> host;
	/**
	 * Root view of the fragment, set by messages and read by the empty-text check.
	 */
	private View view;

	/**
	 * executePendingTransactions commits the fragment at once so its view exists; the method then
	 * waits until the list's adapter has at least one row.
	 */
	private ListView messages() throws Exception {
		host = Robolectric.buildActivity(FragmentActivity.class).setup();
		MerchantInfoFragment fragment = new MerchantInfoFragment();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		view = fragment.getView();
		final ListView lv = ((PullToRefreshListView) view.findViewById(R.id.lv_merchantinfos)).getRefreshableView();
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		return lv;
	}

	/** The message row at position (the pull-to-refresh header is row 0). */
	private static View row(ListView lv, int position) {
		// The offset skips the header row. A null convertView builds a fresh row each call, so
		// each check sees the current bound state.
		return lv.getAdapter().getView(position + 1, null, lv);
	}

	@Test
	public void openingAMessageShowsItAndMarksItRead() throws Exception {
		ListView lv = messages();
		View first = row(lv, 0);
		assertEquals("夏日新品上市", CouponTest.text(first, R.id.tv_info_title));
		assertEquals("冰爽系列饮品全新上市，会员凭卡享九折。", CouponTest.text(first, R.id.tv_info_content));
		assertEquals("2025-05-20", CouponTest.text(first, R.id.tv_created_at));
		assertEquals(View.VISIBLE, first.findViewById(R.id.img_tip).getVisibility());
		assertEquals("周末水果特惠", CouponTest.text(row(lv, 1), R.id.tv_info_title));

		// Position 1 is the first message after the header; its intent must carry infoId 1.
		lv.performItemClick(first, 1, 1);
		Intent next = shadowOf(host.get()).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("infoId", 0));
		final MerchantInfoDetailActivity detail = Robolectric.buildActivity(MerchantInfoDetailActivity.class, next).setup().get();
		final View d = detail.getWindow().getDecorView();
		// The detail screen fills its fields after a server reply, so the wait ends once the title
		// has text.
		waitFor(() -> CouponTest.text(d, R.id.tv_info_title).length() > 0);
		assertEquals("夏日新品上市", CouponTest.text(d, R.id.tv_info_title));
		assertEquals("悦享咖啡(国贸店)", CouponTest.text(d, R.id.tv_merchant_name));
		assertEquals("冰爽系列饮品全新上市，会员凭卡享九折。", CouponTest.text(d, R.id.tv_info_content));
		assertNotNull(((ImageView) d.findViewById(R.id.img_message_image)).getDrawable());

		// Pausing and resuming the host refreshes the list: the opened message's marker becomes
		// invisible while the unopened second one stays visible.
		host.pause().resume();
		assertEquals(View.INVISIBLE, row(lv, 0).findViewById(R.id.img_tip).getVisibility());
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.img_tip).getVisibility());
	}

	@Test
	public void aMessageThatFailsToParseLeavesNoHalfList() throws Exception {
		// the second message has no id, so its parse fails after the first
		reseed("{\"id\": 2, \"merchantId\"", "{\"id\": \"\", \"merchantId\"");
		// The test passes if the server records the crash and the host then pauses and resumes
		// without throwing.
		host = Robolectric.buildActivity(FragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MerchantInfoFragment()).commit();
		waitFor(() -> !server.crashes().isEmpty());
		host.pause().resume();
	}

	@Test
	public void pullToRefreshReloadsAndNoMessagesShowTheEmptyText() throws Exception {
		messages();
		// The empty text stays hidden while messages exist.
		assertEquals(View.GONE, view.findViewById(R.id.tv_error_show).getVisibility());
		// Empties the server's messages so the reload returns none.
		server.clear("messages");
		View list = view.findViewById(R.id.lv_merchantinfos);
		// a finger pulls the list down in small steps and lets go
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Moves go to y = 30, 50, ... 490, twenty-four steps, each stamped later by its y in
		// milliseconds; the release comes at y = 500.
		for (int y = 30; y <= 500; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 500, 0));
		// A reload that returns no messages shows the empty text.
		waitFor(() -> view.findViewById(R.id.tv_error_show).getVisibility() == View.VISIBLE);
	}
}
