/*
 * Runs the document-capture flow. On creation it reads the singleton config, aligns the saved UI
 * language with the configured one, and probes the device. It then copies session keys and tokens
 * into the shared view model and gets camera permission before opening the navigation graph at the
 * capture screen. Network failures from later screens pass through the two mapping methods, which
 * turn HTTP statuses and 422 error ids into SDK error codes, log them and usually end the flow.
 * Each finish path logs an action event, tries to upload stored records encrypted with the session
 * AES key, reports a result to the config's listener and finishes.
 */
package me.galnolix.vidvocrsdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLPeerUnverifiedException;

import me.galnolix.vidvocrsdk.databinding.VidvOcrActivityHostBinding;
import me.galnolix.vidvocrsdk.local.CameraProvider;
import me.galnolix.vidvocrsdk.local.KeyLookup;
import me.galnolix.vidvocrsdk.local.OcrRecord;
import me.galnolix.vidvocrsdk.data.TextLookup;
import me.galnolix.vidvocrsdk.dialog.ExitConfirmDialog;
import me.galnolix.vidvocrsdk.network.api.AuthApi;
import me.galnolix.vidvocrsdk.network.client.ApiClientFactory;
import me.galnolix.vidvocrsdk.network.client.ErrorBodyParser;
import me.galnolix.vidvocrsdk.events.EventRecorder;
import me.galnolix.vidvocrsdk.util.AppUtils;
import me.galnolix.vidvocrsdk.util.CryptoUtils;
import me.galnolix.vidvocrsdk.sdk.ServiceFailure;
import me.galnolix.vidvocrsdk.sdk.UserExit;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConfig;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConstants;
import me.galnolix.vidvocrsdk.ui.CaptureIDFragment;
import me.galnolix.vidvocrsdk.ui.VIDVInitializeSessionData;
import me.galnolix.vidvocrsdk.viewmodel.SharedViewModel;
import me.galnolix.vidvocrsdk.viewmodel.VIDVError;
import me.galnolix.vidvocrsdk.viewmodel.VIDVErrorTypes;
import me.galnolix.vidvocrsdk.viewmodel.VIDVEvent;
import me.galnolix.vidvocrsdk.viewmodel.VIDVEventTypes;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

import retrofit2.Response;

/**
 * The empty onBackPressed override below means the back button does nothing, so the flow ends only
 * through the finish methods.
 */
public class OCRHostActivity extends BaseActivity {

    /**
     * Writes events and errors into storeProvider.eventStore, which is the store that
     * sendPendingResults later reads records, events and errors from.
     */
    EventRecorder eventReporter;
    CameraProvider storeProvider;
    private ActivityResultLauncher<String> permissionLauncher;
    /**
     * Static and replaced in each onCreate, so a newer instance of this activity takes over the
     * container. The mapping methods clear it before finishing, which cancels requests still in
     * flight.
     */
    public static CompositeDisposable disposables;
    ActivityResultLauncher<Intent> cameraLauncher;
    private VidvOcrActivityHostBinding binding;
    private SharedViewModel sharedViewModel;
    private VIDVInitializeSessionData sessionData;
    private VIDVOCRConfig config;
    private Locale locale;

    /**
     * Each location is joined directly to fileName with no separator added, and the method returns
     * true at the first path that exists.
     */
    public static boolean hasFileInSearchPaths(String fileName) {
        String[] locations = new String[]{
                KeyLookup.lookup(""),
                TextLookup.lookup(""),
                KeyLookup.lookup(""),
                TextLookup.lookup(""),
                KeyLookup.lookup(""),
                TextLookup.lookup(""),
                KeyLookup.lookup(""),
                TextLookup.lookup("")
        };
        for (String path : locations) {
            if (new File(path + fileName).exists()) return true;
        }
        return false;
    }

    //disable screenshot
    @Override
    protected void onResume() {
        // FLAG_SECURE keeps window contents out of screenshots and the recent-apps preview. Debug
        // mode leaves capture allowed.
        if (!config.isDebugMode())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Uses the same debug-mode rule as onResume. Nothing in this class clears the flag, so
        // once it is set it stays for the life of the window.
        if (!config.isDebugMode())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onPause();
    }

