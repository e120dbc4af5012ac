package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's LocationClient, handing on to the platform's
 * LocationManager. start() posts to the main looper one fix for the registered listeners: the
 * last known location of the GPS provider, else of the network provider. When none is known
 * the listeners get a BDLocation at 0.0, 0.0. stop() drops a fix not yet delivered.
 */
public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	private final Runnable deliver = new Runnable() {
		@Override
		public void run() {
			BDLocation location = lastKnownLocation();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
		handler.post(deliver);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(deliver);
	}

	private BDLocation lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					// Platform coordinates pass unconverted, while the Baidu SDK returns them in
					// the type set by setCoorType, such as bd09ll.
					return new BDLocation(location.getLatitude(), location.getLongitude());
				}
			} catch (SecurityException e) {
				// no permission for this provider: try the next
			} catch (IllegalArgumentException e) {
				// no such provider on this device: try the next
			}
		}
		return new BDLocation(0.0, 0.0);
	}
}
