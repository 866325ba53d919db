// Stand-in for Firebase Crashlytics' FirebaseCrashlytics: a crash-reporting service that is not
// here. The custom keys the app sets are kept in memory, where a test can read them.
package com.google.firebase.crashlytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new LinkedHashMap<String, String>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    // Test hook: the value last set for a custom key, or null.
    public synchronized String getCustomKey(String key) {
        return customKeys.get(key);
    }

    // Test hook: forgets every custom key.
    public synchronized void reset() {
        customKeys.clear();
    }
}
