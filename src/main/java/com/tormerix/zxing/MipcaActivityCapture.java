/*
 * Shows the camera preview, decodes frames and reports through broadcasts, with every path to a
 * final result going through endScan. onCreate reads the settings, registers the stop receiver and
 * starts the timeout; onResume opens the camera once permission is granted, and the preview starts
 * in onResume or surfaceCreated, whichever finds both the camera and the surface ready. Each frame
 * goes to onPreviewFrame; a single scan ends on the first decoded code, a continuous one
 * broadcasts each new code and restarts the timeout. The ended flag makes the first of result,
 * timeout, stop broadcast, camera failure or onDestroy the only final broadcast.
 */
package com.tormerix.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tormerix.define.ScanResultCode;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.GlobalTransData;

/**
 * 摄像头扫码界面：预览帧交给 zxing 的 MultiFormatReader 识别，结果以广播送回 ScanBinder 注册的
 * BarcodeBroadcastReceiver（extras "code" 与 "resultCode"，见 ScanResultCode）。
 * Camera scan screen: preview frames are decoded with zxing's MultiFormatReader and the result is
 * broadcast back to the BarcodeBroadcastReceiver that ScanBinder registered (extras "code" and
 * "resultCode", see ScanResultCode).
 * Extras: "action" result action (default "BarcodeResultAction"), "target" camera id (default 0,
 * "ifneedswitch" picks camera 1), "ifContinue" keep scanning after a result, "continueTimeout"
 * seconds without a new code that end a continuous scan (0 = the scan timeout). The scan timeout
 * is GlobalTransData.ScanTimeout (seconds); property "ifneedinvert" decodes light-on-dark codes.
 * "android.intent.action.STOP_SCAN" ends the scan with code_close.
 */
