/*
 * The program's start: stands in for Android and the Qt host. Under Robolectric it loads the host
 * library (stubs/native/qthost.c), creates the Application from the manifest, launches and resumes
 * the launcher activity, then makes the host's static calls listed in the file named by
 * -Dcalls=FILE, one a line: class, method, arguments (split at white space; "ctx" is the activity,
 * byte[] is hex, numbers and booleans are parsed). It prints what each call returns. The line
 * "wait MS" runs the main looper for MS milliseconds, for results that come back on other threads
 * (a payment's). A card is put in with the terminal stand-in's static calls (terminal.Terminal).
 * Run it with: mvn -Pstart test -Dcalls=FILE
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("started: " + activity.getApplication().getClass().getName() + ", " + activity.getClass().getName());
        String calls = System.getProperty("calls");
        if (calls == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+");
            System.out.println("call: " + line);
            if (words[0].equals("wait")) {
                waitFor(Long.parseLong(words[1]));
                continue;
            }
            try {
                System.out.println("  -> " + call(activity, words[0], words[1], Arrays.copyOfRange(words, 2, words.length)));
            } catch (Throwable e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("  -> threw " + cause);
            }
            ShadowLooper.idleMainLooper();
        }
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
