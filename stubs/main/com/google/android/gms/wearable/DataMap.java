/*
 * Stand-in for DataMap of Google Play services' Wearable Data Layer (play-services-wearable),
 * which can't run here: the keys and values of a data item. Written in Java, as the real one is,
 * so that Kotlin callers see its getters' platform types. A missing key reads as false, 0 or null.
 */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public void putBoolean(String key, boolean value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putLong(String key, long value) { values.put(key, value); }
    public void putString(String key, String value) { values.put(key, value); }
    public void putAsset(String key, Asset value) { values.put(key, value); }

    public boolean getBoolean(String key) { return values.get(key) instanceof Boolean && (Boolean) values.get(key); }
    public int getInt(String key) { return values.get(key) instanceof Integer ? (Integer) values.get(key) : 0; }
    public long getLong(String key) { return values.get(key) instanceof Long ? (Long) values.get(key) : 0L; }
    public String getString(String key) { return values.get(key) instanceof String ? (String) values.get(key) : null; }
    public Asset getAsset(String key) { return values.get(key) instanceof Asset ? (Asset) values.get(key) : null; }
}
