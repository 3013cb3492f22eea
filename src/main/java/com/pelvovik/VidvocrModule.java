/*
 * Runs document OCR for React Native. startOCR resets the shared lists and builder, converts the
 * JavaScript config with toHashMap, checks three required keys, copies optional keys onto the
 * builder and starts the SDK on the current activity. While the SDK runs, CapturedImages callbacks
 * fill capturedImages, and when enable_logging is true, log callbacks fill events and errors. Any
 * other result becomes one JSON object with those lists and resolves the promise as a Gson string.
 * A missing required key or an undecodable custom logo rejects the promise before the SDK starts.
 */
package com.pelvovik;

import android.app.Activity;
import android.graphics.Color;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.galnolix.vidvocrsdk.sdk.BuilderError;
import me.galnolix.vidvocrsdk.sdk.CapturedImages;
import me.galnolix.vidvocrsdk.sdk.ServiceFailure;
import me.galnolix.vidvocrsdk.sdk.Success;
import me.galnolix.vidvocrsdk.sdk.UserExit;
import me.galnolix.vidvocrsdk.sdk.VIDVLogo;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConfig;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRListener;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRResponse;
import me.galnolix.vidvocrsdk.viewmodel.CapturedImageData;
import me.galnolix.vidvocrsdk.viewmodel.VIDVError;
import me.galnolix.vidvocrsdk.viewmodel.VIDVEvent;
import me.galnolix.vidvocrsdk.viewmodel.VIDVLogListener;

import org.json.JSONException;
import org.json.JSONObject;

public class VidvocrModule extends ReactContextBaseJavaModule {
  public static final String NAME = "Vidvocr";
  private Promise promise;
  /**
   * Holds the last serialized result; it is written only inside the listener, just before the
   * promise resolves.
   */
  private String jsonInString;
  private String PluginInitialzingError = "6001";
  /**
   * These three lists are filled by listener callbacks and read when the final result is built.
   * startOCR replaces them on every call so that nothing from an earlier session is reported.
   */
  private ArrayList<CapturedImageData> capturedImages = new ArrayList<>();
  private ArrayList<VIDVError> errors = new ArrayList<>();
  private ArrayList<VIDVEvent> events = new ArrayList<>();
  /**
   * Replaced at the start of every startOCR call, so options from an earlier session never carry
   * over.
   */
  private VIDVOCRConfig.Builder builder = new VIDVOCRConfig.Builder();

