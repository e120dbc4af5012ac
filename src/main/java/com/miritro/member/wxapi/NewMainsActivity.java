/*
 * Shows the activity_new_mains layout when created and does nothing else.
 */
package com.miritro.member.wxapi;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.miritro.member.R;

public class NewMainsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_mains);
	}

}
