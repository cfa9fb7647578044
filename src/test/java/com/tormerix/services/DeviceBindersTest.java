/*
 * Tests the device binders of com.tormerix.services, one binder per test, against Robolectric's
 * Android shadows and the Terminal class. Each test builds its binder from the Robolectric
 * application and feeds it input: a file, a battery broadcast, simulated locations, or calls that
 * reach Terminal. It then checks what comes out. Main-looper work only runs when the looper's
 * shadow is idled, so those tests idle it after each input and before asserting.
 */
package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import com.tormerix.exception.AidlServiceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import terminal.Terminal;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceBindersTest {
	/**
	 * All binders in these tests are built from this one application object.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void serialPortWritesAndReadsBack() throws Exception {
		File tty = File.createTempFile("tty", ".dev");
		// This property points the serial binder at the temp file, so written bytes can be read
		// back from it. It is set before the binder is built, and the finally block clears it so
		// later tests do not inherit it.
		System.setProperty("odm.tty.file", tty.getPath());
		try {
			SerialPortBinder port = new SerialPortBinder(app);
			port.open();
			port.init(115200, (byte) 8, (byte) 1, (byte) 0, false);
			byte[] data = {0x02, 0x31, 0x32, 0x03};
			port.sendData(data);
			// What sendData wrote must come back whole from a single readData with a 500 limit.
			assertArrayEquals(data, port.readData(500));
			try {
				// The data are already consumed, so a second read must fail with the timeout
				// message rather than return bytes.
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
		// The broadcast's receiver runs on the main looper, so the level only changes after idling
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		// Level 37 on a scale of 50 must be reported as 74, which is 37 * 100 / 50, so the binder
		// scales to a percentage.
		assertEquals(74, battery.getBatteryLevel());
		// The status extra 2 shows up in toString as status:2.
		assertTrue(battery.toString().contains("status:2"));
	}

	@Test
	public void gpsReportsTheLocationManagersFixes() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationService.install(app);
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// This fix is simulated before startGPS, yet the expected list begins with it, so a fix
		// already known when the callback is registered is reported too.
		shadowOf(lm).simulateLocation(fix(55.75, 37.61));

		// the binder hands the same GpsSource to each call, so each fix is read as it comes
		List<String> got = new ArrayList<>();
		GPSBinder gps = new GPSBinder(app);
		gps.startGPS(new OnGpsCallBack() {
			public void onError(String message) { fail(message); }
			public void onGetGps(GpsSource g) { got.add(g.getLatitude() + "," + g.getLontitude()); }
		});
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(lm).simulateLocation(fix(59.93, 30.33));
		shadowOf(Looper.getMainLooper()).idle();
		// The fix at 1,2 comes after closeGPS, and the final list holds only two entries, so
		// nothing reaches the callback once it is closed.
		gps.closeGPS();
		shadowOf(lm).simulateLocation(fix(1, 2));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("55.75,37.61", "59.93,30.33"), got);
	}

	/**
	 * Builds a GPS-provider fix stamped with the current time; latitude and longitude are all the
	 * test compares.
	 */
	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void beepsReachTheAccessoryService() throws Exception {
		BeeperBinder beeper = new BeeperBinder(app);
		beeper.beep(150, 2700, 3);
		beeper.beep(20, 10, 3, 2000, 1);
		// Beeps reach Terminal asynchronously, so this polls every 10 ms for up to 2 seconds until
		// four entries are recorded.
		for (long end = System.currentTimeMillis() + 2000; Terminal.beeps().size() < 4
				&& System.currentTimeMillis() < end; ) Thread.sleep(10);
		List<int[]> beeps = Terminal.beeps();
		assertEquals(4, beeps.size());
		// Terminal records each beep as {second argument, first argument}. The first call yields
		// entries 0 to 2 as {2700, 150}, and the five-argument call adds entry 3 as {2000, 20}.
		assertArrayEquals(new int[] {2700, 150}, beeps.get(0));
		assertArrayEquals(new int[] {2000, 20}, beeps.get(3));
	}

	@Test
	public void ledsTurnOnOffAndFlashOneByOne() throws Exception {
		LEDBinder led = new LEDBinder(app);
		led.enableLedIndex(0x10, true);
		led.enableLedIndex(0x80, true);
		// Turning 0x80 on and then off shows that false switches it back.
		led.enableLedIndex(0x80, false);
		// The three-argument form sets a flash, and Terminal keeps its two timings in call order.
		led.enableLedIndex(0x20, 300, 700);
		assertTrue(Terminal.isLedOn(0x10));
		assertFalse(Terminal.isLedOn(0x80));
		assertArrayEquals(new int[] {300, 700}, Terminal.ledFlash(0x20));
		// 0x40 was never flashed, so no timing is recorded for it.
		assertNull(Terminal.ledFlash(0x40));
	}

	@Test
	public void scannerLedTurnsOnAndOff() throws Exception {
		// The scanner LED is reached through the LEDBinder that ServiceManager holds after init.
		ServiceManager.getInstence().init(app);
		LEDBinder led = ServiceManager.getInstence().getLed();
		led.openScannerLed();
		assertTrue(Terminal.isScannerLedOn(0));
		led.closeScannerLed();
		assertFalse(Terminal.isScannerLedOn(0));
	}

	@Test
	public void deviceInfoComesFromTheTerminal() throws Exception {
		DeviceInfoBinder info = new DeviceInfoBinder(app);
		assertEquals("DSN0000000001", info.getSN());
		// Both versions must be three dot-separated numbers, an underscore and eight digits.
		assertTrue(info.getSpVersion().matches("\\d+\\.\\d+\\.\\d+_\\d{8}"));
		assertTrue(info.getSystemVersion().matches("\\d+\\.\\d+\\.\\d+_\\d{8}"));
		info.setSpTime(Terminal.hex("991231235830"));
		// Only the first ten hex digits, down to the minute, are compared, so the clock moving on
		// between set and get does not fail the test.
		assertEquals("9912312358", Terminal.toHex(info.getSpTime()).substring(0, 10));
	}

	@Test
	public void refusesBadArguments() throws Exception {
		try {
			new BeeperBinder(app).beep(-1, 2000, 1);
			fail("negative beep time");
		} catch (AidlServiceException expected) {
		}
		try {
			new LEDBinder(app).enableLedIndex(0x11, true);
			fail("no LED 0x11");
		} catch (AidlServiceException expected) {
		}
		try {
			new LEDBinder(app).enableLedIndex(0x08, 100, 100);
			fail("no LED 0x08");
		} catch (AidlServiceException expected) {
		}
		// None of the refused calls may leave a beep recorded or either rejected LED switched on.
		assertTrue(Terminal.beeps().isEmpty());
		assertFalse(Terminal.isLedOn(0x11) || Terminal.isLedOn(0x08));
	}
}
