/*
 * Drives the login screen against the test server that ServerTest provides. sendCode fills the
 * phone field, requests an SMS code and waits until the server has issued one and the dialog has
 * closed. Each test then types a code and presses start. The tests check that a full phone number
 * enables sending, that the server's code opens MemberActivity and stores the phone, that a wrong
 * code or a changed phone only toasts, and that the statement screen opens and closes.
 */
package com.miritro.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.miritro.member.model.MyPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {

	/**
	 * Set by sendCode or by the statement test; view reads from it, so one of them must run first.
	 */
	private RegisterLoginActivity activity;

	private EditText view(int id) {
		return (EditText) activity.findViewById(id);
	}

	/**
	 * Typing the number without its first digit must leave send disabled, and the full number must
	 * enable it. After the click the label becomes the 60-second countdown. The wait ends only
	 * when the server holds a code for this phone and the latest dialog exists and is no longer
	 * showing, so the code can be read.
	 */
	private Button sendCode(String phone) throws Exception {
		activity = Robolectric.setupActivity(RegisterLoginActivity.class);
		Button send = (Button) activity.findViewById(R.id.btn_send_validate);
		view(R.id.et_telephone).setText(phone.substring(1));
		assertFalse(send.isEnabled());
		view(R.id.et_telephone).setText(phone);
		assertTrue(send.isEnabled());
		send.performClick();
		assertEquals("60秒", send.getText().toString());
		waitFor(() -> server.smsCode(phone) != null && ShadowDialog.getLatestDialog() != null
				&& !ShadowDialog.getLatestDialog().isShowing());
		return send;
	}

	@Test
	public void logsInWithTheSmsCode() throws Exception {
		// Clears stored preferences so the telephone asserted at the end can only come from this
		// login.
		MyPreference.getMyPreference(RuntimeEnvironment.getApplication()).getPreference().edit().clear().commit();
		Button send = sendCode("13900139000");
		// The label moving from 60 to 59 shows the countdown runs after the request.
		waitFor(() -> "59秒".equals(send.getText().toString()));
		Button start = (Button) activity.findViewById(R.id.btn_start);
		// A five-digit code keeps start disabled; only the server's code enables it.
		view(R.id.et_validate).setText("12345");
		assertFalse(start.isEnabled());
		view(R.id.et_validate).setText(server.smsCode("13900139000"));
		assertTrue(start.isEnabled());
		start.performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MemberActivity.class.getName(), next.getComponent().getClassName());
		// After starting MemberActivity the login screen finishes and keeps the phone under
		// RegisterLoginActivity.TELEPHONE.
		assertTrue(activity.isFinishing());
		assertEquals("13900139000", MyPreference.getMyPreference(activity).getPreference().getString(RegisterLoginActivity.TELEPHONE, ""));
	}

	@Test
	public void wrongCodeMarksTheFieldAndToasts() throws Exception {
		sendCode(PHONE);
		String code = server.smsCode(PHONE);
		// Picks a six-digit code sure to differ from the real one: if the server sent 111111 the
		// test types 222222, otherwise 111111.
		view(R.id.et_validate).setText(code.equals("111111") ? "222222" : "111111");
		activity.findViewById(R.id.btn_start).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// A refused code switches the field background to the error drawable.
		assertEquals(R.drawable.edittext_error_style, shadowOf(view(R.id.et_validate).getBackground()).getCreatedFromResId());
		assertEquals("验证码错误", SlaveCardsTest.toast());
		assertEquals(null, shadowOf(activity).peekNextStartedActivity());
	}

	@Test
	public void changedPhoneToasts() throws Exception {
		sendCode(PHONE);
		// The code went to PHONE but the field now holds another number, so the correct code must
		// still be refused with the phone-mismatch string and nothing started.
		view(R.id.et_telephone).setText("13900139000");
		view(R.id.et_validate).setText(server.smsCode(PHONE));
		activity.findViewById(R.id.btn_start).performClick();
		assertEquals(activity.getString(R.string.common_phone_not_only), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).peekNextStartedActivity());
	}

	@Test
	public void statementOpensAndBackCloses() {
		activity = Robolectric.setupActivity(RegisterLoginActivity.class);
		// Called directly with a null view instead of through a click.
		activity.statement(null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(StatementActivity.class.getName(), intent.getComponent().getClassName());
		StatementActivity statement = Robolectric.buildActivity(StatementActivity.class, intent).setup().get();
		statement.returnBack(null);
		assertTrue(statement.isFinishing());
	}
}
