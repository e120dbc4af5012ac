/*
 * Covers the coupon tab, the coupon centre, a coupon's detail and its code screen against the
 * server's seed data. host runs a fragment in a plain FragmentActivity, couponTab waits for its
 * list, and the tests read rows through getView. Receiving coupons in the centre changes the
 * server, which the tab then reflects. The last test restarts the server with two extra coupons to
 * check how detail texts and share choices differ by coupon kind.
 */
package com.miritro.member;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovik.barcode.decode.BarcodeDecoder;
import com.miritro.member.fragment.CouponListFragment;
import com.miritro.member.server.MemberServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The coupon tab, the coupon centre, a coupon's detail and its code. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest extends ServerTest {

	/**
	 * Same reading as BillTest.text, copied here.
	 */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String toast() {
		// Does not wait, so callers must already have a toast; with none, getLatestToast is null
		// and this throws.
		return text(ShadowToast.getLatestToast().getView(), R.id.toasttext);
	}

	static FragmentActivity host(Fragment fragment) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Running the commit now makes fragment.getView() available as soon as host returns.
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity;
	}

	/** The coupon tab's list once loaded. */
	static ListView couponTab(CouponListFragment fragment) throws Exception {
		host(fragment);
		final ListView lv = (ListView) fragment.getView().findViewById(R.id.lv_couspon);
		waitFor(() -> lv.getAdapter() != null);
		return lv;
	}

	static View row(ListView lv, int position) {
		// No header offset here, unlike BillTest.row: position 0 is the first coupon.
		return lv.getAdapter().getView(position, null, lv);
	}

	@Test
	public void couponTabShowsCouponsAndOpensTheDetail() throws Exception {
		CouponListFragment fragment = new CouponListFragment();
		ListView lv = couponTab(fragment);
		assertEquals(2, lv.getAdapter().getCount());
		View d = row(lv, 0);
		assertEquals("代金券", text(d, R.id.textView));
		assertEquals("20元", text(d, R.id.textView2));
		assertEquals("悦享咖啡(国贸店)", text(d, R.id.textView3));
		assertEquals("2张", text(d, R.id.textView4));
		assertEquals("2025-01-01至2030-12-31", text(d, R.id.textView5));
		View z = row(lv, 1);
		assertEquals("折扣券", text(z, R.id.textView));
		assertEquals("8.0折", text(z, R.id.textView2));
		assertEquals("鲜果时光水果店", text(z, R.id.textView3));

		// Clicking a row starts the detail with the coupon model id in the "extra" extra, 502 for
		// this row.
		lv.performItemClick(z, 1, 1);
		Intent next = shadowOf(fragment.getActivity()).getNextStartedActivity();
		assertEquals(CouponDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("502", next.getStringExtra("extra"));
	}

	@Test
	public void noCouponsLeadToTheCouponCentre() throws Exception {
		// Empties the server's coupon data so the tab shows its empty state.
		server.clear("coupons");
		CouponListFragment fragment = new CouponListFragment();
		FragmentActivity activity = host(fragment);
		final View view = fragment.getView();
		// textView10 becoming visible marks the empty state, whose button4 opens the centre.
		waitFor(() -> view.findViewById(R.id.textView10).getVisibility() == View.VISIBLE);
		view.findViewById(R.id.button4).performClick();
		assertEquals(CouponCenterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void couponCentreReceivesAMerchantsCoupons() throws Exception {
		CouponCenterActivity activity = Robolectric.buildActivity(CouponCenterActivity.class).setup().get();
		final ListView lv = (ListView) activity.findViewById(R.id.lv_couspon_center);
		// Four rows: two merchant headers, each followed by its coupon.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4);
		View trial = null;
		for (int i = 0; i < 4; i++) {
			View row = row(lv, i);
			// Only header rows have textView9, so the merchant match finds a header, and the
			// coupon row after it is read before the header's button3 receives its coupons.
			if (row.findViewById(R.id.textView9) != null && text(row, R.id.textView9).equals("丽人美发沙龙")) {
				trial = row(lv, i + 1);
				row.findViewById(R.id.button3).performClick();
			}
		}
		assertEquals("洗剪吹体验券", text(trial, R.id.textView2));
		assertEquals("丽人美发沙龙", text(trial, R.id.textView3));
		assertEquals("长期有效", text(trial, R.id.textView5));
		// After a receipt the toast shows and that merchant's two rows leave the list.
		waitFor(() -> ShadowToast.getLatestToast() != null && lv.getAdapter().getCount() == 2);
		assertEquals("领券成功", toast());
		assertEquals("悦享咖啡(国贸店)", text(row(lv, 0), R.id.textView9));

		// the received coupons are in the coupon tab now
		ListView tab = couponTab(new CouponListFragment());
		// The received coupon comes after the two coupons the member already held.
		View t = row(tab, 2);
		assertEquals("体验券", text(t, R.id.textView));
		assertEquals("洗剪吹体验券", text(t, R.id.textView2));

		// nothing left to receive
		row(lv, 0).findViewById(R.id.button3).performClick();
		waitFor(() -> activity.findViewById(R.id.textView11).getVisibility() == View.VISIBLE);
	}

	static CouponDetailActivity detail(String couponModelId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponDetailActivity.class)
				.putExtra("extra", couponModelId);
		final CouponDetailActivity activity = Robolectric.buildActivity(CouponDetailActivity.class, intent).setup().get();
		// textView18 is filled only after the reply, so non-empty text signals the screen is
		// loaded.
		waitFor(() -> text(activity.getWindow().getDecorView(), R.id.textView18).length() > 0);
		return activity;
	}

	static String[] shareChoices(Activity activity) {
		// Tapping share opens an alert dialog whose list items are the offered choices.
		activity.findViewById(R.id.img_share).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String[] items = new String[dialog.getListView().getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = dialog.getListView().getItemAtPosition(i).toString();
		}
		return items;
	}

	@Test
	public void couponDetailSharesAndShowsTheCode() throws Exception {
		CouponDetailActivity activity = detail("501");
		View v = activity.getWindow().getDecorView();
		assertEquals("20.0元代金券", text(v, R.id.textView18));
		assertEquals("代金券详情", text(v, R.id.quanxiangqing));
		assertEquals("请在2030-12-31之前使用", text(v, R.id.textView6));
		assertEquals("不可与其他券叠加使用", text(v, R.id.textView7));
		assertEquals("满100可使用", text(v, R.id.textView8));
		assertEquals("可用商户:\n悦享咖啡(国贸店)", text(v, R.id.tv_useCompany));

		assertArrayEquals(new String[] {"分享", "转赠"}, shareChoices(activity));
		// The first click picks the first choice and the second clicks the first item of the
		// dialog that opens next, which ends in the toast checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.button).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CouponPayActivity.class.getName(), next.getComponent().getClassName());
		CouponPayActivity pay = Robolectric.buildActivity(CouponPayActivity.class, next).setup().get();
		// The pay screen shows the coupon's code as text.
		assertEquals("880000000001", text(pay.getWindow().getDecorView(), R.id.tv_code));
		ImageView qr = (ImageView) pay.findViewById(R.id.img_qr_code);
		// Decoding the displayed QR bitmap must give the same code, which ties the encoder and
		// decoder together.
		assertEquals("880000000001",
				new BarcodeDecoder().decode(((BitmapDrawable) qr.getDrawable()).getBitmap()).getText());
	}

	@Test
	public void couponDetailTextsAndShareChoicesFollowTheCoupon() throws Exception {
		// the member also holds the trial coupon 503 and the discount coupon 504
		server.stop();
		// The seed is reread from the classpath and the server restarted, because the coupons must
		// exist before the screens load.
		String seed = new String(MemberServer.class.getResourceAsStream("/seed.json").readAllBytes(), StandardCharsets.UTF_8);
		// String.replace inserts the two coupons at the start of each "coupons": [ array, so the
		// seed must contain that exact text with one space.
		server = MemberServer.start(seed.replace("\"coupons\": [", "\"coupons\": ["
				+ "{\"code\": \"880000000103\", \"phone\": \"" + PHONE + "\", \"couponModelId\": 503, \"status\": \"1\"},"
				+ "{\"code\": \"880000000104\", \"phone\": \"" + PHONE + "\", \"couponModelId\": 504, \"status\": \"1\"},"));

		CouponDetailActivity z = detail("502");
		View v = z.getWindow().getDecorView();
		assertEquals("8.0折折扣券", text(v, R.id.textView18));
		assertEquals("折扣券详情", text(v, R.id.quanxiangqing));
		assertEquals("请在2025-06-02之前使用", text(v, R.id.textView6));
		assertEquals("可与其他券叠加使用", text(v, R.id.textView7));
		// The discount coupon offers only sharing.
		assertArrayEquals(new String[] {"分享"}, shareChoices(z));

		// Coupon 504 offers only transfer.
		assertArrayEquals(new String[] {"转赠"}, shareChoices(detail("504")));

		CouponDetailActivity t = detail("503");
		v = t.getWindow().getDecorView();
		assertEquals("洗剪吹体验券", text(v, R.id.textView18));
		assertEquals("体验券详情", text(v, R.id.quanxiangqing));
		assertEquals("永久有效", text(v, R.id.textView6));
		// The trial coupon hides the share button entirely.
		assertEquals(View.GONE, t.findViewById(R.id.img_share).getVisibility());
	}
}
