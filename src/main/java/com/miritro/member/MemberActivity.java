/*
 * Hosts two fragment instances created with the activity and swaps them in one container: onCreate
 * adds the card package, each tab click replaces the content and recolours both tab labels, and a
 * successful scan result is shown in a dialog.
 */
package com.miritro.member;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.miritro.member.fragment.CardPackageFragment;
import com.miritro.member.fragment.MerchantInfoFragment;
import com.miritro.member.util.AlertDialogUtil;

/**
 * The main screen after login: the card package and the merchant messages, switched by the bottom
 * tabs. A code scanned from the card package comes back here as request 10010 and is shown.
 */
public class MemberActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Kept as fields so switching tabs reuses the same fragment objects instead of building new
	 * ones.
	 */
	private CardPackageFragment cardPackageFragment = new CardPackageFragment();
	private MerchantInfoFragment merchantInfoFragment = new MerchantInfoFragment();
	private TextView tvTabCards;
	private TextView tvTabMessages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member);
		tvTabCards = (TextView) findViewById(R.id.tv_tab_cards);
		tvTabMessages = (TextView) findViewById(R.id.tv_tab_messages);
		tvTabCards.setOnClickListener(this);
		tvTabMessages.setOnClickListener(this);
		getSupportFragmentManager().beginTransaction().add(R.id.fl_member_content, cardPackageFragment).commit();
	}

	@Override
	public void onClick(View v) {
		// Only the two tab labels have this listener, so any view other than the cards tab means
		// messages.
		boolean cards = v == tvTabCards;
		Fragment fragment = cards ? cardPackageFragment : merchantInfoFragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_member_content, fragment).commit();
		// The active tab takes the action bar colour and the other turns black.
		tvTabCards.setTextColor(getResources().getColor(cards ? R.color.color_actionbar_background : R.color.black));
		tvTabMessages.setTextColor(getResources().getColor(cards ? R.color.black : R.color.color_actionbar_background));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK is checked before data is read, since a cancelled scan may return no intent.
		if (requestCode == 10010 && resultCode == RESULT_OK) {
			new AlertDialogUtil(this, getString(R.string.member_scan_result) + data.getStringExtra("scanResult")).show();
		}
	}
}
