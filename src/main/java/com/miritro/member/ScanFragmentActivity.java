/*
 * Full-screen host that adds the scan fragment to the content view.
 */
package com.miritro.member;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.miritro.member.fragment.ScanFragment;

/**
 * 扫一扫：全屏显示ScanFragment，扫描结果由ScanFragment以RESULT_OK和"scanResult"返回。
 */
public class ScanFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it only on a
        // fresh start avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ScanFragment()).commit();
        }
    }
}
