/*
 * Robolectric tests of the helpers in Util and of AlertDialogUtil and GsonUtils. They run against
 * the server and helpers inherited from ServerTest. The crash-report tests send a report and then
 * poll that server's crash list before checking fields. The UI tests build a bare Activity and
 * read the latest toast or dialog through Robolectric shadows. The formatting tests pin exact
 * output strings for sample inputs.
 */
package com.miritro.member.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.miritro.member.R;
import com.miritro.member.ServerTest;
import com.miritro.member.model.MyPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilTest extends ServerTest {

	@Test
	public void crashReportReachesServerWithStoredPhone() throws Exception {
		Util.sendCrashInfoToService(RuntimeEnvironment.getApplication(), "/member/x", "action data error", new IllegalStateException("boom"));
		// Polls until the server holds exactly one report, so the assertions below do not read the
		// list before the report has arrived.
		waitFor(() -> server.crashes().size() == 1);
		Map<String, String> crash = server.crashes().get(0);
		assertEquals(PHONE, crash.get("phone"));
		assertEquals("/member/x", crash.get("url"));
		assertEquals("action data error", crash.get("action"));
		assertTrue(crash.get("message").contains("IllegalStateException: boom"));
		assertEquals("android", crash.get("source"));
	}

	@Test
	public void crashReportWithoutPhoneIsSentWithEmptyPhone() throws Exception {
		// Clearing the preferences removes the stored phone, so the report is expected to carry an
		// empty string in "phone" rather than leave it out.
		MyPreference.getMyPreference(RuntimeEnvironment.getApplication()).getPreference().edit().clear().commit();
		Util.sendCrashInfoToService(RuntimeEnvironment.getApplication(), "/u", "a", new RuntimeException());
		waitFor(() -> server.crashes().size() == 1);
		assertEquals("", server.crashes().get(0).get("phone"));
	}

	@Test
	public void toastsShowTextAndIcon() {
		// setup() drives the activity through its start, so toasts and dialogs have a live window
		// to attach to.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Util.showOKToast(activity, "好");
		// assertToast reads only the latest toast, so it must be checked right after each show
		// call, before a later toast replaces it.
		assertToast("好", R.drawable.ic_xiaolian);
		Util.showErrorToast(activity, R.string.no_record, true);
		assertToast(activity.getString(R.string.no_record), R.drawable.ic_kulian);
	}

	/**
	 * Checks the toast's text view and the drawable resource id that the image's background was
	 * created from, as recorded by the Robolectric shadow.
	 */
	private static void assertToast(String text, int icon) {
		android.view.View view = ShadowToast.getLatestToast().getView();
		assertEquals(text, ((TextView) view.findViewById(R.id.toasttext)).getText().toString());
		assertEquals(icon, shadowOf(view.findViewById(R.id.img).getBackground()).getCreatedFromResId());
	}

	@Test
	public void alertDialogShowsStringOrResource() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new AlertDialogUtil(activity, "提示").show();
		assertEquals("提示", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tip)).getText().toString());
		new AlertDialogUtil(activity, R.string.no_record).show();
		assertEquals(activity.getString(R.string.no_record), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tip)).getText().toString());
	}

	@Test
	public void gsonUtilsMainRuns() {
		// Passes as long as main completes without throwing.
		GsonUtils.main(new String[0]);
	}

	/**
	 * Target for getObjectFromJson. The JSON key "title" is expected to fill the field Title.
	 * absent has no key, so its initializer must survive.
	 */
	static class Fields {
		int count;
		double amount;
		String name;
		long time;
		String Title;
		String absent = "kept";
	}

	@Test
	public void getObjectFromJsonFillsFieldsByName() throws Exception {
		Fields f = new Fields();
		// 12345678901 is beyond the int range, so time only passes if the value is read as a long.
		Util.getObjectFromJson(new JSONObject("{count:3,amount:2.5,name:'n',time:12345678901,title:'t'}"), f);
		assertEquals(3, f.count);
		assertEquals(2.5, f.amount, 0);
		assertEquals("n", f.name);
		assertEquals(12345678901L, f.time);
		assertEquals("t", f.Title);
		assertEquals("kept", f.absent);
	}

	@Test
	public void formatsMoneyAndNumbers() {
		// subPoint pads to two decimals: 3.1 gives "3.10" and an empty string gives "0.00".
		// moneyFormat drops a zero fraction, so 5.0 gives "5". doubleAdd must give exactly 0.3
		// (delta 0), which plain double addition does not. subCardNO keeps the last seven of
		// eleven digits, leaves "123" unchanged and maps null to null.
		assertEquals("3.10", Util.subPoint(3.1));
		assertEquals("0.00", Util.subPoint(""));
		assertEquals("2.50", Util.subPoint("2.5"));
		assertEquals("5", Util.moneyFormat(5.0));
		assertEquals("5.5", Util.moneyFormat(5.5));
		assertEquals(0.3, Util.doubleAdd(0.1, 0.2), 0);
		assertEquals("2345678", Util.subCardNO("62252345678"));
		assertEquals("123", Util.subCardNO("123"));
		assertNull(Util.subCardNO(null));
		assertEquals("/member/save/crash", Util.appendUrl("member", "save", "crash"));
		assertEquals("", Util.appendUrl());
	}

	@Test
	public void discountText() {
		// Both 0 and 1.2 give "无折扣". The expected tenths text follows the input's digits: 0.85
		// gives "8.50 折", while 0.8 gives "8.0 折".
		assertEquals("无折扣", Util.getDisCountDesc(0.0));
		assertEquals("无折扣", Util.getDisCountDesc(1.2));
		assertEquals("8.50 折", Util.getDisCountDesc(0.85));
		assertEquals("8.0 折", Util.getDisCountDesc(0.8));
	}

	@Test
	public void nowTimeByDay() {
		// The dates are built from the current clock, stepping back 86400000 ms per day. Today's
		// timestamp shows only HH:mm, one day back gives 昨天 and two days back gives 前天. An older
		// date shows yyyy-MM-dd, and empty input gives empty output.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long now = System.currentTimeMillis();
		assertEquals("10:05", Util.getNowTime(day.format(new Date(now)) + " 10:05:00"));
		assertEquals("昨天", Util.getNowTime(day.format(new Date(now - 86400000L)) + " 10:05:00"));
		assertEquals("前天", Util.getNowTime(day.format(new Date(now - 2 * 86400000L)) + " 10:05:00"));
		assertEquals("2001-02-03", Util.getNowTime("2001-02-03 10:05:00"));
		assertEquals("", Util.getNowTime(""));
	}
}
