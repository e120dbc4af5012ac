/*
 * Hosts a two-tab card package screen in a child container. The card tab is backed by
 * CardListFragment and is shown each time the view is created; the coupon tab is backed by
 * CouponListFragment. Tapping a tab label swaps the child fragment and colours the chosen label
 * dark red and the other black. The scan icon starts ScanFragmentActivity through the host
 * activity.
 */
package com.miritro.member.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritro.member.R;
import com.miritro.member.ScanFragmentActivity;

public class CardPackageFragment extends Fragment{
    private static final String TAG = "CardPackageFragment";
    private TextView tvQb;
    private TextView tvKb;
    private FragmentManager fm;
    private FragmentTransaction ft;

    /**
     * Each child fragment is built once and reused by every tab switch, so switching back to cards
     * reattaches the same CardListFragment, and its view creation and start reload its cards.
     */
    CouponListFragment couponList=new CouponListFragment();
    CouponCenterFragment couponCenter=new CouponCenterFragment();
    CardListFragment carList=new CardListFragment();
    /**
     * The same key strings as CardListFragment's constants.
     */
    public static final String MERCHANT_NAME = "com.miritro.member.fragmen.MERCHANT_NAME";
    public static final String CARD_NO = "com.miritro.member.fragmen.CARD_NO";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_card_package, container, false);
        /***
         * 点击事件，Intent跳转
         */
        ImageView ivScan = (ImageView) view.findViewById(R.id.iv_scan);
        ivScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ScanFragmentActivity.class);
                // Started from the activity with request code 10010, so the result goes to the
                // host activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(i, 10010);
            }
        });
        tvKb = (TextView) view.findViewById(R.id.tv_kaobao);
        System.out.println("点了卡包");
        fm = this.getChildFragmentManager();
        ft = fm.beginTransaction();
        // The card tab is shown by default each time the view is created. The child manager may
        // still hold a tab from the last view (back stack), so replace rather than add.
        ft.replace(R.id.fragment_kq, carList);
        ft.commit();
        tvKb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new transaction is begun on each click because a transaction can be committed
                // only once.
                ft = fm.beginTransaction();
                ft.replace(R.id.fragment_kq, carList).commit();
                tvKb.setTextColor(Color.rgb(189, 7, 7));
                tvQb.setTextColor(Color.rgb(0, 0, 0));
            }
        });
        tvQb = (TextView) view.findViewById(R.id.tv_quanbao);
        tvQb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("点了券包");
                tvQb.setTextColor(Color.rgb(189, 7, 7));
                tvKb.setTextColor(Color.rgb(0, 0, 0));
                ft = fm.beginTransaction();
                ft.replace(R.id.fragment_kq, couponList).commit();
            }
        });

        return view;
    }

}
