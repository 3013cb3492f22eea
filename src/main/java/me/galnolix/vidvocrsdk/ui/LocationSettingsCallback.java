package me.galnolix.vidvocrsdk.ui;

import android.content.Context;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;

import me.galnolix.vidvocrsdk.sdk.VIDVOCRConstants;

/** With the device's location settings satisfied, asks for location fixes; else the session fails. */
class LocationSettingsCallback implements ResultCallback<LocationSettingsResult> {
    private final VIDVInitializeSession session;
    private final Context context;

    LocationSettingsCallback(VIDVInitializeSession session, Context context) {
        this.session = session;
        this.context = context;
    }

    @Override
    public void onResult(LocationSettingsResult result) {
        if (result.getStatus().isSuccess()) {
            session.requestLocationUpdates(context);
        } else {
            session.reportFailure(VIDVOCRConstants.VIDV_OCR_ERROR_FINE_LOCATION_PERMISSION_NOT_GRANTED,
                    String.valueOf(result.getStatus().getStatusMessage()));
        }
    }
}
