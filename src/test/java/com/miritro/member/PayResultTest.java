/*
 * Opens SuccessPayActivity for a transaction type and record id and compares its fields with the
 * test server's records, and opens UseCardsDetailActivity from the extras a card payment push
 * carries. result waits until the date field has text or the server has recorded a crash, so a
 * test can also see an unknown type leave the screen empty. Text and highlight colour are read
 * with BillTest's helpers.
 */
package com.miritro.member;

import static com.miritro.member.BillTest.highlight;
import static com.miritro.member.BillTest.tv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The payment result screen of a recharge, consumption or reversal, and a pushed card payment. */
@RunWith(RobolectricTestRunner.class)
public class PayResultTest extends ServerTest {

	/** The result screen of that type and record, once its request has been answered. */
	private SuccessPayActivity result(String type, String transLogId) throws Exception {
		// type chooses which result is loaded and transLogId names the record on the server.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuccessPayActivity.class)
				.putExtra("type", type).putExtra("transLogId", transLogId);
		final SuccessPayActivity screen = Robolectric.buildActivity(SuccessPayActivity.class, intent).setup().get();
		// A filled date marks a loaded answer; a server crash also ends the wait, so the empty
		// case returns without a date.
		waitFor(() -> text(screen, R.id.activity_pay_success_data).length() > 0 || !server.crashes().isEmpty());
		return screen;
	}

	/**
	 * Reads through the window's decor view with BillTest.text.
	 */
	private static String text(Activity screen, int id) {
		return BillTest.text(screen.getWindow().getDecorView(), id);
	}

	@Test
	public void aRechargeResultShowsAmountGiftBalanceAndCard() throws Exception {
		SuccessPayActivity screen = result("recharge", "1");
		assertEquals("充值成功", text(screen, R.id.tv_title));
		// Whole amounts show with a ￥ sign and no decimals, as ￥300.
		assertEquals("￥300", text(screen, R.id.activity_pay_success_sure_text));
		// Only recharge shows the gift row, here 30; consume hides it.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_give_amount).getVisibility());
		assertEquals("30", text(screen, R.id.tv_give_amount));
		assertEquals("256.5", text(screen, R.id.activity_pay_success_jine5));
		assertEquals("0000001", text(screen, R.id.activity_pay_success_jine2));
		assertEquals("悦享咖啡(国贸店)", text(screen, R.id.activity_pay_success_merchantName));
		assertEquals("2025-05-01", text(screen, R.id.activity_pay_success_data));
		assertEquals("10:00:00", text(screen, R.id.activity_pay_success_time));
		// The confirm button finishes the screen.
		screen.findViewById(R.id.activity_pay_success_btn_sure).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void consumptionAndReversalResults() throws Exception {
		SuccessPayActivity screen = result("consume", "1");
		assertEquals("消费成功", text(screen, R.id.tv_title));
		assertEquals(View.GONE, screen.findViewById(R.id.rl_give_amount).getVisibility());
		assertEquals("￥45", text(screen, R.id.activity_pay_success_sure_text));

		// Both revocations show their amount in the highlight colour; the recharge revocation
		// shows a negative amount, ￥-50, and a balance of 88.
		screen = result("revoke", "4");
		assertEquals("￥19", text(screen, R.id.activity_pay_success_sure_text));
		assertEquals(highlight(), tv(screen.getWindow().getDecorView(), R.id.activity_pay_success_sure_text).getCurrentTextColor());

		screen = result("rechargeRevoke", "5");
		assertEquals("充值撤销成功", text(screen, R.id.tv_title));
		assertEquals("￥-50", text(screen, R.id.activity_pay_success_sure_text));
		assertEquals(highlight(), tv(screen.getWindow().getDecorView(), R.id.activity_pay_success_sure_text).getCurrentTextColor());
		assertEquals("88", text(screen, R.id.activity_pay_success_jine5));
	}

	@Test
	public void anUnknownTypeFillsNothing() throws Exception {
		// "transfer" matches no handled type, so title, amount and merchant all stay empty.
		SuccessPayActivity screen = result("transfer", "1");
		assertEquals("", text(screen, R.id.tv_title));
		assertEquals("", text(screen, R.id.activity_pay_success_sure_text));
		assertEquals("", text(screen, R.id.activity_pay_success_merchantName));
	}

	@Test
	public void aPushedCardPaymentIsShownAndItsButtonCloses() throws Exception {
		// amount is put as a double and is shown as 45.0.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UseCardsDetailActivity.class)
				.putExtra("type", "memberCardPay").putExtra("amount", 45.0).putExtra("cardNo", "6200010000000001")
				.putExtra("merchantName", "悦享咖啡(国贸店)").putExtra("logo", "logo_m1.png").putExtra("cardBalance", "256.5");
		UseCardsDetailActivity screen = Robolectric.buildActivity(UseCardsDetailActivity.class, intent).setup().get();
		assertEquals("支付成功", text(screen, R.id.activity_pay_result));
		assertEquals("45.0", text(screen, R.id.textView19));
		assertEquals("悦享咖啡(国贸店)", text(screen, R.id.activity_pay_success_merchantName));
		// Only the last four digits of the card number, 0001, are shown.
		assertEquals("0001", text(screen, R.id.textView16));
		assertEquals("256.5", text(screen, R.id.textView17));
		screen.findViewById(R.id.activity_pay_but).performClick();
		assertTrue(screen.isFinishing());
	}
}