  public VidvocrModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void startOCR(ReadableMap configMap, Promise promise) {
    this.promise = promise;
    this.capturedImages = new ArrayList<>();
    this.errors = new ArrayList<>();
    this.events = new ArrayList<>();
    this.builder = new VIDVOCRConfig.Builder();
    Activity activity = getCurrentActivity();
    // Numbers come out as Double, nested maps as HashMap and arrays as ArrayList, so the casts
    // below must match those types.
    HashMap<String, Object> config = toHashMap(configMap);

    // Only presence is checked, in this order, so the first missing key chooses the message; the
    // values are read with getString just before start.
    if (!config.containsKey("base_url")) {
      promise.reject(PluginInitialzingError, "please make sure you entered base url correctly");
      return;
    } else if (!config.containsKey("access_token")) {
      promise.reject(PluginInitialzingError, "please make sure you entered access token correctly");
      return;
    } else if (!config.containsKey("bundle_key")) {
      promise.reject(PluginInitialzingError, "please make sure you entered bundle key correctly");
      return;
    }

    // A missing, null or empty language falls back to "en".
    if (config.containsKey("language") && config.get("language") != null && !config.get("language").toString().isEmpty()) {
      this.builder.setLanguage(config.get("language").toString());
    } else {
      this.builder.setLanguage("en");
    }

    // Each boolean flag here is passed straight through when present, so false is sent too, while
    // a key that is left out keeps the builder's default.
    if (config.containsKey("document_verification")) {
      this.builder.setDocumentVerification((Boolean) config.get("document_verification"));
    }

    if (config.containsKey("review_data")) {
      this.builder.setReviewData((Boolean) config.get("review_data"));
    }

    if (config.containsKey("capture_only_mode")) {
      this.builder.setCaptureOnlyMode((Boolean) config.get("capture_only_mode"));
    }

    if (config.containsKey("manual_capture_mode")) {
      this.builder.setManualCaptureMode((Boolean) config.get("manual_capture_mode"));
    }

    if (config.containsKey("preview_captured_image")) {
      this.builder.setPreviewCapturedImage((Boolean) config.get("preview_captured_image"));
    }

    if (config.containsKey("collect_user_info")) {
      this.builder.setCollectUserInfo((Boolean) config.get("collect_user_info"));
    }

    if (config.containsKey("advanced_confidence")) {
      this.builder.setAdvancedConfidence((Boolean) config.get("advanced_confidence"));
    }

    if (config.containsKey("profession_analysis")) {
      this.builder.setProfessionAnalysis((Boolean) config.get("profession_analysis"));
    }

    if (config.containsKey("document_verification_plus")) {
      this.builder.setDocumentVerificationPlus((Boolean) config.get("document_verification_plus"));
    }
    if (config.containsKey("debug_mode_on")) {
      this.builder.setDebugModeOn((Boolean) config.get("debug_mode_on"));
    }
    // Boolean.TRUE.equals is true only for a real true, so an absent key, null or false leaves the
    // logo alone without unboxing null.
    if (Boolean.TRUE.equals(config.get("disable_valify_logo"))) {
      this.builder.setLogo(new VIDVLogo.Empty());
    }

    // This runs after the disable_valify_logo step, so when both keys are set the decoded custom
    // logo is the last logo given to the builder. Base64 that cannot be decoded rejects the
    // promise and returns before start.
    if (config.containsKey("custom_logo") && config.get("custom_logo") != null) {
      try {
        byte[] decodedBytes = Base64.decode(config.get("custom_logo").toString(), Base64.DEFAULT);
        this.builder.setLogo(new VIDVLogo.ByteArrayLogo(decodedBytes));
      } catch (IllegalArgumentException e) {
        promise.reject(PluginInitialzingError, "Invalid base64 string for custom_logo");
        return;
      }
    }

    // Each header value is stored as its toString form, so the number 5 becomes "5.0"; an empty
    // map leaves the headers unset.
    if (config.containsKey("headers")) {
      HashMap<String, String> headerMap = new HashMap<>();
      HashMap headers = (HashMap) config.get("headers");
      if (!headers.isEmpty()) {
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
          headerMap.put((String) entry.getKey(), entry.getValue().toString());
        }
        this.builder.setHeaders(headerMap);
      }
    }

    // The certificate comes as its PEM text.
    if (config.containsKey("ssl_certificate") && config.get("ssl_certificate") != null) {
      this.builder.setSSLCertificate(new ByteArrayInputStream(config.get("ssl_certificate").toString().getBytes(StandardCharsets.UTF_8)));
    }

    // Color.parseColor reads forms such as "#FF0000"; text it cannot parse rejects the promise.
    if (config.containsKey("primary_color") && config.get("primary_color") != null && !config.get("primary_color").toString().isEmpty()) {
      try {
        this.builder.setPrimaryColor(Color.parseColor(config.get("primary_color").toString()));
      } catch (IllegalArgumentException e) {
        promise.reject(PluginInitialzingError, "Invalid color for primary_color");
        return;
      }
    }


    // Always on; no config key changes it.
    this.builder.setDetectionByModel(true);
    // Set after all optional keys, once the presence checks above have returned for any missing
    // key.
    this.builder.setBaseUrl(configMap.getString("base_url"))
      .setAccessToken(configMap.getString("access_token"))
      .setBundleKey(configMap.getString("bundle_key"));

    // The listener is attached only when logging is on, so events and errors stay empty otherwise;
    // the same test at result time decides whether they are sent.
    if (Boolean.TRUE.equals(config.get("enable_logging"))) {
      this.builder.setLogsListener(new VIDVLogListener() {
        @Override
        public void onLog(@NonNull VIDVEvent event) {
          events.add(event);
        }

        @Override
        public void onLog(@NonNull VIDVError vidvError) {
          errors.add(vidvError);
        }
      });
    }


