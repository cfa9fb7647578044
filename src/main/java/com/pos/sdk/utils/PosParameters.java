package com.pos.sdk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value settings that cross the binder flattened as "key=value;key=value".
 */
public class PosParameters {
    /**
     * Insertion order is kept, so flatten lists keys in the order they were first set. Setting a
     * key again keeps its place.
     */
    private final LinkedHashMap<String, String> mMap = new LinkedHashMap<String, String>();

    public void set(String key, int value) {
        mMap.put(key, Integer.toString(value));
    }

    public void set(String key, boolean value) {
        mMap.put(key, value ? "true" : "false");
    }

    /**
     * @return the value, or -1 when the key was never set or holds no number
     */
    public int getInt(String key) {
        try {
            // A key that was never set gives parseInt(null), which throws NumberFormatException,
            // so it also returns -1. A stored -1 looks the same.
            return Integer.parseInt(mMap.get(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return true only when the key holds "true"
     */
    public boolean getBoolean(String key) {
        return "true".equals(mMap.get(key));
    }

    /**
     * Nothing is escaped. Keys must hold neither '=' nor ';', and values no ';', or unflatten
     * reads back different pairs.
     */
    public String flatten() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : mMap.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * Replaces the settings with those of a flattened string; null or empty leaves none.
     */
    public void unflatten(String flattened) {
        mMap.clear();
        if (flattened == null) {
            return;
        }
        // Pieces with no '=' or an empty key are dropped, and a later duplicate key wins. For
        // example, "a=1;=2;b;a=3" leaves only a=3.
        for (String kv : flattened.split(";")) {
            int pos = kv.indexOf('=');
            if (pos > 0) {
                mMap.put(kv.substring(0, pos), kv.substring(pos + 1));
            }
        }
    }
}
