/*
 * Ties the preview surface, the camera and the decoder together: surfaceCreated opens the camera
 * and starts focusing, startScan asks for a preview frame, and onPreviewFrame decodes it and
 * either asks for the next frame or ends the scan. The scanning flag is the shared switch that
 * each frame checks, and frames are requested one after another, each only after the previous one
 * failed to decode.
 */
package com.brarovik.barcode.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.brarovik.barcode.camera.AutoFocusCallbackImpl;
import com.brarovik.barcode.decode.BarcodeDecoder;
import com.brarovik.barcode.decode.DecodeResult;
import com.brarovik.util.SystemUtil;

/**
 * 扫描控件：可放在布局中的扫描界面（ScannerView）。表面创建后通过CameraManager打开所选摄像头并预览，
 * startScan()之后逐帧用BarcodeDecoder解码，第一个结果以ScannerResult交给IScanEvent，随即停止扫描。
 * onResume()/onPause()随宿主调用；onPause()释放摄像头。
 */
public class ScannerRelativeLayout extends RelativeLayout implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private final ScannerView mScannerView;
	private final CameraManager mCameraManager;
	private BarcodeDecoder mBarcodeDecoder;
	private IScanEvent mScanEvent;
	private boolean scanning = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 100: 对焦完成后再次对焦
			if (msg.what == 100) {
				// Requests the next focus round with this same handler, as surfaceCreated does for
				// the first round.
				mCameraManager.requestAutoFocus(this);
			}
		}
	};

	public ScannerRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScannerView = new ScannerView(context);
		addView(mScannerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mCameraManager = new CameraManager(context, this, new AutoFocusCallbackImpl(context),
				new CameraConfigurationManager(context));
		// Builds a decoder with the default formats so one exists before any frame arrives.
		setEncodeFormat(null);
	}

	/**
	 * 选择摄像头：CameraManager打开preferences_camera_index所指的摄像头，这里写入第一个朝向相符的摄像头，
	 * 没有则写-1（默认摄像头）。
	 */
	public void setFrontFacingCamera(boolean front) {
		int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		int index = -1;
		// The index == -1 test stops the loop at the first match; with camera 0 facing back and
		// camera 1 facing front, asking for front gives 1.
		for (int i = 0; i < Camera.getNumberOfCameras() && index == -1; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				index = i;
			}
		}
		// commit() writes the index before returning, so a camera opened afterwards sees the new
		// choice.
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
				.putInt("preferences_camera_index", index).commit();
	}

	/** 可识别的条码格式，用“,”间隔（见BarcodeDecoder）；null为默认格式。 */
	public void setEncodeFormat(String format) {
		// Replaces the previous decoder; its result point callback marks candidate points on the
		// overlay view.
		mBarcodeDecoder = new BarcodeDecoder(format,
				new ViewfinderResultPointCallback(mScannerView.getTransparentView()));
	}

	/** 关闭闪光灯 */
	public void closeLED() {
		Camera camera = mCameraManager.getCameraObj();
		// A null flash mode means the camera has no flash, so nothing is changed.
		if (camera != null && camera.getParameters().getFlashMode() != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}
	}

	public void setScanSuccessListener(IScanEvent scanEvent) {
		mScanEvent = scanEvent;
	}

	public void startScan() {
		scanning = true;
		// Only the first frame is requested here; onPreviewFrame requests each later one after a
		// failed decode.
		mCameraManager.requestPreviewFrame();
	}

	public void stopScan() {
		// Clearing the flag makes the next frame return early without requesting another, which
		// ends the frame chain.
		scanning = false;
	}

	public void onResume() {
		// surfaceCreated, which opens the camera, can run only once this callback is registered.
		mScannerView.getSurfaceHolder().addCallback(this);
	}

	public void onPause() {
		mCameraManager.resetCamera();
		mScannerView.getSurfaceHolder().removeCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Focus is requested only when initCamera returns non-null.
		if (mCameraManager.initCamera(holder) != null) {
			mCameraManager.requestAutoFocus(handler);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!scanning) {
			return;
		}
		// The size is read for each frame so the luminance source matches the buffer's dimensions.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop covers the whole frame from (0,0) at full width and height, with no horizontal
		// flip.
		DecodeResult result = mBarcodeDecoder.decode(new PlanarYUVLuminanceSource(data,
				size.width, size.height, 0, 0, size.width, size.height, false));
		if (result == null) {
			mCameraManager.requestPreviewFrame();
		} else {
			// The flag is cleared first, so frames delivered afterwards return at the top until
			// startScan runs again, and no further frame is requested.
			scanning = false;
			SystemUtil.playAudio(getContext());
			// The sound plays even when no listener is set.
			if (mScanEvent != null) {
				mScanEvent.scanCompleted(new ScannerResult(result.getText()));
			}
		}
	}
}
