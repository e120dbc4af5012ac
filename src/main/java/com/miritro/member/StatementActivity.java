/*
 * Static screen: onCreate shows the layout and returnBack closes it with a slide animation.
 */
package com.miritro.member;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shows the disclaimer.
 */
public class StatementActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statement);
	}

	public void returnBack(View view) {
		finish();
		// Called after finish to replace the default exit transition.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
}
