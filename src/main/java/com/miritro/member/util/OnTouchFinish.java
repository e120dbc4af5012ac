/*
 * Closes the activity and plays a left-to-right exit animation when a touch on the watched view
 * lifts more than a third of the view's width to the right of where it went down.
 */
package com.miritro.member.util;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.miritro.member.R;

/**
 * A swipe to the right across a view closes the activity.
 */
public class OnTouchFinish {

	private Activity activity;
	/**
	 * X of the latest ACTION_DOWN, shared by every view this instance is attached to.
	 */
	private float downX;

	public OnTouchFinish(Activity activity) {
		this.activity = activity;
	}

	public void setOnTouchListenerTest(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();
				} else if (event.getAction() == MotionEvent.ACTION_UP && event.getX() - downX > v.getWidth() / 3) {
					activity.finish();
					activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
				}
				// Returning true consumes all touches, so the view's own click handling does not
				// run.
				return true;
			}
		});
	}
}