    // start is called only after every option is set; the listener may be called several times,
    // once per captured image set and once for the final result.
    this.builder.start(activity, new VIDVOCRListener() {
      @Override
      public void onOCRResult(@NonNull VIDVOCRResponse response) {
        JSONObject json = new JSONObject();
        try {
          if (response instanceof Success) {
            json.put("state", "SUCCESS");
            json.put("ocrResult", ((Success) response).getData());
            json.put("capturedImages", capturedImages);
          } else if (response instanceof BuilderError) {
            json.put("state", "ERROR");
            json.put("errorCode", ((BuilderError) response).getCode());
            json.put("errorMessage", ((BuilderError) response).getMessage());
          } else if (response instanceof ServiceFailure) {
            json.put("state", "FAILURE");
            json.put("errorCode", ((ServiceFailure) response).getCode());
            json.put("errorMessage", ((ServiceFailure) response).getMessage());
            json.put("ocrResult", ((ServiceFailure) response).getData());
            json.put("capturedImages", capturedImages);
          } else if (response instanceof UserExit) {
            json.put("state", "EXIT");
            json.put("step", ((UserExit) response).getStep());
            json.put("ocrResult", ((UserExit) response).getData());
            json.put("capturedImages", capturedImages);
          } else if (response instanceof CapturedImages) {
            // This adds the images and returns without resolving, so the promise stays pending
            // until a final result arrives.
            capturedImages.add(((CapturedImages) response).getImages());
            return;
          }
          // Every response other than CapturedImages reaches this point, including one of an
          // unlisted type, which resolves with only the log fields or an empty object.
          if (Boolean.TRUE.equals(config.get("enable_logging"))) {
            json.put("events", events);
            json.put("errors", errors);
          }
        } catch (JSONException e) {
          // The error is only printed, and the promise is still resolved with whatever fields were
          // put before it.
          e.printStackTrace();
        }

        // The JSONObject is serialized with Gson, so JavaScript receives a string and must parse
        // it itself.
        jsonInString = new Gson().toJson(json);
        promise.resolve(jsonInString);
      }
    });
  }

  /**
   * Walks the keys and copies each value by its bridge type, recursing through toHashMap and
   * toArrayList, so {"headers":{"a":1}} becomes a HashMap holding a HashMap with a mapped to 1.0.
   */
  private HashMap<String, Object> toHashMap(ReadableMap readableMap) {
    HashMap<String, Object> hashMap = new HashMap<>();
    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      ReadableType type = readableMap.getType(key);

      switch (type) {
        case Null:
          hashMap.put(key, null);
          break;
        case Boolean:
          hashMap.put(key, readableMap.getBoolean(key));
          break;
        case Number:
          // Numbers are always read as double, so an integer 3 from JavaScript arrives as 3.0.
          hashMap.put(key, readableMap.getDouble(key));
          break;
        case String:
          hashMap.put(key, readableMap.getString(key));
          break;
        case Map:
          hashMap.put(key, toHashMap(readableMap.getMap(key)));
          break;
        case Array:
          hashMap.put(key, toArrayList(readableMap.getArray(key)));
          break;
      }
    }

    return hashMap;
  }

  /**
   * Uses the same type switch as toHashMap but by index, keeping element order and null entries.
   */
  private List<Object> toArrayList(ReadableArray readableArray) {
    List<Object> arrayList = new ArrayList<>();

    for (int i = 0; i < readableArray.size(); i++) {
      ReadableType type = readableArray.getType(i);
      switch (type) {
        case Null:
          arrayList.add(null);
          break;
        case Boolean:
          arrayList.add(readableArray.getBoolean(i));
          break;
        case Number:
          arrayList.add(readableArray.getDouble(i));
          break;
        case String:
          arrayList.add(readableArray.getString(i));
          break;
        case Map:
          arrayList.add(toHashMap(readableArray.getMap(i)));
          break;
        case Array:
          arrayList.add(toArrayList(readableArray.getArray(i)));
          break;
      }
    }
    return arrayList;
  }
}
