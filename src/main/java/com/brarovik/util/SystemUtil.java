/*
 * Static helpers for the scanner: mapping a ZBar symbol type, given as a decimal string, to a
 * ZXing BarcodeFormat; reading system properties through reflection; checking screen orientation;
 * and playing a beep. playAudio asks buildMediaPlayer for a fresh player on the beep.ogg asset on
 * each call and starts it, or plays the system key-click effect if none could be built.
 */
package com.brarovik.util;

import java.lang.reflect.Method;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.zxing.BarcodeFormat;

import net.sourceforge.zbar.Symbol;

public class SystemUtil {

	public static final String M0 = "WIZARHAND_M0";
	public static final String Q1 = "WIZARHAND_Q1";
	
	private static final float BEEP_VOLUME = 0.80f;
	
	/**
	 * Parses symbolType with Integer.parseInt, so a non-numeric string throws
	 * NumberFormatException, then compares the number with each ZBar Symbol constant; DATABAR maps
	 * to RSS_14.
	 */
	public static BarcodeFormat getBarcodeFormatForZBar(String symbolType){
		int type = Integer.parseInt(symbolType);
		
		BarcodeFormat barcodeFormat;
        // QR_CODE is the default, so a type that matches none of the branches below also yields
        // QR_CODE.
        barcodeFormat = BarcodeFormat.QR_CODE;
        if(Symbol.QRCODE==type ){
        	barcodeFormat = BarcodeFormat.QR_CODE;
       }else if (Symbol.CODE128 == type ) {
    	   barcodeFormat =  BarcodeFormat.CODE_128;
       } else if ( Symbol.CODE39 == type) {
    	   barcodeFormat = BarcodeFormat.CODE_39;
       } else if ( Symbol.CODE93 == type ) {
    	   barcodeFormat = BarcodeFormat.CODE_93;
       } else if ( Symbol.DATABAR == type) {
    	   barcodeFormat =  BarcodeFormat.RSS_14;
       }else if ( Symbol.EAN13 == type ) {
    	   barcodeFormat = BarcodeFormat.EAN_13;
       } else if ( Symbol.EAN8 == type ) {
    	   barcodeFormat = BarcodeFormat.EAN_8;
       } else if ( Symbol.PDF417 == type) {
    	   barcodeFormat = BarcodeFormat.PDF_417 ;
       } else if ( Symbol.UPCA == type ) {
    	   barcodeFormat = BarcodeFormat.UPC_A ;
       } else if ( Symbol.UPCE == type ) {
    	   barcodeFormat = BarcodeFormat.UPC_E ;
       }
       return barcodeFormat;
	}
	
	/**
	 * 获得系统型号
	 * 
	 * @return
	 */
	public static String getModel() {
		// Gives the device model in upper case; an unset property comes back as UNKNOWN because of
		// the default passed in getsystemPropertie.
		return getsystemPropertie("ro.product.model").toUpperCase();
	}
	
	/***
	 * 使用反射调用系统方法，获得系统属性
	 * 
	 * @param property
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public static String getsystemPropertie(String property) {
		// 通过反射调用SystemProperties.get()
		Class systemProperties = null;
		Object retValue = null;
		try {
			systemProperties = Class.forName("android.os.SystemProperties");
			Log.i("systemProperties", systemProperties.toString());
			Method get = systemProperties.getMethod("get", String.class,
					String.class);

			// get is static, so the Class object passed as receiver is ignored; the second
			// argument, unknown, is the value returned when the property is not set.
			retValue = get.invoke(systemProperties, property, "unknown");

			Log.i("bootloaderVersion", retValue.getClass().toString());
		} catch (Exception e) {
			e.printStackTrace();

		}
		// Every value found is upper-cased, so callers must compare against upper-case strings.
		return retValue.toString().toUpperCase();
	}

	/**
	 * 当前屏幕是否为竖屏。
	 * 
	 * @param context
	 * @return 如果为竖屏则返回true，否则返回false。
	 */
	public static boolean isPortrait(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		// Only ORIENTATION_PORTRAIT gives true; landscape returns false early, and any other
		// value, such as undefined, also ends as false.
		boolean isLandscape = Configuration.ORIENTATION_LANDSCAPE == orientation;
		boolean isPortrait = Configuration.ORIENTATION_PORTRAIT == orientation;
		if (isLandscape) {
			return false;
		}
		return isPortrait;
	}
	
	private static MediaPlayer buildMediaPlayer(Context activity) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Each call builds its own player, so the player is released once its beep has played.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mediaPlayer) {
					mediaPlayer.release();
				}
			});

			AssetFileDescriptor file = activity.getAssets().openFd("beep.ogg");

			mediaPlayer.setDataSource(file.getFileDescriptor(),
					file.getStartOffset(), file.getLength());
			file.close();
			mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);

			mediaPlayer.prepare();
			return mediaPlayer;
		} catch (Exception e) {
			// Any failure while opening, configuring or preparing releases the player and returns
			// null, which makes playAudio fall back to the key-click effect.
			mediaPlayer.release();
			mediaPlayer = null;
			return null;
		}
	}
	
	public static void playAudio(Context context) {
		// A new player is built on every call; it releases itself when the beep completes.
		MediaPlayer mPlayer = buildMediaPlayer(context);
		if (mPlayer != null) {
			mPlayer.start();
		} else {
			// Fallback when no player could be built: the system click sound at the same 0.8
			// volume.
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK,BEEP_VOLUME);
		}
	}
	
}
