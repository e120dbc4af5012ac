/*
 * Exercises MemberActivity and its fragments against the test server. It covers tab switching and
 * the scan result dialog, and a card list ordered around a seeded GPS location and shown again
 * from storage once the network is marked disconnected. It also covers a card package fragment
 * restored from the back stack, a reload whose parse fails partway, the no-card text for a member
 * without cards, and the QR code on the pay screen. Tests wait on the server through waitFor and
 * read labels through text.
 */
package com.miritro.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovik.barcode.decode.BarcodeDecoder;
import com.miritro.member.fragment.CardListFragment;
import com.miritro.member.fragment.CardPackageFragment;
import com.miritro.member.fragment.MerchantInfoFragment;
import com.miritro.member.model.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MemberActivityTest extends ServerTest {

	/**
	 * Reads the current text of a view by id; the cast throws ClassCastException if the id names a
	 * view that is not a TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void opensOnCardsSwitchesToMessagesAndShowsScans() throws Exception {
		MemberActivity activity = Robolectric.setupActivity(MemberActivity.class);
		// The cards tab is the starting content, since its card list container exists.
		assertTrue(activity.findViewById(R.id.fragment_kq) != null);
		activity.findViewById(R.id.tv_tab_messages).performClick();
		// Idling the main looper lets the fragment transaction from the tab click commit before
		// the content is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_member_content) instanceof MerchantInfoFragment);
		activity.findViewById(R.id.tv_tab_cards).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.findViewById(R.id.fragment_kq) != null);
		activity.findViewById(R.id.iv_scan).performClick();
		// Hands back a scan result as if the started scanner finished with RESULT_OK; the dialog
		// tip must read the scan-result prefix followed by the number.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("scanResult", "6225880112345678"));
		assertEquals(activity.getString(R.string.member_scan_result) + "6225880112345678",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tip)).getText().toString());
	}

	@Test
	public void cardsNearestFirstSavedAndShownOffline() throws Exception {
		// Seeds the last GPS location the app can read, longitude 116.31 and latitude 39.99, so
		// the card order depends on distance from this point.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(116.31);
		here.setLatitude(39.99);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		MemberActivity activity = Robolectric.setupActivity(MemberActivity.class);
		// The first wait lets the initial load fill a merchant name; the explicit reload must then
		// settle on the expected merchant as the first card.
		waitFor(() -> !text(activity, R.id.tv_merchant_name).isEmpty());
		CardListFragment cards = (CardListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.fl_member_content).getChildFragmentManager().findFragmentById(R.id.fragment_kq);
		cards.loadCardInfoFromService();
		waitFor(() -> text(activity, R.id.tv_merchant_name).equals("丽人美发沙龙"));
		// The card label shows the last seven digits of 6200030000000002, that is 0000002,
		// followed by the discount written as 8.50.
		assertEquals("0000002  (8.50 折)", text(activity, R.id.tv_cardNO));
		assertEquals("520", text(activity, R.id.tv_balance));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_second_card_tip).getVisibility());
		ListView list = (ListView) activity.findViewById(R.id.lv_cardListView);
		assertEquals(2, list.getAdapter().getCount());

		// Tapping the first card's area opens PayActivity with its merchant name, full card number
		// and type "s".
		activity.findViewById(R.id.rl_first_business).performClick();
		Intent pay = shadowOf(activity).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("丽人美发沙龙", pay.getStringExtra(CardListFragment.MERCHANT_NAME));
		assertEquals("6200030000000002", pay.getStringExtra(CardListFragment.CARD_NO));
		assertEquals("s", pay.getStringExtra("type"));

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the active network marked disconnected, a freshly set up activity still shows the
		// same merchant and two rows, which can only come from data stored by the earlier load.
		shadowOf(connectivity.getActiveNetworkInfo()).setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
		MemberActivity offline = Robolectric.setupActivity(MemberActivity.class);
		assertEquals("丽人美发沙龙", text(offline, R.id.tv_merchant_name));
		assertEquals(2, ((ListView) offline.findViewById(R.id.lv_cardListView)).getAdapter().getCount());
	}

	@Test
	public void cardPackageBackFromTheBackStackHoldsOneCardList() throws Exception {
		CardPackageFragment pack = new CardPackageFragment();
		// CouponTest.host attaches the fragment to an activity. Replacing it with a blank fragment
		// on the back stack and popping it rebuilds its view; the container must then hold exactly
		// one child, not a second card list added to the first.
		FragmentManager fm = CouponTest.host(pack).getSupportFragmentManager();
		fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
		fm.executePendingTransactions();
		fm.popBackStackImmediate();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewGroup) pack.getView().findViewById(R.id.fragment_kq)).getChildCount());
	}

	@Test
	public void aCardThatFailsToParseLeavesRowsThatOpenTheirOwnCards() throws Exception {
		MemberActivity activity = Robolectric.setupActivity(MemberActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.lv_cardListView);
		// Waits until no dialog is showing and the list has an adapter, so the first load is over
		// before the server data is changed.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing) && list.getAdapter() != null);
		// one card's balance is no number, so the reload's parse fails midway
		reseed("\"type\": \"m\", \"balance\": 88.0", "\"type\": \"m\", \"balance\": \"\"");
		((CardListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_member_content)
				.getChildFragmentManager().findFragmentById(R.id.fragment_kq)).loadCardInfoFromService();
		// The server records a crash when the reload's parse fails; what follows checks the list
		// is still usable.
		waitFor(() -> !server.crashes().isEmpty());
		// Clicking row 1 must start a screen whose card number extra equals the card the adapter
		// holds at position 1, so rows and their cards stay in step after the failed reload.
		list.performItemClick(null, 1, 1);
		assertEquals(((Card) list.getAdapter().getItem(1)).getCardNo(),
				shadowOf(activity).getNextStartedActivity().getStringExtra(CardListFragment.CARD_NO));
	}

	@Test
	public void memberWithoutCardsSeesTheText() throws Exception {
		// Logs in as the phone that must see the no-card text instead of a card list.
		login("13600136000");
		MemberActivity activity = Robolectric.setupActivity(MemberActivity.class);
		String none = activity.getString(R.string.cardpagefragment_no_card);
		// Passes once the error view shows the no-card string.
		waitFor(() -> text(activity, R.id.tv_error_show).equals(none));
	}

	@Test
	public void payScreenShowsCardAndItsQrCode() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
				.putExtra(CardListFragment.MERCHANT_NAME, "悦享咖啡(国贸店)")
				.putExtra(CardListFragment.CARD_NO, "6200010000000001").putExtra("type", "m");
		// PayActivity reads the merchant name, card number and type from the extras built above.
		PayActivity activity = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
		assertEquals("悦享咖啡(国贸店)", text(activity, R.id.tv_merchant_name));
		assertEquals("6200010000000001", text(activity, R.id.tv_cardNO));
		Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_qr_code)).getDrawable()).getBitmap();
		// Decodes the bitmap in the QR image view; its text must equal the card number exactly.
		assertEquals("6200010000000001", new BarcodeDecoder().decode(qr).getText());
	}
}
