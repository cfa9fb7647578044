/*
 * Static logging helper that sends each message to logcat at verbose level and appends it, with a
 * time-of-day stamp, to a per-tag text file on external storage. log and baLog pass through
 * addLogString, which obeys logOn. log2 does the same work under a different directory and ignores
 * logOn. Byte arrays are rendered as uppercase hex before logging.
 */
package ru.quaralix.common;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GhLogger {
    /**
     * No code here changes this flag, so logging stays on.
     */
    private static boolean logOn = true;

    public static void addLogString (String tag, String log_string ) {
        if(!logOn)
            return;
        try
        {
            Log.v(tag, "GH_LOGGER: " + log_string);

            java.util.Date date= new java.util.Date();

            SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm:ss.SSS");
            String now =  sdf.format(date);

            File extStore = Environment.getExternalStorageDirectory();
            // One file per tag: the tag "lbc" goes to <external>/umarsh/logs/log_java_lbc.txt.
            // mkdirs creates missing directories first.
            String path = extStore.toString() + "/umarsh/logs/log_java_"+tag+".txt";
            new File(path).getParentFile().mkdirs();

            // The file is opened in append mode and closed after every line. Any failure is
            // silently ignored.
            FileOutputStream fos = new FileOutputStream(path, true);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(now + ": " + log_string);
            bw.newLine();
            bw.close();
            fos.close();

        }

        catch (Exception e)
        {
        }
    }
    /**
     * Returns "" when logging is off or the array is empty, and null for a null array. Each byte
     * becomes two hex digits, so {0x0A, -1} gives "0AFF".
     */
    public static String byteArrayToString(byte[] array) {
        if(!logOn)
            return "";
        if(array == null)
            return null;

        String result = "";
        if(array.length == 0)
            return "";
        for(int i=0; i<array.length; i++) {
            String current = byteToString(array[i]);
            // Pads single-digit values such as "A" to "0A", so each byte takes exactly two
            // characters.
            if (current.length() == 1)
                current = '0' + current;
            result += current;
        }
        return result.toUpperCase();
    }
    public static void baLog(String tag, byte[] buf) {
        log(tag, byteArrayToString(buf));
    }
    public static void log(String tag, String msg) {
        addLogString(tag, msg);
    }

    private static String byteToString(byte b) {
        int i = b;
        // Maps a signed byte into 0..255: -1 becomes 255, giving "FF".
        if(i < 0)
            i += 256;

        return Integer.toHexString(i).toUpperCase();
    }

    /**
     * Unlike addLogString, this ignores logOn and writes under quaralix/logs.
     */
    public static void log2(String tag, String msg) {
        try {
            Log.v(tag, "GH_LOGGER: " + msg);

            java.util.Date date = new java.util.Date();

            SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm:ss.SSS");
            String now = sdf.format(date);

            File extStore = Environment.getExternalStorageDirectory();
            String path = extStore.toString() + "/quaralix/logs/log_java_" + tag + ".txt";
            new File(path).getParentFile().mkdirs();

            FileOutputStream fos = new FileOutputStream(path, true);  // true - будет дозаписывать файл, а не создавать заново
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(now + ": " + msg);
            bw.newLine();
            bw.close();
            fos.close();

        } catch (Exception e) {
        }
    }
}
