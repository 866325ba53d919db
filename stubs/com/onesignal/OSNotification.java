// Stand-in for OneSignal's OSNotification: a push notification as it reaches the app.
package com.onesignal;

public class OSNotification {

    private final String notificationId;
    private final String title;
    private final String body;

    public OSNotification(String notificationId, String title, String body) {
        this.notificationId = notificationId;
        this.title = title;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "OSNotification{notificationId='" + notificationId + "', title='" + title + "', body='" + body + "'}";
    }
}
