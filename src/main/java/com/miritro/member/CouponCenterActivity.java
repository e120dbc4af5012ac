/*
 * Shows the coupon center layout and nothing else; no data is loaded or bound here.
 */
package com.miritro.member;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class CouponCenterActivity extends ActionBarActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_coupon_center);
		
	}
}
