package me.galnolix.vidvocrsdk.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

/** The first location fix becomes the session's location, and session init goes on with it. */
class NetworkLocationListener implements LocationListener {
    final VIDVInitializeSession session;
    private final Context context;

    NetworkLocationListener(VIDVInitializeSession session, Context context) {
        this.session = session;
        this.context = context;
    }

    @Override
    public void onLocationChanged(Location location) {
        session.bestLocation = location;
        session.locationManager.removeUpdates(this);
        session.requestSessionInit(context, session.config);
    }
}
