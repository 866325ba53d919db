// Stand-in for OneSignal's OSDeviceState: the device's push registration (null ids until the
// device is registered).
package com.onesignal;

public class OSDeviceState {

    private final String userId;
    private final String pushToken;

    OSDeviceState(String userId, String pushToken) {
        this.userId = userId;
        this.pushToken = pushToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getPushToken() {
        return pushToken;
    }
}
