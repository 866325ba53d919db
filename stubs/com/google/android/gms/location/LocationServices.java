// Stand-in for Google Play services' LocationServices: the entry point of the location service
// in the device's Play services app; only its geofencing part is used.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api<Void> API = new Api<Void>("LocationServices.API");

    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
