/*
 * Walks the recharge path against the test server: SelectCardListActivity picks a card for a
 * merchant, SelectRechargeParamsActivity a recharge option, and PaymentMethodActivity or
 * PaymentMethod a pay type. The Alipay, UnionPay and WeChat paths are steered through static
 * settings on their SDK classes and by marking trades paid on the server. A paid trade leads to
 * SuccessPayActivity, whose balance proves the credit; an unpaid, failed or cancelled one ends in
 * a toast. Most helpers wait through the main looper, except trade, which sleeps so the looper
 * does not run.
 */
package com.miritro.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miritro.member.server.MemberServer;
import com.miritro.member.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.unionpay.uppay.PayActivity;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The recharge path: choosing a card and a recharge option, paying, and the payment checks. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends ServerTest {

	/**
	 * The card the tests expect PHONE to hold at merchant 1; its balance starts at 256.5.
	 */
	private static final String CARD = "6200010000000001";

	/**
	 * Reads both kinds of toast: with a custom view the text comes from its toasttext child,
	 * otherwise from the shadow; null when no toast was shown.
	 */
	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : t.getView() == null ? ShadowToast.getTextOfLatestToast()
				: ((TextView) t.getView().findViewById(R.id.toasttext)).getText().toString();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The array slot lets the lambda keep the intent it polls, since getNextStartedActivity
	 * consumes it and a second call would find nothing.
	 */
	private static Intent started(Activity a) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Taps the middle of a view through the window, as a finger does: the view on top takes it.
	 * Runs the main looper's tasks up to a marker posted after the touch, so the click runs whatever
	 * came before it, and what the click starts goes on only when the test waits.
	 */
	private static void tap(Activity a, int id) {
		// Idling first lets pending layout settle so the view has its final size and place.
		shadowOf(Looper.getMainLooper()).idle();
		View v = a.findViewById(id);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Centre of the view in window coordinates; a view at (20, 400) that is 200 by 48 is
		// tapped at (120, 424).
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View window = a.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Runs what the down event posted before the up event arrives.
		shadowOf(Looper.getMainLooper()).idle();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		boolean[] clicked = new boolean[1];
		// The marker is queued behind what the up event posted, so the loop runs tasks up to and
		// including the click and leaves anything queued later for the test's own waits.
		new Handler(Looper.getMainLooper()).post(() -> clicked[0] = true);
		while (!clicked[0]) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Binds a row of the list and asserts that binding it announced no data change. */
	private static void bindsQuietly(ListView list) {
		// The observer is registered before row 0 is bound, so a data-change notice raised during
		// getView sets the flag.
		boolean[] changed = new boolean[1];
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changed[0] = true;
			}
		});
		list.getAdapter().getView(0, null, list);
		assertFalse(changed[0]);
	}

	/** The number of the trade a pay call opens, waited for without running the main looper. */
	private String trade() throws Exception {
		// Polls up to 1000 times at 10 ms, about ten seconds, and then returns whatever the server
		// holds, possibly null.
		for (int i = 0; i < 1000 && server.lastTrade() == null; i++) {
			Thread.sleep(10);
		}
		return server.lastTrade();
	}

	private static void successShows(Activity a, String balance) throws Exception {
		Intent i = started(a);
		assertEquals(SuccessPayActivity.class.getName(), i.getComponent().getClassName());
		Activity s = Robolectric.buildActivity(SuccessPayActivity.class, i).setup().get();
		// Waits for the balance rather than checking once, because the screen loads it after it
		// opens.
		waitFor(() -> balance.equals(text(s.getWindow().getDecorView(), R.id.activity_pay_success_jine5)));
	}

	private static Intent chooseCard(int merchantId) throws Exception {
		// Returns the first activity the card list starts once it has loaded its cards.
		return started(Robolectric.buildActivity(SelectCardListActivity.class, new Intent().putExtra("merchantId", merchantId)).setup().get());
	}

	@Test
	public void theOnlyCardGoesOnWithItsPlan() throws Exception {
		Intent next = chooseCard(1);
		assertEquals(SelectRechargeParamsActivity.class.getName(), next.getComponent().getClassName());
		// A single card skips the list and goes on with its number, balance, merchant number, card
		// model and discount as extras.
		assertEquals(CARD, next.getStringExtra("cardNO"));
		assertEquals("256.5", next.getStringExtra("balance"));
		assertEquals("M0001", next.getStringExtra("merchantNo"));
		assertEquals(101, next.getIntExtra("oriCardModelId", 0));
		assertEquals(0.9, next.getDoubleExtra("oriDiscount", 0), 0);
	}

	@Test
	public void severalCardsButSecondaryAreListedAndATapGoesOn() throws Exception {
		// Restarts the server on a changed seed: a new card for PHONE with model 102, and the
		// fifth seeded card moved to PHONE as a secondary card.
		server.stop();
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(MemberServer.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		seed.getAsJsonArray("cards").add(JsonParser.parseString("{cardNo:'6200010000000009',phone:'" + PHONE + "',cardModelId:102,type:'m',balance:5,discount:'0.8'}"));
		seed.getAsJsonArray("cards").get(4).getAsJsonObject().addProperty("phone", PHONE); // a secondary card of CARD
		server = MemberServer.start(seed.toString());
		Activity a = Robolectric.buildActivity(SelectCardListActivity.class, new Intent().putExtra("merchantId", 1)).setup().get();
		ListView cards = a.findViewById(R.id.lv_cards);
		waitFor(() -> cards.getAdapter() != null);
		// The list must hold two cards, leaving the secondary one out; tapping position 1 passes
		// the new card and its model on.
		assertEquals(2, cards.getAdapter().getCount());
		cards.performItemClick(null, 1, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("6200010000000009", next.getStringExtra("cardNO"));
		assertEquals(102, next.getIntExtra("oriCardModelId", 0));
	}

	@Test
	public void noMerchantToasts() {
		// No merchantId extra is given, so the screen toasts the merchant error.
		Robolectric.buildActivity(SelectCardListActivity.class, new Intent()).setup();
		assertEquals(str(R.string.common_merchantinfo_error), toast());
	}

	private SelectRechargeParamsActivity rechargeParams() throws Exception {
		SelectRechargeParamsActivity a = Robolectric.buildActivity(SelectRechargeParamsActivity.class, chooseCard(1)).setup().get();
		waitFor(() -> ((ListView) a.findViewById(R.id.pay_method_listview)).getAdapter() != null);
		return a;
	}

	@Test
	public void theMerchantsRechargeOptionsLeadToPayment() throws Exception {
		SelectRechargeParamsActivity a = rechargeParams();
		ListView options = a.findViewById(R.id.pay_method_listview);
		// Three options are listed; row 2 must read recharge 1000.0, gift 200.0, discount 8.0 and
		// its card model name.
		assertEquals(3, options.getAdapter().getCount());
		bindsQuietly(options);
		View row = options.getAdapter().getView(2, null, options);
		assertEquals("1000.0 200.0 8.0 钻石卡", text(row, R.id.tv_recharge) + " " + text(row, R.id.tv_give) + " "
				+ text(row, R.id.tv_discount) + " " + text(row, R.id.tv_cardmodel));
		// Choosing option 0 and pressing next passes its id 1001 and the card on to
		// PaymentMethodActivity.
		options.performItemClick(null, 0, 0);
		a.findViewById(R.id.btn_next).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PaymentMethodActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", next.getStringExtra("rechargeParamId"));
		assertEquals(CARD, next.getStringExtra("cardNO"));
	}

	@Test
	public void nextNeedsAChoiceAndAnotherPlanShowsTheTip() throws Exception {
		SelectRechargeParamsActivity a = rechargeParams();
		// Next with no option chosen only toasts.
		a.findViewById(R.id.btn_next).performClick();
		assertEquals(str(R.string.paymentmethodactivity_please_select_recharge_params), toast());
		ListView options = a.findViewById(R.id.pay_method_listview);
		// Choosing option 2 shows the tip and choosing option 1 hides it again.
		options.performItemClick(null, 2, 2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_tip).getVisibility());
		View row = options.getAdapter().getView(1, null, options);
		RadioButton button = row.findViewById(R.id.radio_btn);
		options.performItemClick(null, 1, 1);
		assertEquals(View.GONE, a.findViewById(R.id.tv_tip).getVisibility());
		assertTrue(button.isChecked());
		// the row recycled for another option shows that option's state, and checks when it is chosen
		options.getAdapter().getView(0, row, options);
		assertFalse(button.isChecked());
		options.performItemClick(null, 0, 0);
		assertTrue(button.isChecked());
	}

	/** PaymentMethodActivity for option 1001 of CARD; taps pay type (-1: none) and next. */
	private static PaymentMethodActivity pay(int payType) {
		// payType is the list position the tests use: 0 for Alipay, 1 for UnionPay, 2 for WeChat.
		Intent i = new Intent().putExtra("rechargeParamId", "1001").putExtra("cardNO", CARD);
		PaymentMethodActivity a = Robolectric.buildActivity(PaymentMethodActivity.class, i).setup().get();
		if (payType >= 0) {
			((ListView) a.findViewById(R.id.lv_pay_type)).performItemClick(null, payType, payType);
		}
		// Tapping through the window, not performClick, lets any view lying over the button take
		// the touch.
		tap(a, R.id.btn_next);
		return a;
	}

	@Test
	public void noPayTypeToasts() {
		// With no pay type chosen, pressing next only toasts, and binding the type list raises no
		// data change.
		bindsQuietly(pay(-1).findViewById(R.id.lv_pay_type));
		assertEquals(str(R.string.paymentmethodactivity_please_select_pay_type), toast());
	}

	@Test
	public void alipayUnpaidFailsAndTheBalanceStays() throws Exception {
		// No result status is set on PayTask, so the payment fails with a toast and the server
		// balance stays 256.5.
		pay(0);
		waitFor(() -> "支付失败".equals(toast()));
		assertEquals(256.5, server.balance(CARD), 0);
	}

	@Test
	public void alipayPaidCreditsAmountAndGift() throws Exception {
		// With status "9000" and the trade marked paid, the success screen shows 366.5, 110 more
		// than the starting balance.
		PayTask.setResultStatus("9000");
		PaymentMethodActivity a = pay(0);
		server.markPaid(trade());
		successShows(a, "366.5");
	}

	/** Runs the UnionPay stand-in's pay screen that a started and hands its result back. */
	private static void unionPay(Activity a) throws Exception {
		Intent i = started(a);
		// Sets up the activity the pay call started and feeds its result code and intent back to
		// the paying activity.
		Activity p = Robolectric.buildActivity(PayActivity.class, i).setup().get();
		shadowOf(a).receiveResult(i, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	@Test
	public void unionPayCancelledToasts() throws Exception {
		// No pay result is set, so the answer handed back produces the cancelled toast.
		unionPay(pay(1));
		assertEquals("用户取消了支付", toast());
	}

	@Test
	public void unionPayPaidGoesThroughTheCheck() throws Exception {
		PayActivity.setPayResult("success");
		PaymentMethodActivity a = pay(1);
		unionPay(a);
		server.markPaid(trade());
		successShows(a, "366.5");
	}

	@Test
	public void weixinNotInstalledAndItsPaidReplyOpensSuccess() throws Exception {
		// The WeChat call fails with a toast but keeps WXPayEntryActivity.tradeNo; once that trade
		// is marked paid, a reply with errCode 0 opens success and tradeNo is cleared.
		pay(2);
		waitFor(() -> "调起微信失败".equals(toast()));
		server.markPaid(WXPayEntryActivity.tradeNo);
		successShows(weixinReply(0), "366.5");
		assertNull(WXPayEntryActivity.tradeNo);
	}

	/** WXPayEntryActivity started as WeChat would with a pay response. */
	private static Activity weixinReply(int errCode) {
		// Puts the command type and base response error code that WXPayEntryActivity reads a pay
		// reply from.
		Intent i = new Intent().putExtra("_wxapi_command_type", 5).putExtra("_wxapi_baseresp_errcode", errCode);
		return Robolectric.buildActivity(WXPayEntryActivity.class, i).setup().get();
	}

	@Test
	public void weixinUnpaidFailedOrCancelledRepliesToast() throws Exception {
		pay(2);
		waitFor(() -> "调起微信失败".equals(toast()));
		// errCode 0 with the trade still unpaid clears tradeNo and toasts failure; -1 toasts the
		// pay error string and -2 the cancel string.
		weixinReply(0);
		waitFor(() -> WXPayEntryActivity.tradeNo == null);
		assertEquals("支付失败", toast());
		weixinReply(-1);
		assertEquals(str(R.string.common_pay_error), toast());
		weixinReply(-2);
		assertEquals(str(R.string.common_pay_cancle), toast());
	}

	@Test
	public void weixinOrderWithRetcodeOrWithoutTradeNoToasts() throws Exception {
		// The order server built by answer replies from data[0], so changing the slot before each
		// pay changes that order reply.
		String[] data = {"{}"};
		HttpServer order = answer(data);
		// A reply with retcode makes the toast join a fixed prefix with retmsg.
		data[0] = "{\"retcode\":-1,\"retmsg\":\"签名错误\"}";
		pay(2);
		waitFor(() -> "返回错误签名错误".equals(toast()));
		// Every order field is present but no trade number, so the toast is the
		// missing-information string.
		data[0] = "{\"partnerid\":\"1\",\"prepayid\":\"2\",\"noncestr\":\"3\",\"timestamp\":\"4\",\"package\":\"5\",\"sign\":\"6\"}";
		pay(2);
		waitFor(() -> str(R.string.common_lack_info).equals(toast()));
		order.stop(0);
	}

	@Test
	public void paymentMethodShowsTheCardAndPaysByAlipay() throws Exception {
		// PaymentMethod shows the card balance and two options, and its sure button needs an
		// option first and then a pay type.
		PaymentMethod a = Robolectric.buildActivity(PaymentMethod.class, new Intent().putExtra("cardNO", CARD)).setup().get();
		ListView options = a.findViewById(R.id.pay_method_listview);
		waitFor(() -> options.getAdapter() != null);
		assertEquals("256.5", text(a.getWindow().getDecorView(), R.id.balance_charge));
		assertEquals(2, options.getAdapter().getCount());
		bindsQuietly(options);
		tap(a, R.id.sure_pay);
		assertEquals(str(R.string.paymentmethodactivity_please_select_recharge_params), toast());
		options.performItemClick(null, 1, 1);
		tap(a, R.id.sure_pay);
		assertEquals(str(R.string.paymentmethodactivity_please_select_pay_type), toast());
		((ListView) a.findViewById(R.id.lv_pay_type)).performItemClick(null, 0, 0);
		PayTask.setResultStatus("9000");
		tap(a, R.id.sure_pay);
		server.markPaid(trade());
		// The paid trade lifts the balance to 836.5, 580 above the starting 256.5.
		successShows(a, "836.5");
	}
}
