/*
 * Opens SlaveCardsActivity for a card number, waits for the secondary-card list loaded from the
 * server and checks its rows, then drives the add dialog and the long-press delete dialog. Adding
 * is checked for success, for the two-card limit the server reports, and for the member's own
 * phone and a ten-digit phone being refused before any request. One test answers every call from a
 * plain HttpServer whose single row lacks holder and model fields.
 */
package com.miritro.member;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The secondary cards of a card: list, issue, refusals and removal. */
@RunWith(RobolectricTestRunner.class)
public class SlaveCardsTest extends ServerTest {

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the toast's custom view through R.id.toasttext, so it only works for toasts built with
	 * that layout; a plain text toast is read with getTextOfLatestToast instead, as in the
	 * own-phone check.
	 */
	static String toast() {
		return text(ShadowToast.getLatestToast().getView(), R.id.toasttext);
	}

	private SlaveCardsActivity open(String cardNo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlaveCardsActivity.class)
				.putExtra("com.miritro.member.fragmen.CARD_NO", cardNo)
				.putExtra("com.miritro.member.fragmen.MERCHANT_NAME", "悦享咖啡(国贸店)");
		return Robolectric.buildActivity(SlaveCardsActivity.class, intent).setup().get();
	}

	/** Types the phone into the add dialog and confirms it. */
	private static void add(SlaveCardsActivity activity, String phone) {
		// Called directly with a null view, the way a click handler would be, to open the add
		// dialog.
		activity.addSlaves(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_slave_card)).setText(phone);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work queued by the confirm click before the caller checks toasts or
		// the list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsTheCardsAndIssuesOneToAPhone() throws Exception {
		SlaveCardsActivity activity = open("6200010000000001");
		final ListView lv = (ListView) activity.findViewById(R.id.lv_slaves);
		// The adapter is set only once the list response arrives, so a null adapter means the list
		// is still loading.
		waitFor(() -> lv.getAdapter() != null);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("13700137000", text(row, R.id.tv_phone));
		// The card number 6200010000000002 is shown as its last seven characters, 0000002, as the
		// next test confirms with the same number.
		assertEquals("0000002", text(row, R.id.tv_cardNO));
		assertEquals("2025-02-10", text(row, R.id.tv_createAt));
		// The delete hint shows while the list has rows and is hidden again once the last card is
		// removed.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_delete_tip).getVisibility());

		add(activity, "13900139000");
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("13900139000", text(lv.getAdapter().getView(1, null, lv), R.id.tv_phone));

		// the card model allows two secondary cards
		add(activity, "13600136000");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("副卡数量已达上限", toast());
	}

	@Test
	public void aCardWithoutHolderOrModelStillShows() throws Exception {
		// Every call to this server gets the same one-card array, so the list request receives a
		// row holding only a card number and a creation time.
		HttpServer http = answer(new String[] {"[{\"cardNo\":\"6200010000000002\",\"createAt\":\"2025-02-10 16:45:00\"}]"});
		SlaveCardsActivity activity = open("6200010000000001");
		final ListView lv = (ListView) activity.findViewById(R.id.lv_slaves);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals("0000002", text(lv.getAdapter().getView(0, null, lv), R.id.tv_cardNO));
		http.stop(0);
	}

	@Test
	public void ownPhoneAndShortPhoneAreRefusedBeforeSending() throws Exception {
		SlaveCardsActivity activity = open("6200020000000001");
		// Card 6200020000000001 has no secondary cards here, so the empty-list text appears once
		// loading ends.
		waitFor(() -> activity.findViewById(R.id.tv_error_show).getVisibility() == View.VISIBLE);
		add(activity, PHONE);
		assertEquals(activity.getString(R.string.slavecardsactivity_open_self), ShadowToast.getTextOfLatestToast());
		add(activity, "1390013900");
		assertEquals(activity.getString(R.string.slavecardsactivity_input_correct_phone), toast());
	}

	@Test
	public void longPressDeletesTheCardAndTheLastLeavesTheEmptyText() throws Exception {
		SlaveCardsActivity activity = open("6200010000000001");
		final ListView lv = (ListView) activity.findViewById(R.id.lv_slaves);
		waitFor(() -> lv.getAdapter() != null);
		// Calls the list's long-click listener directly for the first row, which opens the delete
		// dialog used on the next line.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_delete_slave_card).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_error_show).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_delete_tip).getVisibility());
	}
}
