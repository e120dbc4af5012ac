/*
 * Opens the about screen to check its version text, the call, web and disclaimer screens its three
 * entries start, and the swipe that closes it. It then checks that the new-mains screen builds its
 * content view.
 */
package com.miritro.member;

import static com.miritro.member.SlaveCardsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.miritro.member.wxapi.NewMainsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The about screen and the new-mains screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void showsTheVersionAndOpensPhoneWebAndDisclaimer() {
		Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// text is the static helper shared from SlaveCardsTest.
		assertEquals("1.0_1", text(activity.getWindow().getDecorView(), R.id.tv_nowversion));

		activity.findViewById(R.id.phone_about).performClick();
		// Robolectric hands out started intents in start order and removes each one it returns, so
		// each click is checked against its own intent.
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent carries a tel: URI built from the phone string resource.
		assertEquals("tel:" + activity.getString(R.string.aboutactivity_phone), call.getDataString());

		activity.findViewById(R.id.about_web).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://" + activity.getString(R.string.aboutactivity_web), web.getDataString());

		activity.findViewById(R.id.disclaimer).performClick();
		assertEquals(StatementActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void swipeToTheRightCloses() {
		Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		View rl = activity.findViewById(R.id.sildingFinishLayout);
		long t = SystemClock.uptimeMillis();
		// Down at x 0 and up at width-1 move almost the whole width to the right, and y at
		// height-1 keeps both events inside the layout.
		rl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, rl.getHeight() - 1, 0));
		rl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, rl.getWidth() - 1, rl.getHeight() - 1, 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newMainsOpens() {
		Activity activity = Robolectric.buildActivity(NewMainsActivity.class).setup().get();
		// Finding the content view shows that setup completed without a crash.
		assertNotNull(activity.findViewById(android.R.id.content));
	}
}
