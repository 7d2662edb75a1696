// Stand-in for Baidu location SDK's com.baidu.location.LocationClient (not on Maven Central). The
// position is Android's LocationManager last known location (the freshest of its providers); it is
// handed to the registered listeners on the main thread after start() and each requestLocation().
// Without a known position (or without the location permission) no location is delivered.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void start() {
		started = true;
		requestLocation();
	}

	public boolean isStarted() {
		return started;
	}

	/** Returns 0 when a request was made, 1 when the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		Location last = lastKnownLocation();
		if (last != null) {
			final BDLocation location = new BDLocation();
			location.setLatitude(last.getLatitude());
			location.setLongitude(last.getLongitude());
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
						l.onReceiveLocation(location);
					}
				}
			});
		}
		return 0;
	}

	private Location lastKnownLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location best = null;
		for (String provider : lm.getAllProviders()) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission or provider gone: try the next one
			}
		}
		return best;
	}
}
