package com.mdm.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Stand-in for the terminal's location service app ("com.mdm.location"), which GPSBinder starts
 * and talks to by broadcasts. install(context) plays it: on "bd.start.location" it follows
 * Android's LocationManager (GPS provider; a run sets the location, e.g. Robolectric's
 * ShadowLocationManager.simulateLocation) and answers each location, and the last known one
 * at once, with "bd.request.location" (string extras latitude, lontitude, time, radius, msg,
 * errorCode); "bd.stop.location" stops it.
 */
public class LocationService {
	private static final LocationListener listener = LocationService::send;
	private static Context ctx;

	public static void install(Context context) {
		ctx = context.getApplicationContext();
		IntentFilter filter = new IntentFilter("bd.start.location");
		filter.addAction("bd.stop.location");
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
				if ("bd.stop.location".equals(intent.getAction())) {
					lm.removeUpdates(listener);
					return;
				}
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
				Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (last != null) send(last);
			}
		}, filter, Context.RECEIVER_EXPORTED);
	}

	private static void send(Location l) {
		Intent out = new Intent("bd.request.location");
		out.putExtra("latitude", String.valueOf(l.getLatitude()));
		out.putExtra("lontitude", String.valueOf(l.getLongitude()));
		out.putExtra("time", String.valueOf(l.getTime()));
		out.putExtra("radius", String.valueOf(l.getAccuracy()));
		out.putExtra("msg", "ok");
		out.putExtra("errorCode", "0");
		ctx.sendBroadcast(out);
	}
}
