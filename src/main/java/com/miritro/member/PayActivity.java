/*
 * Reads the card number, merchant name and type from the launching intent's extras and renders the
 * number both as text and as a QR bitmap, so those extras must be present.
 */
package com.miritro.member;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovik.barcode.encode.BarcodeEncoder;
import com.miritro.member.fragment.CardListFragment;

/**
 * Shows a card at the counter: its merchant, its number and the number as a QR code to scan.
 */
public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		Bundle bundle = getIntent().getExtras();
		String cardNo = bundle.getString(CardListFragment.CARD_NO);
		((TextView) findViewById(R.id.tv_merchant_name)).setText(bundle.getString(CardListFragment.MERCHANT_NAME));
		((TextView) findViewById(R.id.tv_cardNO)).setText(cardNo);
		// Only type "s" reveals the second-card tip; any other type, or none, leaves it as laid
		// out.
		if ("s".equals(bundle.getString("type"))) {
			findViewById(R.id.tv_second_card_tip).setVisibility(View.VISIBLE);
		}
		((ImageView) findViewById(R.id.img_qr_code)).setImageBitmap(new BarcodeEncoder().createBitmapByInfo(cardNo));
	}

	public void returnBack(View view) {
		// The animation override follows finish so the closing slide replaces the default
		// transition.
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
}
