package com.miritro.member;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovik.barcode.encode.BarcodeEncoder;

/**
 * Shows the coupon code (extra "Code") and the code as a QR code, to be scanned at the counter.
 */
public class CouponPayActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_pay);
		// The same text is shown and encoded, so the scanned value equals what the member reads.
		String code = getIntent().getStringExtra("Code");
		TextView tvCode = (TextView) findViewById(R.id.tv_code);
		tvCode.setText(code);
		ImageView imgQrCode = (ImageView) findViewById(R.id.img_qr_code);
		imgQrCode.setImageBitmap(new BarcodeEncoder().createBitmapByInfo(code));
	}

	public void returnBack(View view) {
		finish();
		// Called after finish() so this animation replaces the default exit transition.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
}
