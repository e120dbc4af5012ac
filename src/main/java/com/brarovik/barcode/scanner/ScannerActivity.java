/*
 * Runs a full-screen barcode scan on the camera preview and returns the decoded text, its format
 * and a JPEG of the frame. Creating the surface opens the camera and starts autofocus. Each
 * preview frame then goes through onPreviewFrame into decode, which uses either the ZBar scanner
 * or the ZXing-based BarcodeDecoder, chosen by a stored preference. A miss requests the next
 * frame. A hit beeps and either finishes with RESULT_OK or, when isCustom is set, hands a Bundle
 * to the overridable getResault. Pausing resets the camera and removes the surface callback, and
 * resuming adds the callback back.
 */
package com.brarovik.barcode.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.brarovik.barcode.camera.AutoFocusCallbackImpl;
import com.brarovik.barcode.decode.BarcodeDecoder;
import com.brarovik.barcode.decode.DecodeResult;
import com.brarovik.util.SystemUtil;
import com.brarovik.util.TransferArg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ScannerActivity extends Activity {
	private static final float BEEP_VOLUME = 0.9f;
	private static final String TAG = "ScannerActivity";

	protected ScannerView mScannerView;
	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;
	private CameraManager mCameraManager;
	private BarcodeDecoder mBarcodeDecoder;
	private ViewfinderResultPointCallback resultPointCallback;

	private SurfaceHolder mSurfaceHolder;
	private InnerSurfaceHolderCallback mInnerSurfaceHolderCallback;

	private AssetManager assetManager;
	private Point position, area;
	private Intent intent;
	private String formatStandard;
	private CameraConfigurationManager manager;

	private static final String APP_TAG = "scanner";
	public static final String DEFAULT_ARG = "DEFAULT_ARG";
	/**
	 * When a message with what equal to 100 arrives, autofocus is requested again with this same
	 * handler, so focusing repeats for as long as such messages keep coming.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				Log.d(TAG, "自动对焦");
				mCameraManager.requestAutoFocus(this);

				break;

			default:
				break;
			}
		}

	};

	private class InnerSurfaceHolderCallback implements SurfaceHolder.Callback2 {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A null camera means it could not be opened, so the activity finishes as cancelled
			// instead of trying to preview.
			Camera camera = mCameraManager.initCamera(holder);
			if (null == camera) {
				ScannerActivity.this.setResult(Activity.RESULT_CANCELED);
				ScannerActivity.this.finish();
			} else {
				Log.d(TAG, "开始自动对焦");
				mCameraManager.requestAutoFocus(handler);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		@Override
		public void surfaceRedrawNeeded(SurfaceHolder holder) {

		}
	}

	private class InnerCameraPreviewCallback implements Camera.PreviewCallback {
		private CameraConfigurationManager manager;

		public InnerCameraPreviewCallback(CameraConfigurationManager manager) {
			this.manager = manager;
		}

		/**
		 * Decodes each preview frame at the camera's current preview size.
		 * 
		 * @param data
		 * @param camera
		 */
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (null != camera) {
				// The preview size is read from the parameters on every frame, so decode always
				// gets dimensions that match the current buffer.
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();

				decode(data, size.width, size.height);
			}
		}
	}

	/**
	 * Static, so one ImageScanner is shared across activity instances. It stays null unless
	 * onCreate saw the preference set to 2.
	 */
	private static ImageScanner scanner;
	private MediaPlayer buildMediaPlayer(Context context) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Rewinds after each playback so the same prepared player can beep again on the next hit.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						player.seekTo(0);
					}
				});

		try {
			AssetFileDescriptor file = assetManager.openFd("beep.ogg");
			mediaPlayer.setDataSource(file.getFileDescriptor(),
					file.getStartOffset(), file.getLength());
			// The data source has already taken the descriptor range, so the asset descriptor is
			// closed right away. Any IOException releases the player and returns null, and decode
			// then falls back to the audio manager's key-click effect.
			file.close();
			mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
			mediaPlayer.prepare();
		} catch (IOException e) {
			Log.w(TAG, e);
			mediaPlayer.release();
			mediaPlayer = null;
		}
		return mediaPlayer;
	}
	
	public Point getPosition() {return position;}

	public void setPosition(Point po) {this.position = po;}

	public Point getArea() {return area;}

	public void setArea(Point s) {this.area = s;}

	private TransferArg transferArg = null;

	/**
	 * Read in onCreate before any setup. When true, onCreate skips the view, camera and decoder
	 * setup, and decode delivers results through getResault instead of finishing.
	 */
	public boolean isCustom = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!isCustom){
			audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.assetManager = this.getAssets();
			this.mediaPlayer = buildMediaPlayer(this);

			mScannerView = new ScannerView(this);

			this.setContentView(mScannerView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			this.resultPointCallback = new ViewfinderResultPointCallback(
					this.mScannerView.getTransparentView());

			{
				// transferArg stays null when no DEFAULT_ARG extra is present. Otherwise it is
				// echoed back in the result intent so the caller gets its own argument returned.
				this.intent = this.getIntent();
				this.formatStandard = intent
						.getStringExtra("decodeformat");

				// 获取可选参数
				TransferArg mArg = (TransferArg) intent
						.getSerializableExtra(DEFAULT_ARG);
				if (mArg != null) {
					transferArg = mArg;
				}
			}

			this.mSurfaceHolder = mScannerView.getSurfaceHolder();

			this.manager = new CameraConfigurationManager(this);

			this.mInnerSurfaceHolderCallback = new InnerSurfaceHolderCallback();
			// The camera manager receives the preview callback that feeds decode and the shared
			// configuration manager.
			this.mCameraManager = new CameraManager(this,
					new InnerCameraPreviewCallback(this.manager),
					new AutoFocusCallbackImpl(this), this.manager);
			this.mBarcodeDecoder = new BarcodeDecoder(this.formatStandard,
					this.resultPointCallback);
		}
		
		// Same model-dependent default as decode(), so the ZBar scanner exists whenever it is used
		String mMachineModel = SystemUtil.getModel();
		int mDefaultValue = 1;
		if (SystemUtil.M0.equals(mMachineModel) || SystemUtil.Q1.equals(mMachineModel)) {
			mDefaultValue = 2;
		}
		// A value of 2 selects ZBar. For example, on an M0 device with no stored value, the
		// default 2 applies, so the scanner is built here with X and Y density 3.
		if(getPrefIntValue("preferences_camera_decode_zixing_or_zbar", mDefaultValue) == 2){
			scanner = new ImageScanner();
			scanner.setConfig(0, Config.X_DENSITY, 3);
			scanner.setConfig(0, Config.Y_DENSITY, 3);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			flag = true;
		} else if (keyCode == KeyEvent.KEYCODE_FOCUS
				|| keyCode == KeyEvent.KEYCODE_CAMERA) {
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	@Override
	protected void onPause() {
		// The camera is reset before the surface callback is removed. On resume the callback is
		// added again, so surfaceCreated can reopen the camera.
		this.mCameraManager.resetCamera();
		if (null != this.mSurfaceHolder) {
			this.mSurfaceHolder.removeCallback(this.mInnerSurfaceHolderCallback);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This surface type is required for camera preview on older platform versions and is
		// ignored on newer ones.
		this.mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.mSurfaceHolder.addCallback(this.mInnerSurfaceHolderCallback);
	}

	@Override
	protected void onDestroy() {
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
		}
		super.onDestroy();
	}

	long start = 0;

	private void decode(byte[] data, int width, int height) {
		DecodeResult result = null;
		// The crop covers the whole frame, so both decoders see every pixel, not just a viewfinder
		// window.
		Rect crop = new Rect(0, 0, width, height);

		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				width, height, crop.left, crop.top, crop.width(), crop.height(),
				false);
		if (null != source) {

			String mMachineModel = SystemUtil.getModel();
			int mDefaultValue = 1;
			if (mMachineModel.equals(SystemUtil.M0)||mMachineModel.equals(SystemUtil.Q1)) {
				mDefaultValue = 2;
			}

			// ZBar is used only when the preference is 2 and the static scanner exists. Otherwise
			// the frame falls through to the ZXing decoder.
			if (getPrefIntValue(
					"preferences_camera_decode_zixing_or_zbar",
					mDefaultValue) == 2 && scanner != null) {
				// Y800 reads the buffer as one byte of luminance per pixel.
				Image mImage =  new Image(width, height, "Y800");// 灰度图片
				mImage.setData(data);
				String barCode = "";
				int symbolCount = scanner.scanImage(mImage);
				SymbolSet syms = scanner.getResults();
				String type = "";
				// Only a frame with exactly one symbol counts as a hit. If the count is 0 or 2,
				// result stays null and another frame is requested.
				if (symbolCount == 1) {
					for (Symbol sym : syms) {
						barCode = sym.getData();
						// The numeric ZBar symbol type is turned into a string so SystemUtil can
						// map it to a ZXing BarcodeFormat.
						type = sym.getType()+"";
					}
					final BarcodeFormat mFormat = SystemUtil.getBarcodeFormatForZBar(type);
					result =  new DecodeResult(barCode,mFormat,null);
				}
			} else {
				result = this.mBarcodeDecoder.decode(source);
			}
		}

		if (null == result) {
			mScannerView.invalidate();
			// A miss asks for one more preview frame, so scanning runs as a chain of single-frame
			// requests.
			this.mCameraManager.requestPreviewFrame();
		} else {
			// The greyscale bitmap is rendered from the full-frame crop, so the returned image is
			// the whole preview frame.
			Bitmap barcodeImage = source.renderCroppedGreyscaleBitmap();
			if (this.mediaPlayer != null) {
				mediaPlayer.start();
			} else {
				audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK,
						BEEP_VOLUME);
			}
			
			if(!isCustom){
				Log.d(TAG, "find a barcode");
				// The result intent reuses the launching intent's action, so the caller sees a
				// matching action on the reply.
				Intent intent = new Intent(this.getIntent().getAction());
				intent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				Bundle bundle = new Bundle();
	
				bundle.putString(DecodeResult.RESULT, result.getText());
				bundle.putString(DecodeResult.RESULT_FORMAT,
						result.getBarcodeFormat().toString());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The default path compresses at JPEG quality 50 to keep the result extra small.
				// The custom path below uses quality 100.
				barcodeImage.compress(Bitmap.CompressFormat.JPEG, 50, baos);
				bundle.putByteArray(DecodeResult.BARCODE_BITMAP,
						baos.toByteArray());
				intent.putExtra(DEFAULT_ARG, transferArg);
				intent.putExtras(bundle);
				this.setResult(Activity.RESULT_OK, intent);
				this.finish();
			}else{
				Bundle bundle = new Bundle();
				bundle.putString(DecodeResult.RESULT, result.getText());
				bundle.putString(DecodeResult.RESULT_FORMAT,
						result.getBarcodeFormat().toString());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				barcodeImage.compress(Bitmap.CompressFormat.JPEG,100 , baos);
				bundle.putByteArray(DecodeResult.BARCODE_BITMAP,
						baos.toByteArray());
				// This path neither finishes the activity nor requests another preview frame after
				// a hit.
				getResault(bundle);
			}
		}
	}

	private int getPrefIntValue(String key, int defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(this).getInt(key,
				defaultValue);
	}

	/**
	 * Subclasses override this to receive a Bundle holding the result text, its format and the
	 * JPEG bytes. The default only prints a marker.
	 */
	protected void getResault(Bundle result) {
		System.out.println("getResault");
	}

	/**
	 * Like any window feature request, this must run before content is set to take effect.
	 */
	protected void setFullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

}
