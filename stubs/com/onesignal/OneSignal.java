// Stand-in for OneSignal's OneSignal (SDK 4.x API): a push service that is not here. It keeps
// the tags sent and the handlers the app registers, in memory. The device is not registered
// (null ids, as on a new install), and notifications reach the handlers only through the test
// hooks receiveNotification and openNotification.
package com.onesignal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class OneSignal {

    public enum LOG_LEVEL {
        NONE, VERBOSE
    }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(OSNotificationReceivedEvent event);
    }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event);
    }

    private static Context appContext = null;
    private static JSONObject tags = new JSONObject();
    private static OSNotificationOpenedHandler openedHandler = null;
    private static OSNotificationWillShowInForegroundHandler foregroundHandler = null;

    private OneSignal() {
    }

    /**
     * Log levels are ignored here, unlike the SDK.
     */
    public static synchronized void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
    }

    public static synchronized void initWithContext(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The app id is dropped here; the SDK needs it to register the device.
     */
    public static synchronized void setAppId(String newAppId) {
    }

    // Null until initWithContext has run, as in the SDK.
    public static synchronized OSDeviceState getDeviceState() {
        if (appContext == null) {
            return null;
        }
        return new OSDeviceState(null, null);
    }

    // Merges the tags into the user's tags; an empty value deletes the tag.
    public static synchronized void sendTags(JSONObject newTags) {
        if (newTags == null) {
            return;
        }
        Iterator<String> keys = newTags.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = newTags.opt(key);
            try {
                if (value == null || value == JSONObject.NULL || "".equals(value.toString())) {
                    tags.remove(key);
                } else {
                    tags.put(key, value.toString());
                }
            } catch (JSONException e) {
                // put only throws for a null key, which keys() never gives
            }
        }
    }

    public static synchronized void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    public static synchronized void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
        foregroundHandler = handler;
    }

    // Test hook: a copy of the tags sent so far.
    public static synchronized JSONObject getSentTags() {
        try {
            return new JSONObject(tags.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Test hook: a notification arrives while the app is running; it goes to the handler set
    // with setNotificationWillShowInForegroundHandler. Returns false if no handler took it (or
    // OneSignal was not initialised).
    public static boolean receiveNotification(OSNotification notification) {
        OSNotificationWillShowInForegroundHandler handler;
        synchronized (OneSignal.class) {
            handler = appContext == null ? null : foregroundHandler;
        }
        if (handler == null) {
            return false;
        }
        handler.notificationWillShowInForeground(new OSNotificationReceivedEvent(notification));
        return true;
    }

    // Test hook: the user opens a notification; it goes to the handler set with
    // setNotificationOpenedHandler. Returns false if no handler took it.
    public static boolean openNotification(OSNotification notification) {
        OSNotificationOpenedHandler handler;
        synchronized (OneSignal.class) {
            handler = appContext == null ? null : openedHandler;
        }
        if (handler == null) {
            return false;
        }
        handler.notificationOpened(new OSNotificationOpenedResult(notification));
        return true;
    }
}