public class MipcaActivityCapture extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Carries only the timeout task, on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One reader for all frames; it is reset after each frame in onPreviewFrame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceView surfaceView;
    /**
     * With camera != null, it decides whether onResume or surfaceCreated starts the preview, since
     * the two can run in either order.
     */
    private boolean hasSurface = false;
    Camera camera;
    private String action;
    private int cameraId;
    private boolean ifContinue;
    private long timeoutMs;
    private boolean needInvert;
    /**
     * Once set, frames are ignored and later endScan calls send nothing, so the caller gets
     * exactly one final broadcast.
     */
    private boolean ended = false;
    /**
     * The permission dialog pauses and resumes the activity; without this flag each onResume would
     * request the permission again.
     */
    private boolean permissionAsked = false;
    /**
     * 连续扫码时上次识别出的内容及看到它的时间：一秒内又看到的同一码仍在视野中，不重复上报 /
     * the last decoded text in continuous mode and when it was seen: the same code seen again
     * within a second is still in sight and is not reported again
     */
    private String lastText;
    /**
     * In uptime milliseconds, so changes to the wall clock do not affect the one-second window.
     */
    private long lastSeen;

    /**
     * In continuous mode onPreviewFrame moves this task forward on each new code, so it fires
     * after timeoutMs with nothing new; otherwise it limits the whole scan.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.si(getClass(), "扫码超时");
            LogUtil.si(getClass(), "Scan timed out");
            endScan(ScanResultCode.code_timeout, null);
        }
    };

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.si(getClass(), "收到关闭扫码广播");
            LogUtil.si(getClass(), "Stop scan received");
            endScan(ScanResultCode.code_close, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        action = intent.getStringExtra("action");
        if (action == null) {
            action = "BarcodeResultAction";
        }
        // "target" wins when present; without it, "ifneedswitch" true gives camera 1 and anything
        // else camera 0.
        cameraId = intent.getIntExtra("target", intent.getBooleanExtra("ifneedswitch", false) ? 1 : 0);
        ifContinue = intent.getBooleanExtra("ifContinue", false);
        // Example: ScanTimeout 60 gives 60000 ms; a continuous scan with continueTimeout 5 gives
        // 5000 ms. A continueTimeout of 0, or any value outside continuous mode, keeps
        // ScanTimeout.
        long timeoutSec = GlobalTransData.getInstance().ScanTimeout;
        int continueTimeout = intent.getIntExtra("continueTimeout", 0);
        if (ifContinue && continueTimeout > 0) {
            timeoutSec = continueTimeout;
        }
        timeoutMs = timeoutSec * 1000;
        // Only the exact text "true" turns inversion on.
        needInvert = "true".equals(AppUtil.getProp("ifneedinvert", "false"));
        LogUtil.si(getClass(), "打开扫码界面 camera=" + cameraId + " continue=" + ifContinue + " timeout=" + timeoutSec);
        LogUtil.si(getClass(), "Open scan screen camera=" + cameraId + " continue=" + ifContinue + " timeout=" + timeoutSec);

        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);

        IntentFilter filter = new IntentFilter("android.intent.action.STOP_SCAN");
        // From API 33 a runtime receiver must state whether it is exported; not exported means
        // STOP_SCAN is taken only from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopReceiver, filter);
        }
        // Stays state_open until onDestroy sets state_close.
        ScanResultCode.state_current = ScanResultCode.state_open;
        // The timer starts before the camera opens, so time spent on the permission dialog counts
        // against the scan.
        handler.postDelayed(timeoutTask, timeoutMs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the scan has ended there is nothing to reopen, even if finish has not completed
        // yet.
        if (ended) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 先申请摄像头权限，同意后 onResume 再次打开摄像头 / ask first; onResume runs again once granted
            if (!permissionAsked) {
                permissionAsked = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            }
            return;
        }
        try {
            // Opened here and released in onPause, so the camera is held only while this screen is
            // in front.
            camera = Camera.open(cameraId);
            camera.setPreviewCallback(this);
            // When the surface is not ready yet, surfaceCreated starts the preview instead.
            if (hasSurface) {
                startPreview(surfaceView.getHolder());
            }
        } catch (RuntimeException e) {
            LogUtil.se(getClass(), e);
            // The message goes out in the "code" extra together with code_close.
            endScan(ScanResultCode.code_close, "camera " + cameraId + " unavailable");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result counts as refused. On a grant nothing is done here; the onResume that
        // follows opens the camera.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            endScan(ScanResultCode.code_close, "no camera permission");
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timeoutTask);
        // 未给出结果就关闭（如返回键）也要通知调用方 / closing without a result still tells the caller
        endScan(ScanResultCode.code_close, null);
        // Stop broadcasts that arrive before this line find ended already set and change nothing.
        unregisterReceiver(stopReceiver);
        ScanResultCode.state_current = ScanResultCode.state_close;
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // Starts the preview when onResume opened the camera before the surface existed.
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only clears the flag; the camera itself is released in onPause.
        hasSurface = false;
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            // Errors are only logged, which leaves the screen open until the timeout or a stop.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            LogUtil.se(getClass(), e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed first so no frame is delivered for a camera being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 预览帧（NV21，亮度在前）/ a preview frame (NV21, luminance plane first)
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (ended || data == null) {
            return;
        }
        // The whole frame is the area searched, so a code anywhere in view can be found.
        Camera.Size size = cam.getParameters().getPreviewSize();
        // Uses only the first width*height bytes of the frame, the luminance plane; false means no
        // horizontal mirroring.
        LuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        if (needInvert) {
            // Inversion maps each value v to 255 - v, so a light code on a dark background reads
            // like a dark one on light.
            source = source.invert();
        }
        String text = null;
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            text = result.getText();
        } catch (ReaderException e) {
            // 本帧无码 / no code in this frame
        } finally {
            // Reset in finally so each frame starts fresh whether decoding succeeded or threw.
            reader.reset();
        }
        if (text == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // The sighting time is updated even for suppressed frames, so a code held in view stays
        // suppressed. Example: reported at t=0, suppressed at 600 and at 1400, reported again at
        // 2500, 1100 ms after it was last seen. A different code is reported at once.
        boolean inSight = text.equals(lastText) && now - lastSeen < 1000;
        lastText = text;
        lastSeen = now;
        if (ifContinue && inSight) {
            return;
        }
        LogUtil.si(getClass(), "识别成功");
        LogUtil.si(getClass(), "Decoded a code");
        if (ifContinue) {
            sendResult(ScanResultCode.code_success, text);
            handler.removeCallbacks(timeoutTask);
            // The timeout restarts on each reported code.
            handler.postDelayed(timeoutTask, timeoutMs);
        } else {
            endScan(ScanResultCode.code_success, text);
        }
    }

    private void sendResult(int resultCode, String code) {
        // The action comes from the "action" extra; "code" is null for a timeout or a plain close.
        Intent intent = new Intent(action);
        intent.putExtra("code", code);
        intent.putExtra("resultCode", resultCode);
        sendBroadcast(intent);
    }

    /** 结束扫码：广播一次结果并关闭界面 / ends the scan: one broadcast, then the screen closes */
    private void endScan(int resultCode, String code) {
        if (ended) {
            return;
        }
        ended = true;
        handler.removeCallbacks(timeoutTask);
        // Releasing before the broadcast frees the camera by the time the result is sent.
        releaseCamera();
        sendResult(resultCode, code);
        // finish leads to onDestroy, whose own endScan call then returns at once.
        finish();
    }
}
