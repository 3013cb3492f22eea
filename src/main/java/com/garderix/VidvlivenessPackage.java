/*
 * Registers VidvlivenessModule with React Native.
 */
package com.garderix;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Each createNativeModules call builds one new VidvlivenessModule bound to the given context.
 */
public class VidvlivenessPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list holds exactly one module, which is why HostExample can take get(0).
        return Collections.singletonList(new VidvlivenessModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package adds no native views.
        return Collections.emptyList();
    }
}
