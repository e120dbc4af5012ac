/*
 * Shows an about screen whose phone, web and disclaimer texts act as links. onCreate copies the
 * phone and web texts from the layout into fields, and onClick turns a tap into a call, a browser
 * view or a move to StatementActivity. Leaving by the back key or by returnBack finishes the
 * screen with the same slide animation.
 */
package com.miritro.member;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritro.member.util.OnTouchFinish;
import com.miritro.member.util.Util;

public class AboutActivity extends Activity implements View.OnClickListener {

	private TextView phone;
	private TextView web;
	private TextView disclaimerTV;
	String myPhone;
	String myWeb;
	private TextView version;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		phone = (TextView) findViewById(R.id.phone_about);
		web = (TextView) findViewById(R.id.about_web);
		disclaimerTV = (TextView) findViewById(R.id.disclaimer);
		version=(TextView) findViewById(R.id.tv_nowversion);
		version.setText(Util.getVersion(this));
		
		// The number and the site come from whatever the layout shows, so changing the layout text
		// changes where the taps lead.
		myPhone = (String) phone.getText();
		myWeb = (String) web.getText();
		
		phone.setOnClickListener(this);
		web.setOnClickListener(this);
		disclaimerTV.setOnClickListener(this);
		
		// Touches on the root layout are passed to OnTouchFinish, which is given this activity.
		OnTouchFinish onTouchFinish=new OnTouchFinish(this);
	    RelativeLayout rl=(RelativeLayout)findViewById(R.id.sildingFinishLayout);
	    onTouchFinish.setOnTouchListenerTest(rl);
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}

	public void returnBack(View v) {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent;
		switch (id) {
		case R.id.phone_about:
			// ACTION_CALL places the call straight away instead of opening the dialer.
			intent = new Intent(Intent.ACTION_CALL , Uri.parse("tel:"+ myPhone));
			startActivity(intent);
			break;
		case R.id.about_web:
			Intent intent2 = new Intent();   
			intent2.setAction("android.intent.action.VIEW");
			// The scheme is added here, so the web text in the layout must not already include
			// one.
			Uri content_url = Uri.parse("http://" + myWeb);
			intent2.setData(content_url);
			startActivity(intent2);
			break;
		case R.id.disclaimer:
			intent = new Intent(this, StatementActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
			break;
		}
	}
}