    /**
     * Hides both status and navigation bars. With this behaviour a swipe shows them briefly, and
     * they hide again on their own.
     */
    void hideSystemBars() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        WindowInsetsControllerCompat ctrl = new WindowInsetsControllerCompat(window, decorView);
        ctrl.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
        ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Any exception raised while checking, such as a SecurityException, is reported as not
     * writable rather than passed up.
     */
    public static boolean isSystemPathWritable() {
        try {
            return new File(KeyLookup.lookup("")).canWrite();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Counts as true once the process merely starts. The process is destroyed at once without
     * waiting or reading output, and a failure to start, such as an IOException for a missing
     * command, gives false.
     */
    public static boolean canRunShell() {
        try {
            Runtime.getRuntime().exec(TextLookup.lookup("")).destroy();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Flags the device if any listed path exists, if a command can be started, or if a path is
     * writable.
     */
    private static boolean isCompromisedDevice() {
        String[] paths = {
                TextLookup.lookup(""),
                KeyLookup.lookup(""),
                TextLookup.lookup(""),
                KeyLookup.lookup(""),
                TextLookup.lookup(""),
                KeyLookup.lookup(""),
                TextLookup.lookup(""),
                KeyLookup.lookup(""),
                TextLookup.lookup("")
        };
        for (String path : paths) {
            // The last two probes do not depend on path, so if either is true the loop returns on
            // its first pass.
            if ((new File(path).exists()) || canRunShell() || isSystemPathWritable()) return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any early exit, because finishWithUserExit reaches uploadOcrResult, which
        // adds its request to this container.
        disposables = new CompositeDisposable();
        config = VIDVOCRConfig.getInstance();
        // Without a config there is no listener to report to, so the activity only logs and
        // closes.
        if (config == null) {
            Log.e(TextLookup.lookup(""), KeyLookup.lookup(""));
            finish();
            return;
        }

        String configLang;
        if (config.getLanguage() != null && !config.getLanguage().trim().isEmpty()) {
            configLang = config.getLanguage().trim(); // SDK config
        } else {
            configLang = TextLookup.lookup(""); // Default value
        }
        String savedLang = AppUtils.getSavedLanguage(getApplicationContext());

        // Normalized forms are compared so that equivalent codes do not force a restart. For
        // example, config "ar" against a saved "en" saves "ar" and recreates. attachBaseContext on
        // the new instance then wraps the context in "ar", and the second pass finds both sides
        // equal and continues below.
        if (!AppUtils.normalizeLanguage(configLang).equalsIgnoreCase(AppUtils.normalizeLanguage(savedLang))) {
            AppUtils.saveLanguage(getApplicationContext(), configLang);
            recreate();
            return;
        }

        // Everything from here on runs only on the pass where the configured and saved languages
        // already match.
        binding = VidvOcrActivityHostBinding.inflate(getLayoutInflater());
        this.storeProvider = CameraProvider.getInstance(this);
        this.eventReporter = new EventRecorder(this, storeProvider.eventStore);
        this.sessionData = config.getInitializeSessionData();
        // The view model is scoped to this activity, so any fragment that asks the activity for
        // SharedViewModel gets the instance filled in below.
        sharedViewModel = ViewModelProviders.of(this).get(SharedViewModel.class);
        locale = getResources().getConfiguration().locale;
        //inflate the layout
        setContentView(binding.getRoot());
        // Content is drawn behind the system bars, and WindowInsetsListener on the root view
        // handles the insets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), new WindowInsetsListener(this));
        //set-up API service
        ApiClientFactory.setBaseUrl(config.getBaseUrl());
        // This condition ends the flow as a user exit, not a service failure.
        if (locale == null || config == null){
            finishWithUserExit(TextLookup.lookup(""));
            return;
        }

        // The device probe runs before session setup and the permission request, so a flagged
        // device never reaches the camera. It logs a security error against the host screen step,
        // then reports the same code through the listener.
        if (isCompromisedDevice()) {
            eventReporter.logError(new VIDVError(VIDVOCRConstants.VIDV_OCR_ERROR_SECURITY_ERROR, KeyLookup.lookup(""), new Date(),
                    getString(R.string.vidv_ocr_host_screen_step), VIDVErrorTypes.GENERAL_ERROR));
            finishWithServiceFailure(VIDVOCRConstants.VIDV_OCR_ERROR_SECURITY_ERROR, TextLookup.lookup(""), getString(R.string.vidv_ocr_host_screen_step));
            return;
        }

        //set-up API service
        ApiClientFactory.setBaseUrl(config.getBaseUrl());

        // Missing session data ends the flow as a user exit. Otherwise every key and token is
        // copied into the view model before any screen is shown, and the session id falls back to
        // an empty string when null.
        if (sessionData != null) {
            sharedViewModel.setSessionId(sessionData.getSessionId() != null ? sessionData.getSessionId() : "");
            sharedViewModel.setRSAPrivateKey(sessionData.getRSAPrivateKey());
            sharedViewModel.setRSAPublicKey(sessionData.getPublicKey());
            sharedViewModel.setEncryptedAES256Key(sessionData.getEncryptedAES256Key());
            sharedViewModel.setAES256Key(sessionData.getAES256Key());
            sharedViewModel.setInternalSessionId(sessionData.getInternalSessionId());
            sharedViewModel.setAuthToken(config.getAccessToken());
            sharedViewModel.setBundleKey(config.getBundleKey());
            // registerForActivityResult must run before the activity is STARTED, and
            // permissionLauncher must exist before it is launched two lines down, so registration
            // stays inside onCreate at this point.
            registerActivityLaunchers();
            // With permission already granted the capture screen opens directly; otherwise the
            // system request is shown and the result is handled by permissionLauncher's callback.
            if (ContextCompat.checkSelfPermission(this, KeyLookup.lookup("")) == PackageManager.PERMISSION_GRANTED) {
                showCaptureFragment();
            } else {
                permissionLauncher.launch(TextLookup.lookup(""));
            }
        }else{
            finishWithUserExit(KeyLookup.lookup(""));
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so the saved language, not the config's, decides this
        // instance's resources. That is why onCreate recreates the activity when the two differ.
        String lang = AppUtils.getSavedLanguage(base);
        Context updatedContext = AppUtils.wrapWithLanguage(base, lang);
        super.attachBaseContext(updatedContext);
    }

    void registerActivityLaunchers() {
        // The result code of the launched activity is ignored. On return the permission is checked
        // again, and that check alone decides between opening capture and ending with camera
        // access denied.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (ContextCompat.checkSelfPermission(OCRHostActivity.this, TextLookup.lookup("")) == PackageManager.PERMISSION_GRANTED) {
                showCaptureFragment();
            } else {
                eventReporter.logError(new VIDVError(VIDVOCRConstants.VIDV_OCR_ERROR_CAMERA_ACCESS_DENIED, KeyLookup.lookup(""),
                        new Date(), getString(R.string.vidv_ocr_host_screen_step), VIDVErrorTypes.GENERAL_ERROR));
                finishWithServiceFailure(VIDVOCRConstants.VIDV_OCR_ERROR_CAMERA_ACCESS_DENIED, TextLookup.lookup(""), getString(R.string.vidv_ocr_host_screen_step));
            }
        });

        // A denial where shouldShowRequestPermissionRationale is false, the case where the system
        // will not prompt again, shows the settings-or-exit dialog. A denial where a rationale may
        // be shown logs the error and ends the flow at once.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                showCaptureFragment();
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(OCRHostActivity.this, KeyLookup.lookup(""))) {
                    showCameraPermissionDenied();
                } else {
                    eventReporter.logError(new VIDVError(VIDVOCRConstants.VIDV_OCR_ERROR_CAMERA_ACCESS_DENIED, TextLookup.lookup(""),
                            new Date(), getString(R.string.vidv_ocr_host_screen_step), VIDVErrorTypes.GENERAL_ERROR));
                    finishWithServiceFailure(VIDVOCRConstants.VIDV_OCR_ERROR_CAMERA_ACCESS_DENIED, KeyLookup.lookup(""), getString(R.string.vidv_ocr_host_screen_step));
                }
            }
        });
    }



    /**
     * Returns the SDK error code. A return of 0 means nothing was logged and the caller's flow
     * continues. Any other value has normally already been logged, pending requests cleared, and
     * the activity finished. Early returns for some 422 ids skip that block. For example, a 401
     * becomes VIDV_OCR_ERROR_SESSION_EXPIRED_UNAUTHORIZED, is logged, and ends the flow.
     */
    public int mapHttpErrorResponse(Response errorResponse, String eventName, VIDVErrorTypes errorTag, String screenStep) {
        int errorCode = 0;
        String errorMessage = null;

        switch (errorResponse.code()) {
            case 400:
                errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ERROR;
                errorMessage = TextLookup.lookup("");
                break;
            case 500:
            case 504:
                errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ERROR;
                errorMessage = TextLookup.lookup("");
                break;
            case 404:
                errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_NOT_FOUND;
                errorMessage = KeyLookup.lookup("");
                break;
            case 401:
                errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SESSION_EXPIRED_UNAUTHORIZED;
                errorMessage = TextLookup.lookup("");
                break;
            case 403://Invalid access token
                errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_INVALID_ACCESS_TOKEN;
                errorMessage = KeyLookup.lookup("");
                break;
            case 415:
                errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ERROR;
                errorMessage = TextLookup.lookup("");
                break;
            case 422:
                try {
                    ErrorBodyParser parser = new ErrorBodyParser();

                    // The error body is read once as a string. A read failure or malformed JSON
                    // falls to the catch, which reports an unhandled status with the exception's
                    // message.
                    JSONObject responseObject = new JSONObject(errorResponse.errorBody().string());
                    // the server's error id becomes the reported error code unless replaced below
                    errorCode = responseObject.getInt("");
                    // For ids 5002, 5029, 5039 and 5046 the server id itself stays as the reported
                    // code, with the message taken from the body.
                    if (errorCode == 5002) {
                        errorMessage = responseObject.getString(TextLookup.lookup(""));
                    } else if (errorCode == 5029) {
                        errorMessage = responseObject.getString(KeyLookup.lookup(""));
                    } else if (errorCode == 5022) {
                        // Returning here skips the logging and finish block, leaving the caller to
                        // handle document verification failure.
                        return VIDVOCRConstants.VIDV_OCR_ERROR_DOCUMENT_VERIFICATION_FAILED;
                    } else if (errorCode == 5039) {
                        errorMessage = responseObject.getString(TextLookup.lookup(""));
                    } else if (errorCode == 4204 && eventName.equals(KeyLookup.lookup(""))) {
                        errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_DATA_VALIDATION_FAILED;
                        errorMessage = responseObject.getString(TextLookup.lookup(""));
                    } else if (errorCode == 5042 && eventName.equals(KeyLookup.lookup(""))) {
                        return VIDVOCRConstants.VIDV_OCR_ERROR_DOCUMENT_VERIFICATION_FAILED;
                    } else if (errorCode == 5046) {
                        errorMessage = responseObject.getString(TextLookup.lookup(""));
                    } else if (eventName.equals(KeyLookup.lookup(""))) {
                        errorCode = 0;
                    } else {
                        errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_DATA_VALIDATION_FAILED;
                        errorMessage = responseObject.getString(TextLookup.lookup(""));
                    }

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_UNHANDLED_STATUS;
                    errorMessage = e.getMessage();
                }
                break;
            default:
                errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_UNHANDLED_STATUS;
                errorMessage = TextLookup.lookup("");
                break;

        }
        // Only the 422 branches can leave both values unset. Every other status reaches this block
        // and finishes the activity.
        if (errorCode != 0 || errorMessage != null) {
            eventReporter.logError(new VIDVError(errorCode, errorMessage, new Date(), screenStep, errorTag));
            disposables.clear();
            // The capture fragment's static error dialog is dismissed first, so it is not left
            // showing over a finishing activity.
            if(CaptureIDFragment.errorDialog !=null && CaptureIDFragment.errorDialog.isShowing()) CaptureIDFragment.errorDialog.dismiss();
            finishWithServiceFailure(errorCode, errorMessage, eventName);
        }
        return errorCode;
    }


    /**
     * Applies the same status mapping to errors delivered through RxJava. A null parsed 422 body
     * gives an unhandled status. An SSL peer-verification failure and an unknown host get their
     * own codes. Any other throwable becomes VIDV_OCR_ERROR_SERVER with its message, or a fallback
     * when the message is blank.
     */
    public int mapThrowableError(Throwable t, String eventName, VIDVErrorTypes errorTag, String screenStep) {
        int errorCode = 0;
        String errorMessage = null;
        if (t instanceof retrofit2.HttpException) {
            retrofit2.HttpException exception = (retrofit2.HttpException) t;
            switch (exception.code()) {
                case 400:
                    errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ERROR;
                    errorMessage = KeyLookup.lookup("");
                    break;
                case 500:
                case 504:
                    errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ERROR;
                    errorMessage = KeyLookup.lookup("");
                    break;
                case 404:
                    errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_NOT_FOUND;
                    errorMessage = TextLookup.lookup("");
                    break;
                case 401:
                    errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SESSION_EXPIRED_UNAUTHORIZED;
                    errorMessage = KeyLookup.lookup("");
                    break;
                case 403:
                    errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_INVALID_ACCESS_TOKEN;
                    errorMessage = TextLookup.lookup("");
                    break;
                case 415:
                    errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ERROR;
                    errorMessage = KeyLookup.lookup("");
                    break;
                case 422:
                    ErrorBodyParser parser = new ErrorBodyParser();
                    JSONObject responseObject = parser.parse(t);
                    try {
                        if (responseObject != null) {
                            // the server's error id becomes the reported error code unless replaced below
                            errorCode = responseObject.getInt("");
                            if (errorCode == 5002) {
                                errorMessage = responseObject.getString(KeyLookup.lookup(""));
                            } else if (errorCode == 5029) {
                                errorMessage = responseObject.getString(TextLookup.lookup(""));
                            } else if (errorCode == 5022) {
                                return VIDVOCRConstants.VIDV_OCR_ERROR_DOCUMENT_VERIFICATION_FAILED;
                            } else if (errorCode == 5039) {
                                errorMessage = responseObject.getString(KeyLookup.lookup(""));
                            } else if (errorCode == 4204 && eventName.equals(TextLookup.lookup(""))) {
                                errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_DATA_VALIDATION_FAILED;
                                errorMessage = responseObject.getString(KeyLookup.lookup(""));
                            } else if (errorCode == 5042 && eventName.equals(TextLookup.lookup(""))) {
                                return VIDVOCRConstants.VIDV_OCR_ERROR_DOCUMENT_VERIFICATION_FAILED;
                            } else if (errorCode == 4201 && eventName.equals(KeyLookup.lookup(""))) {
                                return errorCode;
                            } else if (errorCode == 5046) {
                                errorMessage = responseObject.getString(TextLookup.lookup(""));
                            } else if (!eventName.equals(KeyLookup.lookup(""))) {
                                errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_DATA_VALIDATION_FAILED;
                                errorMessage = responseObject.getString(TextLookup.lookup(""));
                            } else {
                                errorCode = 0;
                            }
                        } else {
                            errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_UNHANDLED_STATUS;
                            errorMessage = KeyLookup.lookup("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_UNHANDLED_STATUS;
                        errorMessage = e.getMessage();
                    }
                    break;
                default:
                    errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_UNHANDLED_STATUS;
                    errorMessage = TextLookup.lookup("");
                    break;
            }
        } else if (t instanceof SSLPeerUnverifiedException) {
            errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_INVALID_SSL_CERTIFICATE;
            errorMessage = KeyLookup.lookup("");
        } else if (t instanceof UnknownHostException) {
            // An UnknownHostException is treated as no connection, and its message comes from
            // string resources so it follows the app's language.
            errorMessage = getString(R.string.vidv_ocr_no_internet);
            errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_NO_INTERNET;
        } else {
            t.printStackTrace();
            errorCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER;
            // A null or whitespace-only message is replaced with a fallback text, so the finish
            // block below always has a message to report.
            errorMessage = t.getMessage() != null && !t.getMessage().trim().isEmpty() ? t.getMessage() : TextLookup.lookup("");
        }
        if (errorCode != 0 || errorMessage != null) {
            eventReporter.logError(new VIDVError(errorCode, errorMessage, new Date(), screenStep, errorTag));
            disposables.clear();
            if(CaptureIDFragment.errorDialog !=null && CaptureIDFragment.errorDialog.isShowing()) CaptureIDFragment.errorDialog.dismiss();
            finishWithServiceFailure(errorCode, errorMessage, eventName);
        }
        return errorCode;
    }

    /**
     * Builds a JSON payload from the bundle key, the record's device fields, a mode value, and the
     * record's events and errors. It encrypts that payload with the session AES key and sends it
     * along with the RSA-encrypted request key. If encryption throws, the method returns and
     * nothing is sent.
     */
    private void uploadOcrResult(OcrRecord record, List<VIDVEvent> events, List<VIDVError> errors) {

        JSONObject payloadObject = new JSONObject();
        // A JSONException here is only printed, and whatever fields were added before it are still
        // encrypted and sent.
        try {
            payloadObject.put(TextLookup.lookup(""), config.getBundleKey());
            payloadObject.put("", KeyLookup.lookup(""));
            payloadObject.put(TextLookup.lookup(""), record.getId());
            payloadObject.put("", record.getDeviceId());
            payloadObject.put("", record.getPlatform());
            payloadObject.put(KeyLookup.lookup(""), record.getDeviceModel());
            payloadObject.put(TextLookup.lookup(""), record.getOsVersion());
            payloadObject.put(KeyLookup.lookup(""), record.getSdkVersion());
            // The mode value written depends on whether the config is in capture-only mode.
            if (config.getCaptureOnlyMode()) {
                payloadObject.put(TextLookup.lookup(""), KeyLookup.lookup(""));
            } else {
                payloadObject.put(TextLookup.lookup(""), KeyLookup.lookup(""));
            }
            payloadObject.put(TextLookup.lookup(""), record.getCreatedAt());
            // Gson output is re-parsed into a JSONArray so that events and errors nest as arrays
            // rather than as quoted strings.
            payloadObject.put(KeyLookup.lookup(""), new JSONArray(new Gson().toJson(events)));
            payloadObject.put(TextLookup.lookup(""), new JSONArray(new Gson().toJson(errors)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObject data = new JsonObject();

        byte[] encrypted = null;
        try {
            encrypted = CryptoUtils.encryptAes(sharedViewModel.getAES256Key(), payloadObject.toString().getBytes(StandardCharsets.UTF_8));
            // The request key is built from the AES key and the value returned by generateIv, then
            // RSA-encrypted with the session public key. Each upload overwrites the stored
            // encrypted key with the new one before it is read back below.
            byte[] aesEncryptedKey = CryptoUtils.encryptRsa(CryptoUtils.buildRequestKey(sharedViewModel.getAES256Key(), CryptoUtils.generateIv()), sharedViewModel.getRSAPublicKey());
            sharedViewModel.setEncryptedAES256Key(aesEncryptedKey);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The wrapper carries base64 of the encrypted key, the session id (an empty string when
        // null) and base64 of the encrypted payload.
        data.addProperty(KeyLookup.lookup(""), new String(Base64.encode(sharedViewModel.getEncryptedAES256Key())));
        data.addProperty(TextLookup.lookup(""), sharedViewModel.getSessionId() != null ? sharedViewModel.getSessionId() : "");
        data.addProperty(KeyLookup.lookup(""), new String(Base64.encode(encrypted)));

        RequestBody payload = RequestBody.create(MediaType.parse(TextLookup.lookup("")), data.toString());
        // The request runs on the io scheduler and its results arrive on the main thread.
        // ResultSubscriber is given the record as well as the activity, and the disposable is
        // tracked so that clearing the container cancels it.
        Disposable disposable = ApiClientFactory.createRetrofit(sharedViewModel.getAuthToken(), config.getHeaders(), config.getCertificate(), 0)
                .create(AuthApi.class)
                .sendRecord(payload).observeOn(AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(new ResultSubscriber(OCRHostActivity.this, record), new ErrorSubscriber(OCRHostActivity.this));
        disposables.add(disposable);

    }

    /**
     * Keeps at most the two newest records. With five records, indices 0 to 2 are deleted together
     * with their events and errors, and the upload loop runs once (j = 0). Index 0 is read again
     * from the store after the deletions, and that record is uploaded. With one or two records
     * only the first is uploaded, and with none nothing is sent.
     */
    public void sendPendingResults() {
        List<OcrRecord> records = storeProvider.eventStore.getRecords();
        List<VIDVEvent> events = new ArrayList<>();
        List<VIDVError> errors = new ArrayList<>();
        if (records.size() > 2) {
            List<OcrRecord> remaining = records.subList(storeProvider.eventStore.getRecords().size() - 2, records.size());
            for (int i = 0; i < records.size() - 2; i++) {
                storeProvider.eventStore.deleteRecord(records.get(i).getId());
                storeProvider.eventStore.deleteEvents(records.get(i).getId());
                storeProvider.eventStore.deleteErrors(records.get(i).getId());
            }
            for (int j = 0; j < remaining.size() - 1; j++) {
                OcrRecord record = storeProvider.eventStore.getRecords().get(j);
                events = storeProvider.eventStore.getEvents(storeProvider.eventStore.getRecords().get(j).getId());
                errors = storeProvider.eventStore.getErrors(storeProvider.eventStore.getRecords().get(j).getId());
                uploadOcrResult(record, events, errors);
            }
        } else if (records.size() > 0) {
            OcrRecord record = records.get(0);
            events.addAll(storeProvider.eventStore.getEvents(record.getId()));
            errors.addAll(storeProvider.eventStore.getErrors(record.getId()));
            uploadOcrResult(record, events, errors);
        }
    }

    /**
     * Logs the exit event, tries the upload, then hands the listener a UserExit carrying the
     * message and whatever OCR data the view model holds. The config and its listener must both be
     * non-null here.
     */
    public void finishWithUserExit(String message) {
        eventReporter.logEvent(new VIDVEvent(KeyLookup.lookup(""), VIDVEventTypes.ACTION_EVENT, new Date(), message));
        sendPendingResults();
        config.getVIDVOCRListener().onOCRResult(new UserExit(message, sharedViewModel.getVIDVOCRData()));
        finish();
    }

    /**
     * Follows the same order as finishWithUserExit. The event name becomes the logged event's
     * text, while the code and message pass unchanged into ServiceFailure.
     */
    public void finishWithServiceFailure(int code, String message, String eventName) {
        eventReporter.logEvent(new VIDVEvent(KeyLookup.lookup(""), VIDVEventTypes.ACTION_EVENT, new Date(), eventName));
        sendPendingResults();
        config.getVIDVOCRListener().onOCRResult(new ServiceFailure(code, message, sharedViewModel.getVIDVOCRData()));
        finish();
    }

    /**
     * The graph is inflated in code with the capture fragment as its start destination, so the nav
     * host shows nothing until permission is granted. After the graph is set, the container
     * holding it is made visible.
     */
    private void showCaptureFragment() {
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.vidv_ocr_nav_host_fragment);
        NavController navController = navHostFragment.getNavController();
        NavGraph graph = navController.getNavInflater().inflate(R.navigation.vidv_ocr_nav_graph);
        graph.setStartDestination(R.id.vidv_ocr_captureidfragment);
        navController.setGraph(graph);
        binding.vidvOcrRelative.setVisibility(View.VISIBLE);
    }

    /**
     * Changes the locale of the current resources in place. Unlike the saved-language path it
     * neither persists the choice nor recreates the activity, so views already inflated keep their
     * old text.
     */
    public void setAppLocale(String langCode) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        Locale locale = new Locale(langCode);
        conf.setLocale(locale);
        res.updateConfiguration(conf, dm);
    }

    private void showCameraPermissionDenied() {
        // The dialog cannot be cancelled, so the user must choose either settings or exit, and
        // CameraPermissionDialogListener receives that choice with this activity.
        ExitConfirmDialog exitConfirmDialog = new ExitConfirmDialog("", getString(R.string.vidv_ocr_you_have_to_allow_camera_access_to_use_this_service), getString(R.string.vidv_ocr_settings), getString(R.string.vidv_ocr_exit), new CameraPermissionDialogListener(this));
        exitConfirmDialog.setCancelable(false);
        exitConfirmDialog.show(getSupportFragmentManager(), KeyLookup.lookup(""));
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        // Only this field is cleared; the singleton that getInstance returns is not touched.
        config = null;
        super.onDestroy();
    }
}
