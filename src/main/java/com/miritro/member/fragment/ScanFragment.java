/*
 * Runs a front-camera barcode scanner set to CODE_128 and returns the first result it delivers to
 * whoever started the host activity. The scanner is configured in onCreateView, configured again
 * and started on each resume, paused on pause and stopped on destroy.
 */
package com.miritro.member.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miritro.member.R;
import com.brarovik.barcode.scanner.IScanEvent;
import com.brarovik.barcode.scanner.ScannerRelativeLayout;
import com.brarovik.barcode.scanner.ScannerResult;

public class ScanFragment extends Fragment {
    /**
     * Public, so code outside the fragment can reach the scanner view; it is null until
     * onCreateView runs, and onResume, onPause and onDestroy all use it.
     */
    public ScannerRelativeLayout scanner;

    private IScanEvent iScanSuccessListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan,container,false);
        scanner=(ScannerRelativeLayout)view.findViewById(R.id.scanner);
        iScanSuccessListener = new ScanSuccesListener();
        scanner.setFrontFacingCamera(true);
        scanner.setEncodeFormat("CODE_128");
        scanner.closeLED();
        scanner.setCameraDistance(90f);

        return view;
    }

    @Override
    public void onResume() {
        scanner.onResume();
        super.onResume();
        // The listener, LED state and camera distance are set again on each resume before scanning
        // restarts.
        scanner.setScanSuccessListener(iScanSuccessListener);
        scanner.closeLED();
        scanner.setCameraDistance(90f);
        scanner.startScan();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        scanner.stopScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        scanner.onPause();
    }

    private class ScanSuccesListener extends IScanEvent {

        @Override
        public void scanCompleted(ScannerResult scannerResult) {
            // The activity's own launching intent is reused as the result data, so its existing
            // extras go back to the caller along with "scanResult".
            Intent i = getActivity().getIntent();
            i.putExtra("scanResult", scannerResult.getResult());
            getActivity().setResult(getActivity().RESULT_OK, i);
            getActivity().finish();
        }
    }
}
