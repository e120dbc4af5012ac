/*
 * Hosts two bill lists in one container and switches between them from a segmented control.
 * onCreate adds the consumption fragment first. Each tap on the control stores its position in
 * index and calls addFragment, which replaces the container's content with the matching fragment.
 * Both fragments are created once with the activity and reused on every switch.
 */
package com.miritro.member;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.miritro.member.fragment.ConsumFragment;
import com.miritro.member.fragment.RechargeFragment;
import com.miritro.member.widget.SegmentView;

import java.util.ArrayList;
import java.util.List;

public class BillActivity extends Activity {

	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	/**
	 * Holds the last tapped segment position; only 0 and 1 lead to a switch in addFragment.
	 */
	private int index;
	/**
	 * Tab 0 shows the ConsumFragment and tab 1 the RechargeFragment.
	 */
	ConsumFragment consumFragment = new ConsumFragment();
	RechargeFragment rechargeFragment = new RechargeFragment();
	List<Fragment> fragments = new ArrayList<Fragment>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bill);
		fragmentManager = this.getFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		fragments.add(consumFragment);
		fragments.add(rechargeFragment);
		fragmentTransaction.add(R.id.id_fragment_content_chongzhi, consumFragment);
		fragmentTransaction.commit();
		SegmentView segmentview = (SegmentView) findViewById(R.id.segment_view);
	 	segmentview.setOnSegmentViewClickListener(new SegmentView.onSegmentViewClickListener() {
			
			@Override
			public void onSegmentViewClick(View v, int position) {
				index = position;
				addFragment();
			}
		});
	 	
	 	
	}

	/**
	 * Takes a View so it can serve as a click handler, and closes with the same slide as the back
	 * key.
	 */
	public void returnBack(View view) {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
	
	/**
	 * Each branch begins a new transaction because a committed one cannot be committed again. A
	 * position other than 0 or 1 leaves the shown fragment as it is.
	 */
	public void addFragment() {
		if (index == 1) {
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.id_fragment_content_chongzhi, rechargeFragment).commit();
		}
		if (index == 0) {
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.id_fragment_content_chongzhi, consumFragment).commit();
		}
	}
		
	
}
