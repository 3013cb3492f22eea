package me.galnolix.vidvocrsdk.viewmodel;

import androidx.annotation.NonNull;

/** Receives each event and error as the session records it. */
public interface VIDVLogListener {
    void onLog(@NonNull VIDVEvent event);

    void onLog(@NonNull VIDVError error);
}
