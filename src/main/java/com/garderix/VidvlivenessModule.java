/*
 * Runs a face liveness check for React Native. startLiveness checks three required keys, copies
 * optional keys from the JavaScript config onto a fresh VIDVLivenessConfig builder, sets the
 * required values last and starts the SDK on the current activity. The SDK listener adds the face
 * from each CapturedActions callback to a list made for that call. It resolves the promise with a
 * JSON string when a Success, BuilderError, ServiceFailure or UserExit result arrives. A missing
 * required key or an undecodable face-match image rejects the promise before the SDK starts.
 */
package com.garderix;

import android.app.Activity;
import android.graphics.Color;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import me.galnolix.vidvlivenesssdk.sdk.BuilderError;
import me.galnolix.vidvlivenesssdk.sdk.CapturedActions;
import me.galnolix.vidvlivenesssdk.sdk.ServiceFailure;
import me.galnolix.vidvlivenesssdk.sdk.Success;
import me.galnolix.vidvlivenesssdk.sdk.UserExit;
import me.galnolix.vidvlivenesssdk.sdk.VIDVLivenessConfig;
import me.galnolix.vidvlivenesssdk.sdk.VIDVLivenessListener;
import me.galnolix.vidvlivenesssdk.sdk.VIDVLivenessResponse;

import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = VidvlivenessModule.NAME)
public class VidvlivenessModule extends ReactContextBaseJavaModule {
  public static final String NAME = "Vidvliveness";

  private Promise promise;
  /**
   * The error code used by every rejection this module makes before the SDK starts.
   */
  private String PluginInitialzingError = "6001";
  /**
   * Replaced at the start of every startLiveness call, so options from an earlier session never
   * carry over into the next one.
   */
  private VIDVLivenessConfig.Builder livenessConfig = new VIDVLivenessConfig.Builder();

  public VidvlivenessModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void startLiveness(ReadableMap configMap, Promise promise) {
    this.promise = promise;
    livenessConfig = new VIDVLivenessConfig.Builder();
    Activity activity = getCurrentActivity();
    // toHashMap gives plain Java values, with numbers as Double, and the optional keys below are
    // read by cast, so each value must already have the type its cast names.
    HashMap<String, Object> config = configMap.toHashMap();
    // Created per call and captured by the listener, it gathers one face per CapturedActions
    // callback and is sent with the final result.
    ArrayList detectedFaces = new ArrayList();

    // Only presence is checked here, in this order, so a config missing both base_url and
    // access_token is rejected with the base url message.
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
    // language code
    if (config.containsKey("language") && config.get("language") != null && !config.get("language").toString().equals("")) {
      this.livenessConfig.setLanguage(config.get("language").toString());
    } else {
      this.livenessConfig.setLanguage("en");
    }
    // optional config parameters :
    if (config.containsKey("liveness_time_per_action")) {
      // The value must be a string holding a decimal integer, so "10" becomes 10; Integer.valueOf
      // throws NumberFormatException on any other text.
      this.livenessConfig.setInstructionTimer(Integer.valueOf((String) config.get("liveness_time_per_action")));
    }

    if (config.containsKey("liveness_number_of_instructions")) {
      this.livenessConfig.setNumberOfInstructions(Integer.valueOf((String) config.get("liveness_number_of_instructions")));
    }

    if (config.containsKey("facematch_ocr_transactionId") && !config.get("facematch_ocr_transactionId").toString().equals("")) {
      //FrontTransactionId to provide face match card for compare before liveness
      this.livenessConfig.setFrontTransactionId(config.get("facematch_ocr_transactionId").toString());
    }

    // The image arrives as Base64 text and is decoded to raw bytes; text that cannot be decoded
    // rejects the promise and returns before the SDK starts.
    if (config.containsKey("facematch_image") && config.get("facematch_image") != null) {
      try {
        byte[] decodedBytes = Base64.decode((String) config.get("facematch_image"), Base64.DEFAULT);
        this.livenessConfig.setFaceMatchImage(decodedBytes);
      } catch (IllegalArgumentException e) {
        promise.reject(PluginInitialzingError, "Invalid base64 string for facematch_image");
        return;
      }
    }

    // Only true changes the builder here; false leaves it as it was.
    if (config.containsKey("face_match_only_mode")) {
      Boolean faceMatchOnlyMode = (Boolean) config.get("face_match_only_mode");
      if (faceMatchOnlyMode == true) {
        this.livenessConfig.faceMatchOnlyMode(true);
      }
    }

    if (config.containsKey("enable_fallback_action")) {
      Boolean enableFallbackAction = (Boolean) config.get("enable_fallback_action");
      if (enableFallbackAction == true) {
        this.livenessConfig.enableSecondChanceFallback(true);
      }
    }

    // The action flags work the other way round: only an explicit false removes that action, while
    // true leaves the builder unchanged.
    if (config.containsKey("enable_smile")) {
      Boolean smile = (Boolean) config.get("enable_smile");
      if (!smile) {
        this.livenessConfig.withoutSmile();
      }
    }

    if (config.containsKey("enable_look_left")) {
      Boolean lookLeft = (Boolean) config.get("enable_look_left");
      if (!lookLeft) {
        this.livenessConfig.withoutLookLeft();
      }
    }

    if (config.containsKey("enable_look_right")) {
      Boolean lookRight = (Boolean) config.get("enable_look_right");
      if (!lookRight) {
        this.livenessConfig.withoutLookRight();
      }
    }

    if (config.containsKey("enable_close_eyes")) {
      Boolean blink = (Boolean) config.get("enable_close_eyes");
      if (!blink) {
        this.livenessConfig.withoutCloseEyes();
      }
    }

    if (config.containsKey("enable_voiceover")) {
      Boolean voiceover = (Boolean) config.get("enable_voiceover");
      if (!voiceover) {
        this.livenessConfig.withoutVoiceOver();
      }
    }

    // Unlike the action flags, this value is passed straight through, so both true and false reach
    // the builder.
    if (config.containsKey("show_error_message")) {
      this.livenessConfig.showErrorDialogs((Boolean) config.get("show_error_message"));
    }

    // Color.parseColor reads forms such as "#FF0000" and throws IllegalArgumentException on text
    // it cannot parse.
    if (config.containsKey("primary_color") && !config.get("primary_color").toString().equals("")) {
      this.livenessConfig.setPrimaryColor(Color.parseColor((String) config.get("primary_color")));
    }

    // Each header value is stored as its toString form, so a number 5 from JavaScript becomes
    // "5.0"; an empty map leaves the headers unset.
    if (config.containsKey("headers")) {
      HashMap<String, String> headerMap = new HashMap<>();
      HashMap headers = (HashMap) config.get("headers");
      if (headers.size() > 0) {
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
          headerMap.put((String) entry.getKey(), entry.getValue().toString());
        }
        this.livenessConfig.setHeaders(headerMap);
      }
    }

