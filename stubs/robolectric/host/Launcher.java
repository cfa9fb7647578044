/*
 * The program's start: stands in for Android and the Qt host. Under Robolectric it loads the host
 * library (stubs/native/qthost.c), creates the Application from the manifest, launches and resumes
 * the launcher activity, then makes the host's static calls listed in the file named by
 * -Dcalls=FILE, one a line: class, method, arguments (split at white space; "ctx" is the activity,
 * byte[] is hex, numbers and booleans are parsed). It prints what each call returns. The line
 * "wait MS" runs the main looper for MS milliseconds, for results that come back on other threads
 * (a payment's). A card is put in with the terminal stand-in's static calls (terminal.Terminal).
 * Lines "pause" and "resume" pause and resume MainActivity, as Android does when the app goes to
 * the background and comes back. After each line the activities the app started in its own package
 * are opened (created, started and resumed from their intents: "opened: CLASS"); an intent for
 * another app is printed ("started: INTENT") and left. "show FORMAT TEXT" is the person at the
 * terminal holding a code up to the open scan screen's camera: TEXT encoded as that zxing
 * BarcodeFormat, centred in grey-scale NV21 preview frames.
 * Run it with: mvn -Pstart test -Dcalls=FILE
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.BatteryManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.tormerix.zxing.MipcaActivityCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import ru.quaralix.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        System.loadLibrary("qthost");
        // Android keeps the battery state as a sticky broadcast; this run's battery is full.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Application app = RuntimeEnvironment.getApplication();
        // the camera permission the manifest asks for, granted as on the terminal
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = main.get();
        System.out.println("started: " + activity.getApplication().getClass().getName() + ", " + activity.getClass().getName());
        String calls = System.getProperty("calls");
        if (calls == null) {
            return;
        }
        Activity opened = null;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+");
            System.out.println("call: " + line);
            if (words[0].equals("wait")) {
                waitFor(Long.parseLong(words[1]));
            } else if (words[0].equals("pause")) {
                main.pause();
            } else if (words[0].equals("resume")) {
                main.resume();
            } else if (words[0].equals("show")) {
                show(opened, BarcodeFormat.valueOf(words[1]), line.split("\\s+", 3)[2]);
            } else {
                try {
                    System.out.println("  -> " + call(activity, words[0], words[1], Arrays.copyOfRange(words, 2, words.length)));
                } catch (Throwable e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    System.out.println("  -> threw " + cause);
                }
            }
            ShadowLooper.idleMainLooper();
            for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    opened = Robolectric.buildActivity(cls, intent).setup().get();
                    System.out.println("opened: " + cls.getName());
                } else {
                    System.out.println("started: " + intent);
                }
            }
        }
    }

    /** Hands the scan screen's camera preview frames with the code centred, then runs the looper. */
    static void show(Activity screen, BarcodeFormat format, String text) throws Exception {
        boolean square = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX || format == BarcodeFormat.AZTEC;
        BitMatrix code = new MultiFormatWriter().encode(text, format, square ? 240 : 400, square ? 240 : 120);
        Field field = MipcaActivityCapture.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = screen instanceof MipcaActivityCapture ? (Camera) field.get(screen) : null;
        if (camera == null) {
            System.out.println("  -> no scan screen with its camera open");
            return;
        }
        shadowOf(camera).invokePreviewCallback(previewFrame(camera, code));
        ShadowLooper.idleMainLooper();
    }

    /** A grey-scale NV21 preview frame of the camera with the code (or nothing) centred in it. */
    public static byte[] previewFrame(Camera camera, BitMatrix code) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 0xC0);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        if (code != null) {
            int left = (size.width - code.getWidth()) / 2;
            int top = (size.height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    frame[(top + y) * size.width + left + x] = code.get(x, y) ? (byte) 0x20 : (byte) 0xF0;
                }
            }
        }
        return frame;
    }

    /** Runs the main looper until ms milliseconds have passed. */
    static void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    static Object call(Context ctx, String className, String methodName, String[] args) throws Exception {
        for (Method method : Class.forName(className).getDeclaredMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length
                    || !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = convert(ctx, types[i], args[i]);
            }
            method.setAccessible(true);
            return method.invoke(null, values);
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + args.length + " arguments");
    }

    static Object convert(Context ctx, Class<?> type, String text) {
        if (Context.class.isAssignableFrom(type) && text.equals("ctx")) return ctx;
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == short.class || type == Short.class) return Short.parseShort(text);
        if (type == byte.class || type == Byte.class) return Byte.parseByte(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        if (type == byte[].class) {
            byte[] bytes = new byte[text.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
        return text.equals("null") ? null : text;
    }
}
