package me.galnolix.vidvocrsdk.ui;

import android.content.Context;
import android.location.Location;

/** As NetworkLocationListener, keeping the fix as the session's GPS location too. */
class GpsLocationListener extends NetworkLocationListener {
    GpsLocationListener(VIDVInitializeSession session, Context context) {
        super(session, context);
    }

    @Override
    public void onLocationChanged(Location location) {
        session.gpsLocation = location;
        super.onLocationChanged(location);
    }
}