    // required config parameters :
    this.livenessConfig.setBaseUrl(configMap.getString("base_url"));
    this.livenessConfig.setAccessToken(configMap.getString("access_token"));
    this.livenessConfig.setBundleKey(configMap.getString("bundle_key"));

    // start is called only after every option is set; the listener may be called many times, once
    // per captured action and once more for the final result.
    livenessConfig.start(activity, new VIDVLivenessListener() {
      @Override
      public void onLivenessResult(@NonNull VIDVLivenessResponse response) {
        // A JSONException is only printed, and the promise is still resolved with whatever fields
        // were put before it.
        if (response instanceof Success) {
          JSONObject resp = new JSONObject();
          try {
            resp.put("state", "SUCCESS");
            resp.put("livenessResult", ((Success) response).vidvLivenessResult);
            resp.put("capturedImages", detectedFaces);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // The JSONObject is serialized with Gson, so JavaScript receives a string and must parse
          // it itself.
          String jsonInString = new Gson().toJson(resp);
          promise.resolve(jsonInString);
        } else if (response instanceof BuilderError) {
          //Builder Error Implementation,
          JSONObject resp = new JSONObject();
          try {
            // A builder error carries only a code and message, with no liveness result or captured
            // faces.
            resp.put("state", "ERROR");
            resp.put("errorCode", ((BuilderError) response).errorCode);
            resp.put("errorMessage", ((BuilderError) response).errorMessage);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          String jsonInString = new Gson().toJson(resp);
          promise.resolve(jsonInString);
        } else if (response instanceof ServiceFailure) {
          //Service Error Implementation,
          JSONObject resp = new JSONObject();
          try {
            resp.put("state", "FAILURE");
            resp.put("errorCode", ((ServiceFailure) response).errorCode);
            resp.put("errorMessage", ((ServiceFailure) response).errorMessage);
            resp.put("livenessResult", ((ServiceFailure) response).vidvLivenessResult);
            resp.put("capturedImages", detectedFaces);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          String jsonInString = new Gson().toJson(resp);
          promise.resolve(jsonInString);
        } else if (response instanceof UserExit) {
          JSONObject resp = new JSONObject();
          try {
            resp.put("state", "EXIT");
            // Along with the step at which the user left, the result and the faces gathered until
            // then are sent.
            resp.put("step", ((UserExit) response).step);
            resp.put("livenessResult", ((UserExit) response).vidvLivenessResult);
            resp.put("capturedImages", detectedFaces);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          String jsonInString = new Gson().toJson(resp);
          promise.resolve(jsonInString);
        } else if (response instanceof CapturedActions) {
          // This adds the face and does not resolve, so the promise stays pending until a final
          // result arrives.
          detectedFaces.add(((CapturedActions) response).detectedFace);
        }
        //CapturedActions have callback for each detected action during the process
      }
    });
  }
}
