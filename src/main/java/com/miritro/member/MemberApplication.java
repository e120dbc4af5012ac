package com.miritro.member;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Initialises the image loader once for every screen that shows images; screens that pass no
 * display options get the same placeholders as the others.
 */
public class MemberApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// ic_stub is shown while loading, ic_empty for an empty URI and ic_error on failure.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.build();
		// Done in Application.onCreate so the loader is set up before any activity calls
		// displayImage.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options).build());
	}
}
