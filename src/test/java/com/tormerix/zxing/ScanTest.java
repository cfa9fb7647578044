/*
 * Each test starts a scan through ScanBinder and opens the activity from the intent Robolectric
 * recorded. It feeds that activity frames that Launcher.previewFrame builds from zxing-encoded
 * matrices, then checks the results and finish codes the callback collected. The camera permission
 * is granted before every test. The cases are single scans that finish on a result, a timeout with
 * nothing in view, and continuous scanning. A continuous scan reports a code once per appearance
 * until stopScan closes it and removes its receiver.
 */
package com.tormerix.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.define.ScanResultCode;
import com.tormerix.services.ScanBinder;
import com.tormerix.zbar.ZbarScanActivity;

import host.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The scanner as the app joins it: ScanBinder starts the scan activity, the camera (Robolectric's
 * camera shadow) hands it preview frames that show codes made here with zxing's encoder, and the
 * result comes back through BarcodeBroadcastReceiver to OnBarcodeCallBack.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ScanBinder binder = new ScanBinder(app);
	/**
	 * The callback appends in call order, so the lists give the sequence of results and finish
	 * codes.
	 */
	private final List<String> results = new ArrayList<>();
	private final List<Integer> finishCodes = new ArrayList<>();
	private final OnBarcodeCallBack callBack = new OnBarcodeCallBack() {
		@Override
		public void onScanResult(String result) {
			results.add(result);
		}

		@Override
		public void onFinish(int code, String msg) {
			finishCodes.add(code);
		}
	};

	@Before
	public void grantCamera() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
	}

	/** Opens the activity ScanBinder asked for, with the intent it built. */
	@SuppressWarnings("unchecked")
	private ActivityController<MipcaActivityCapture> launched(Class<? extends Activity> expected) throws Exception {
		// getNextStartedActivity takes the intent ScanBinder started; the activity is built and
		// set up from that same intent so it gets its extras.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// The zbar case works through this cast only if ZbarScanActivity is a
		// MipcaActivityCapture, since show reads its camera field.
		Class<MipcaActivityCapture> cls = (Class<MipcaActivityCapture>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private static BitMatrix encode(String text, BarcodeFormat format, int width, int height) throws Exception {
		return new MultiFormatWriter().encode(text, format, width, height);
	}

	/** Hands the activity's camera a preview frame with the code (or nothing) centred in it. */
	private static void show(MipcaActivityCapture activity, BitMatrix code) {
		// The preview callback runs the decode; idling the main looper then lets the result
		// broadcast reach the callback.
		shadowOf(activity.camera).invokePreviewCallback(Launcher.previewFrame(activity.camera, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scansAMadeQrCodeAndAMadeBarcode() throws Exception {
		// The timeout is in seconds; with 2 the timeout test sees nothing at 1.5 s and the code by
		// 2.1 s.
		binder.startScan(60, callBack);
		// the scan screen's result comes from this app: its receiver is not exported
		List<Integer> flags = new ArrayList<>();
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.intentFilter.hasAction("BarcodeResultAction")) {
				flags.add(w.flags);
			}
		}
		// Exactly one receiver listens for the result action, registered as not exported.
		assertEquals(List.of(Context.RECEIVER_NOT_EXPORTED), flags);
		ActivityController<MipcaActivityCapture> qr = launched(MipcaActivityCapture.class);
		show(qr.get(), encode("https://pay.example/qr?id=42", BarcodeFormat.QR_CODE, 240, 240));
		assertEquals(List.of("https://pay.example/qr?id=42"), results);
		// A single scan finishes its activity after one result.
		assertTrue(qr.get().isFinishing());
		qr.pause().stop().destroy();

		binder.startScanZbar(60, callBack);
		ActivityController<MipcaActivityCapture> bar = launched(ZbarScanActivity.class);
		show(bar.get(), encode("4006381333931", BarcodeFormat.EAN_13, 400, 120));
		assertEquals(List.of("https://pay.example/qr?id=42", "4006381333931"), results);
		assertTrue(bar.get().isFinishing());
		bar.pause().stop().destroy();
		// Successful scans report no finish code.
		assertTrue(finishCodes.isEmpty());
	}

	@Test
	public void noCodeInSightEndsInTheTimeoutCode() throws Exception {
		binder.startScan(2, callBack);
		ActivityController<MipcaActivityCapture> scan = launched(MipcaActivityCapture.class);
		show(scan.get(), null);
		// At 1.5 s the 2 s timeout has not yet fired; by 2.1 s it has.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(finishCodes.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(List.of(ScanResultCode.code_timeout), finishCodes);
		assertTrue(results.isEmpty());
		assertTrue(scan.get().isFinishing());
		scan.pause().stop().destroy();
	}

	@Test
	public void stopScanEndsAContinuousScan() throws Exception {
		binder.startTargetScanUninterrupt(1, 60, callBack);
		ActivityController<MipcaActivityCapture> scan = launched(MipcaActivityCapture.class);
		// The first argument picks the camera, here id 1.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		BitMatrix first = encode("ITEM-0001", BarcodeFormat.CODE_128, 400, 100);
		show(scan.get(), first);
		show(scan.get(), null); // a frame that misses it
		show(scan.get(), first); // still in sight: not reported twice
		BitMatrix second = encode("ITEM-0002", BarcodeFormat.QR_CODE, 200, 200);
		show(scan.get(), second);
		// 1.1 s with no frames lets the code drop out of sight, so showing it again reports it
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		show(scan.get(), second); // the same item again, once out of sight
		assertEquals(List.of("ITEM-0001", "ITEM-0002", "ITEM-0002"), results);
		// A continuous scan keeps its activity open after results.
		assertFalse(scan.get().isFinishing());

		binder.stopScan();
		shadowOf(Looper.getMainLooper()).idle();
		// stopScan ends the scan with code_close and finishes the activity.
		assertEquals(List.of(ScanResultCode.code_close), finishCodes);
		assertTrue(scan.get().isFinishing());
		scan.pause().stop().destroy();

		// the ended scan's receiver is gone: a later result does not reach its callback
		app.sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", "late").putExtra("resultCode", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, results.size());
	}
}
