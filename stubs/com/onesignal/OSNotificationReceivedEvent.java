// Stand-in for OneSignal's OSNotificationReceivedEvent: a notification that has just arrived.
package com.onesignal;

/**
 * Lacks the SDK's complete().
 */
public class OSNotificationReceivedEvent {

    private final OSNotification notification;

    OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
