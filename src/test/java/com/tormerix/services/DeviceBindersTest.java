package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.mdm.location.LocationService;
import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.battery.BatteryBind;
import com.tormerix.define.GpsSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceBindersTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void serialPortWritesAndReadsBack() throws Exception {
		File tty = File.createTempFile("tty", ".dev");
		System.setProperty("odm.tty.file", tty.getPath());
		try {
			SerialPortBinder port = new SerialPortBinder(app);
			port.open();
			port.init(115200, (byte) 8, (byte) 1, (byte) 0, false);
			byte[] data = {0x02, 0x31, 0x32, 0x03};
			port.sendData(data);
			assertArrayEquals(data, port.readData(500));
			try {
				port.readData(50);
				fail("nothing left to read");
			} catch (Exception expected) {
				assertEquals("A serial port timeout", expected.getMessage());
			}
			port.close();
		} finally {
			System.clearProperty("odm.tty.file");
			tty.delete();
		}
	}

	@Test
	public void batteryLevelFollowsTheBatteryBroadcast() {
		BatteryBind battery = new BatteryBind(app);
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", 37).putExtra("scale", 50).putExtra("status", 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(74, battery.getBatteryLevel());
		assertTrue(battery.toString().contains("status:2"));
	}

	@Test
	public void gpsReportsTheLocationManagersFixes() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationService.install(app);
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(55.75, 37.61));

		List<GpsSource> got = new ArrayList<>();
		GPSBinder gps = new GPSBinder(app);
		gps.startGPS(new OnGpsCallBack() {
			public void onError(String message) { fail(message); }
			public void onGetGps(GpsSource g) { got.add(g); }
		});
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(lm).simulateLocation(fix(59.93, 30.33));
		shadowOf(Looper.getMainLooper()).idle();
		gps.closeGPS();
		shadowOf(lm).simulateLocation(fix(1, 2));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, got.size());
		assertEquals("55.75", got.get(0).getLatitude());
		assertEquals("30.33", got.get(1).getLontitude());
	}

	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void refusesBadArguments() throws Exception {
		try {
			new BeeperBinder(app).beep(-1, 2000, 1);
			fail("negative beep time");
		} catch (Exception expected) {
		}
		try {
			new LEDBinder(app).enableLedIndex(0x11, true);
			fail("no LED 0x11");
		} catch (Exception expected) {
		}
	}
}
