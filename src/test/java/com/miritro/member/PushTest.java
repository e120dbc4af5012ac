/*
 * Sends the push service's broadcast actions to the app's own receiver and checks which activity
 * it starts. send delivers each broadcast, idles the main looper so the receiver handles it, and
 * returns the next started activity or null. Messages carry JSON whose custom_content object has a
 * type that picks the screen, clicks carry custom_content as that JSON itself, and a successful
 * bind reports the channel id to the server for the logged-in phone.
 */
package com.miritro.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.baidu.android.pushservice.PushMessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push receiver, driven by the push service's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setPackage limits delivery to this app. getNextStartedActivity consumes the intent it
	 * returns, so each call sees only what this broadcast started.
	 */
	private Intent send(Intent broadcast) {
		app.sendBroadcast(broadcast.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private Intent message(String message) {
		return send(new Intent(PushMessageReceiver.ACTION_MESSAGE).putExtra("message", message));
	}

	private Intent click(String customContent) {
		return send(new Intent(PushMessageReceiver.ACTION_NOTIFICATION_CLICK).putExtra("custom_content", customContent));
	}

	/**
	 * A bind result arrives as ACTION_RECEIVE with method_bind, an error code and a channel id.
	 */
	private void bind(int errorCode, String channelId) {
		send(new Intent(PushMessageReceiver.ACTION_RECEIVE).putExtra("method", "method_bind")
				.putExtra("error_code", errorCode).putExtra("channel_id", channelId));
	}

	private static void assertOpens(Class<?> screen, Intent started) {
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}

	@Test
	public void bindSendsTheChannelIdOnlyOnSuccess() throws Exception {
		// A failed bind (code 1) before login reports nothing; after login a bind with code 0
		// stores channel-ok for that phone, and PHONE gets nothing.
		bind(1, "channel-failed");
		login("13900139000");
		bind(0, "channel-ok");
		waitFor(() -> server.phoneId("13900139000") != null);
		assertEquals("channel-ok", server.phoneId("13900139000"));
		assertNull(server.phoneId(PHONE));
	}

	@Test
	public void messagesOpenTheirScreens() {
		// openCard opens MemberActivity with mark set to "push".
		Intent open = message("{\"custom_content\":{\"type\":\"openCard\"}}");
		assertOpens(MemberActivity.class, open);
		assertEquals("push", open.getStringExtra("mark"));

		Intent order = message("{\"custom_content\":{\"type\":\"posOrder\",\"posOrderId\":\"1\"}}");
		assertOpens(UseCouponDetailActivity.class, order);
		assertEquals("1", order.getStringExtra("posOrderId"));

		Intent pay = message("{\"custom_content\":{\"type\":\"memberCardPay\",\"amount\":45.5,\"cardNo\":\"6200010000000001\","
				+ "\"merchantName\":\"悦享咖啡(国贸店)\",\"logo\":\"newlogo_m1.png\",\"cardBalance\":\"256.5\"}}");
		assertOpens(UseCardsDetailActivity.class, pay);
		assertEquals(45.5, pay.getDoubleExtra("amount", 0), 0);
		assertEquals("6200010000000001", pay.getStringExtra("cardNo"));
		assertEquals("悦享咖啡(国贸店)", pay.getStringExtra("merchantName"));
		assertEquals("newlogo_m1.png", pay.getStringExtra("logo"));
		assertEquals("256.5", pay.getStringExtra("cardBalance"));

		// Each of the three transaction types opens the result screen carrying its own type and
		// the transLogId.
		for (String type : new String[] { "recharge", "revoke", "rechargeRevoke" }) {
			Intent result = message("{\"custom_content\":{\"type\":\"" + type + "\",\"transLogId\":\"3\"}}");
			assertOpens(SuccessPayActivity.class, result);
			assertEquals(type, result.getStringExtra("type"));
			assertEquals("3", result.getStringExtra("transLogId"));
		}
	}

	@Test
	public void notificationClicksOpenTheMessageOrTheOrder() {
		// A click's custom_content is the object itself; promotion opens the message detail with
		// pushMsgId turned into the int infoId 2.
		Intent promotion = click("{\"type\":\"promotion\",\"pushMsgId\":\"2\"}");
		assertOpens(MerchantInfoDetailActivity.class, promotion);
		assertEquals(2, promotion.getIntExtra("infoId", 0));

		Intent order = click("{\"type\":\"posOrder\",\"posOrderId\":\"2\"}");
		assertOpens(UseCouponDetailActivity.class, order);
		assertEquals("2", order.getStringExtra("posOrderId"));
	}

	@Test
	public void withoutCustomContentOrJsonNothingOpens() {
		// JSON without custom_content, text that is not JSON and a null extra must each start
		// nothing.
		assertNull(message("{\"title\":\"会员卡开卡成功\"}"));
		assertNull(message("会员卡开卡成功"));
		assertNull(click("会员卡开卡成功"));
		assertNull(click(null));
	}
}
