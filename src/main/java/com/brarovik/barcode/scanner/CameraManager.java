/*
 * Owns one Android Camera for scanning: it opens the device, attaches the preview surface, applies
 * settings from CameraConfigurationManager and starts the preview. initCamera must run first. The
 * previewing flag gates requestPreviewFrame and requestAutoFocus, so both do nothing before the
 * preview starts or after resetCamera releases the camera. Preview frames come through a one-shot
 * callback, so the frame consumer must call requestPreviewFrame again for every further frame.
 */
package com.brarovik.barcode.scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;

import com.brarovik.barcode.camera.AutoFocusCallbackImpl;
import com.brarovik.util.SystemUtil;

public final class CameraManager
{
	private static final String  APP_TAG                = "CameraManager";

	private AutoFocusCallbackImpl     autoFocusCallback;
	private CameraConfigurationManager configManager;

	private Context              mContext               = null;
	private Camera               mCamera                = null;
	private Camera.PreviewCallback    mPreviewCallback       = null;

	private boolean              previewing             = false;


	public CameraManager(Context context, Camera.PreviewCallback previewCallback,
			AutoFocusCallbackImpl afCallback, CameraConfigurationManager cameraconfig)
	{
		mContext = context;
		mPreviewCallback = previewCallback;
		autoFocusCallback = afCallback;
		configManager = cameraconfig;
	}

	public Camera getCameraObj()
	{
		return mCamera;
	}
	
	
	public Camera initCamera(SurfaceHolder holder)
	{
		try
		{
			// An already-open camera is reused. In that case only the display, parameters and
			// preview are set up again.
			if(mCamera == null)
			{
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		        int camFacing = prefs.getInt("preferences_camera_faceing", -1);
		        int camIndex = prefs.getInt("preferences_camera_index", -1);
		        Log.d(APP_TAG, "cameraIndex = "+camIndex);
				// A saved camera index takes priority. Its CameraInfo is read only for logging.
				if(camIndex != -1)
				{
					Camera.getCameraInfo(camIndex, cameraInfo);
					mCamera = Camera.open(camIndex);
					boolean isFrontCam = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? true : false;

					boolean isZoomSupported = mCamera.getParameters().isZoomSupported();
					Log.d(APP_TAG, "Camera ["+camIndex+"] is "+(isZoomSupported? "变焦": "定焦")+(isFrontCam? "Front Camera ": "Rear Camera "));
				}else if(camIndex == -1){

					String model = SystemUtil.getModel();
					// On these two models camera id 1 is opened; on all others id 0.
					if(model.equals(SystemUtil.M0) || model.equals(SystemUtil.Q1))
					{
						Log.e(APP_TAG,"open default camera ! camera is default : "+1);
						mCamera = android.hardware.Camera.open(1);
					}
					else
					{
						Log.e(APP_TAG,"open default camera ! camera is default : "+0);
						mCamera = android.hardware.Camera.open(0);
					}
				}else
				{
					for(int i=0; i<numberOfCameras; i++)
					{
						Camera.getCameraInfo(i, cameraInfo);
						if(cameraInfo.facing == camFacing)
						{
							boolean isFrontCam = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? true : false;
							Log.d(APP_TAG,	"Camera is " + (isFrontCam ? "Front Camera " : "Rear Camera ")
							                        + "[" + i + "]" + ", cameraInfo.orientation = "
							                        + cameraInfo.orientation);
							try
							{
								mCamera = Camera.open(i);
								break;
							} catch (RuntimeException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}

			if(mCamera != null)
			{
				// The display surface is attached before startPreview.
				mCamera.setPreviewDisplay(holder);
				// Camera Parameters
				configManager.initFromCameraParameters(mCamera); // 设置默认参数
				configManager.setDesiredCameraParameters(mCamera);

				mCamera.startPreview();
				// previewing is set before requestPreviewFrame because that method checks it.
				previewing = true;
				requestPreviewFrame(); // One shot, 启动预览帧数据获取
			}
		}
		catch(Exception e)
		{
			// On any setup failure the camera is released and nulled, so the method returns null
			// and a later call tries to open it again.
			if(mCamera != null)
			{
				mCamera.setPreviewCallback(null);
				mCamera.release();
				previewing = false;
				mCamera = null;
			}
			e.printStackTrace();
		}
		return mCamera;
	}

	/**
	 * [功能描述]：发送对焦请求，仅在支持变焦的摄像头上执行
	 * 
	 * @param handler
	 *            交给对焦回调使用的Handler
	 */
	public void requestAutoFocus(Handler handler)
	{
		Log.d(APP_TAG, "对焦： " + previewing);
		// Focus is requested only while previewing and when the camera reports zoom support;
		// otherwise the call does nothing.
		if(mCamera != null && previewing
				&& mCamera.getParameters().isZoomSupported()
				)
		{
			Log.d(APP_TAG, "自动对焦:requestAutoFocus");
			// The handler is given to the callback before autoFocus so the callback has it when
			// focus completes.
			autoFocusCallback.setHandler(handler);
			mCamera.autoFocus(autoFocusCallback);
		}
	}

	/**
	 * [功能描述]：发送预览帧数据回调监听包请求，该请求仅执行一次。需要使用就得频繁的请求调用该函数。
	 */
	public void requestPreviewFrame()
	{
		if(mCamera != null && previewing)
		{
			// A one-shot callback delivers a single frame, so each further frame needs another
			// call.
			mCamera.setOneShotPreviewCallback(mPreviewCallback);

		}
	}
	
	public void resetCamera()
	{
		if(mCamera != null)
		{
		    // Clearing previewing makes later frame and focus requests no-ops. Nulling mCamera
		    // lets initCamera open a fresh camera.
		    mCamera.stopPreview();
		    previewing = false;
		    autoFocusCallback.setHandler(null);
			mCamera.setPreviewCallback(null);

			mCamera.release();
			mCamera = null;
		}
		
	}

}
