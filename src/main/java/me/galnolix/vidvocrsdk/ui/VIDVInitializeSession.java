/*
 * Starts an identity-capture session. start records device details and, when user info is
 * collected, checks location settings and registers location listeners; requestSessionInit then
 * sends a fresh RSA public key and gets back an encrypted reply, which decryptSessionResponse
 * opens to obtain the server public key and the session id. requestEncryptedSession sends an
 * AES-encrypted request under that key. handleSessionResponse then either reports success through
 * result or, in capture-only mode, goes on to requestCaptureSession. The key pair, the keys and
 * ids in sessionData, the shared eventStore and the locale carry state from one step to the next,
 * so the steps must run in that order. Network calls run on the io scheduler and deliver on the
 * main thread, and most errors the session steps detect are routed to reportFailure, which also
 * flushes or clears stored records.
 */
package me.galnolix.vidvocrsdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.SSLPeerUnverifiedException;

import me.galnolix.vidvocrsdk.R;
import me.galnolix.vidvocrsdk.data.api.SessionApi;
import me.galnolix.vidvocrsdk.data.model.SessionInitResponse;
import me.galnolix.vidvocrsdk.data.model.SessionResponse;
import me.galnolix.vidvocrsdk.events.EventRecorder;
import me.galnolix.vidvocrsdk.local.CameraProvider;
import me.galnolix.vidvocrsdk.local.KeyLookup;
import me.galnolix.vidvocrsdk.local.OcrRecord;
import me.galnolix.vidvocrsdk.network.api.AuthApi;
import me.galnolix.vidvocrsdk.network.client.ApiClientFactory;
import me.galnolix.vidvocrsdk.network.client.ErrorBodyParser;
import me.galnolix.vidvocrsdk.network.model.EncryptedPayload;
import me.galnolix.vidvocrsdk.sdk.ServiceFailure;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConfig;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConstants;
import me.galnolix.vidvocrsdk.util.AppUtils;
import me.galnolix.vidvocrsdk.util.CryptoUtils;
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
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

/**
 * Holds one session attempt. Fields without an access modifier can be read and written by the
 * callback classes in this package that are handed this instance.
 */
public class VIDVInitializeSession {
    /**
     * Callback passed to start: reportFailure calls it with false and null, and
     * handleSessionResponse calls it with true and sessionData.
     */
    VIDVInitializeSessionResult result;
    /**
     * Carries keys and ids between steps: the server public key and AES key set by
     * decryptSessionResponse, the wrapped AES key that reportFailure checks, and the session ids.
     */
    VIDVInitializeSessionData sessionData;
    /**
     * RSA pair made in requestSessionInit. Its public half is sent in PEM form and its private
     * half decrypts the reply in decryptSessionResponse, so that method needs requestSessionInit
     * to have run first.
     */
    private KeyPair keyPair;
    /**
     * Set by requestSessionInit and never cleared in this class, so any later call on the same
     * instance does nothing, including after a failure.
     */
    private boolean initializing = false;
    LocationManager locationManager;
    /**
     * Filled in requestSessionInit; requestCaptureSession and requestEncryptedSession read its
     * language, so they depend on that call having run first.
     */
    private Locale locale;
    VIDVOCRConfig config;
    EventRecorder eventRecorder;
    /**
     * Shared instance from CameraProvider.getInstance; its eventStore keeps records, events,
     * errors and the session id beyond this object.
     */
    CameraProvider sessionHolder;
    /**
     * Collects the subscription of every network call started here.
     */
    private CompositeDisposable disposables;
    Location gpsLocation;
    Location passiveLocation;
    /**
     * Not assigned in this class. requestSessionInit reads its longitude and latitude when user
     * info is collected, so it must be set before that call.
     */
    Location bestLocation;
    /**
     * Shown by start before any network work; it is dismissed on success in normal mode, or by
     * reportFailure.
     */
    AlertDialog loadingDialog;
    /**
     * The context given to start, cast to Activity; a non-Activity context makes that cast throw
     * ClassCastException.
     */
    Activity activity;


    // XOR-decodes a string from its end, alternating between two keys
    public static String decode(Object encoded) {
        // A non-String argument throws ClassCastException here, and null throws
        // NullPointerException on the next line.
        String text = (String)encoded;
        int length = text.length();
        char[] chars = new char[length];
        // Walks backward and handles two characters per pass. For length 5: index 4 uses 0x57, 3
        // uses 0x17, 2 uses 0x57, 1 uses 0x17 and 0 uses 0x57, so the last character always takes
        // 0x57.
        for (int index = length - 1; index >= 0; --index) {
            char current = text.charAt(index);
            // The post-decrement here and the loop's own --index together move two positions per
            // pass.
            chars[index--] = (char)(current ^ 0x57);
            // With odd lengths the first character is the lone 0x57 step, and index then drops
            // below zero; without this break the next read would be charAt(-1).
            if (index < 0) break;
            chars[index] = (char)(text.charAt(index) ^ 0x17);
        }
        // The output has the input's length, so an empty input gives an empty output.
        return new String(chars);
    }

    /**
     * Entry point. It must run on the main thread, because it can show a dialog, and it needs an
     * Activity as context.
     */
    public void start(Context context, VIDVOCRConfig config, VIDVInitializeSessionResult result){
        this.result = result;
        activity = (Activity) context;
        sessionHolder = CameraProvider.getInstance(context);
        this.config = config;
        //Standard event

        String androidId = Settings.Secure.getString(context.getContentResolver(), KeyLookup.decode(""));

        // Writes the opening record for this session: device id, brand and model joined, OS
        // release, and the creation time in whole seconds (e.g. 1234567 ms becomes 1234, with the
        // remainder truncated).
        sessionHolder.eventStore.addRecord(androidId,SessionResponse.decode(""),Build.BRAND+KeyLookup.decode("")+Build.MODEL, Build.VERSION.RELEASE ,SessionResponse.decode(""), "","",new Date().getTime()/1000);

        // The recorder writes into the same eventStore, so errors and events logged later sit
        // beside the record above.
        eventRecorder = new EventRecorder(context,sessionHolder.eventStore);
        disposables = new CompositeDisposable();

        // Created before the device check because reportFailure reads getEncryptedAES256Key from
        // it, and a null sessionData would throw there.
        sessionData = new VIDVInitializeSessionData();
        // Runs before any dialog or network call. On failure reportFailure sees a null
        // loadingDialog, which it tolerates, and the encrypted key is still null, so the stored
        // rows are cleared.
        if (isDeviceCompromised()) {
            reportFailure(VIDVOCRConstants.VIDV_OCR_ERROR_SECURITY_ERROR, KeyLookup.decode(""));
            return;
        }

        // Collecting user info requires the fine-location permission up front; without it the
        // failure is reported and no location or network work starts.
        if(config.isCollectUserInfo()){
            if(ContextCompat.checkSelfPermission(context.getApplicationContext(), SessionResponse.decode(""))
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) {

                loadingDialog = showLoading(context);
                // The base URL is set before any Retrofit client is created, so every later
                // request goes to config's server.
                ApiClientFactory.setBaseUrl(config.getBaseUrl());

                // In this branch the session request does not follow directly; the flow continues
                // from LocationSettingsCallback.
                checkLocationSettings(context);

            }else {
                reportFailure(VIDVOCRConstants.VIDV_OCR_ERROR_FINE_LOCATION_PERMISSION_NOT_GRANTED, KeyLookup.decode(""));
                return;
            }
        }else {
            loadingDialog = showLoading(context);
            ApiClientFactory.setBaseUrl(config.getBaseUrl());

            // Without user info, location is skipped entirely, and requestSessionInit does not
            // read bestLocation in that case.
            requestSessionInit(context,config);
        }
    }

    /**
     * Asks Play services whether the device's location settings allow a high-accuracy request, and
     * delivers the answer to LocationSettingsCallback along with this instance and context.
     */
    private void checkLocationSettings(final Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // 10 * 1000 ms is a 10 s preferred interval, and the fastest accepted interval is 5 s.
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // setAlwaysShow(true) makes any resolution dialog appear without a "never" choice.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        result.setResultCallback(new LocationSettingsCallback(this,context));
    }

    /**
     * Registers a listener for each enabled provider (network, GPS), each delivering at most every
     * 5000 ms with no minimum distance. If neither provider is enabled or the permission is
     * missing, nothing is registered and no listener will call back.
     */
    final void requestLocationUpdates(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            new android.location.LocationRequest.Builder(0L)
                    .build();
        }

        Log.e(KeyLookup.decode(""), SessionResponse.decode(""));
        locationManager = (LocationManager) context.getSystemService(KeyLookup.decode(""));

        boolean network_enabled = locationManager.isProviderEnabled(SessionResponse.decode(""));
        boolean gps_enabled = locationManager.isProviderEnabled(KeyLookup.decode(""));

        // Both listeners get this instance and context, which lets them write the location fields
        // above.
        LocationListener networkLocationListener = new NetworkLocationListener(this,context);
        LocationListener gpsLocationListener = new GpsLocationListener(this,context);

        // The permission is checked again because requestLocationUpdates throws SecurityException
        // without it.
        if (ContextCompat.checkSelfPermission(context.getApplicationContext(), SessionResponse.decode("")) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (network_enabled) {
                Log.e(KeyLookup.decode(""), SessionResponse.decode(""));
                locationManager.requestLocationUpdates(KeyLookup.decode(""), 5000, 0, networkLocationListener);
            }
            if (gps_enabled) {
                Log.e(SessionResponse.decode(""), KeyLookup.decode(""));
                locationManager.requestLocationUpdates(SessionResponse.decode(""), 5000, 0, gpsLocationListener);
            }
        }

    }

    /**
     * Sends one stored record with its events and errors. The JSON is AES-encrypted with
     * sessionData's key, that key is wrapped with the server public key, and both are Base64 text
     * in the body. Both keys must already have been set by decryptSessionResponse.
     */
    private void submitRecord(
            OcrRecord ocrRecord,
            List<VIDVEvent> eventList,
            List<VIDVError> errorList
    ){
        // When offline it returns silently, and the record stays in the store for a later attempt.
        if(!isNetworkAvailable(activity)) {
            return;
        }
        JSONObject recordObj = new JSONObject();
        try {
            recordObj.put(SessionResponse.decode(""),config.getBundleKey());
            recordObj.put("", KeyLookup.decode(""));
            recordObj.put(SessionResponse.decode(""), ocrRecord.getId());
            recordObj.put("", ocrRecord.getDeviceId());
            recordObj.put("", ocrRecord.getPlatform());
            recordObj.put(KeyLookup.decode(""), ocrRecord.getDeviceModel());
            recordObj.put(SessionResponse.decode(""), ocrRecord.getOsVersion());
            recordObj.put(KeyLookup.decode(""), ocrRecord.getSdkVersion());

            // Capture-only mode writes a different value under the same key.
            if(config.getCaptureOnlyMode()){
                recordObj.put(SessionResponse.decode(""), KeyLookup.decode(""));
            }else {

                recordObj.put(SessionResponse.decode(""), KeyLookup.decode(""));
            }

            recordObj.put(SessionResponse.decode(""), ocrRecord.getCreatedAt());
            // Gson turns each list into JSON text, which is parsed back to a JSONArray so it nests
            // as an array rather than a quoted string.
            recordObj.put(KeyLookup.decode(""), new JSONArray(new Gson().toJson(eventList)));
            recordObj.put(SessionResponse.decode(""), new JSONArray(new Gson().toJson(errorList)));
        }catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObject request = new JsonObject();
        byte[] encryptedEvent;
        try {
            //Encrypt Event
            encryptedEvent = CryptoUtils.encryptAes(sessionData.getAES256Key(), recordObj.toString().getBytes(StandardCharsets.UTF_8));

            //Encrypt Key
            byte[] encryptedAES256Key = CryptoUtils.encryptKey(CryptoUtils.toSecretKey(sessionData.getAES256Key(), CryptoUtils.getAesAlgorithm()), sessionData.getPublicKey());
            // Once stored, this key also makes a later reportFailure submit records instead of
            // deleting them.
            sessionData.setEncryptedAES256Key(encryptedAES256Key);
        } catch (Exception e) {
            e.printStackTrace();
            // If encryption fails, nothing is sent and no failure is reported.
            return;
        }
        request.addProperty(KeyLookup.decode(""), new String(Base64.encode(sessionData.getEncryptedAES256Key())));
        // A missing session id is sent as an empty string rather than omitted.
        request.addProperty(SessionResponse.decode(""), (sessionData.getSessionId()!=null)?sessionData.getSessionId():"");
        request.addProperty(KeyLookup.decode(""), new String(Base64.encode(encryptedEvent)));
        RequestBody body = RequestBody.create(MediaType.parse(SessionResponse.decode("")), request.toString());
        // subscribeOn puts the HTTP call on an io thread and observeOn delivers both consumers on
        // the main thread, whatever their order in the chain.
        Disposable disposable = ApiClientFactory.createRetrofit(config.getAccessToken(),config.getHeaders(),
                        config.getCertificate(),
                        0)
                .create(AuthApi.class)
                .sendRecord(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        new RecordSubmitConsumer(this,ocrRecord),
                        new RecordSubmitErrorConsumer(this)
                );
        disposables.add(disposable);
    }


    /**
     * Logs the error and a closing action event, flushes or clears stored records, closes the
     * dialog, then notifies the global OCR listener with a ServiceFailure before calling result
     * with false.
     */
    void reportFailure(int errCode, String errMsg) {
        eventRecorder.logError(new VIDVError(errCode,errMsg,new Date(), KeyLookup.decode(""), VIDVErrorTypes.GENERAL_ERROR));
        eventRecorder.logEvent(new VIDVEvent(SessionResponse.decode(""), VIDVEventTypes.ACTION_EVENT, new Date(), KeyLookup.decode("")));
        // A non-null wrapped key means a key exchange got far enough to encrypt records, so
        // pending ones are submitted. Otherwise the rows stored under an empty id are deleted and
        // the shared CameraProvider is reset.
        if(sessionData.getEncryptedAES256Key()!=null){
            submitPendingRecords();
        }else {
            sessionHolder.eventStore.deleteRecord("");
            sessionHolder.eventStore.deleteEvents("");
            sessionHolder.eventStore.deleteErrors("");
            CameraProvider.reset();
        }

        // The dialog is dismissed only while its activity is alive, since its window belongs to
        // that activity.
        if(activity!=null && !activity.isFinishing()){
            if(loadingDialog!=null)
                loadingDialog.dismiss();
        }
        // The listener is called before result; getVIDVOCRListener() must be non-null here or this
        // throws before result is notified.
        VIDVOCRConfig.getInstance().getVIDVOCRListener().onOCRResult(new ServiceFailure(errCode,errMsg,null));
        result.onResult(false, null);
    }

    /**
     * Maps a failed request to an error code and message, logs them, hands them to reportFailure
     * and returns the code.
     */
    int handleRequestError(Throwable t, String prevMessage) {
        int errCode = 0;
        String errMsg = null;
        // HTTP statuses: 400, 415 and 500 become a server error, 401 an expired session, 403 an
        // invalid token, 404 not found, 422 reads the body, and any other status is unhandled.
        if(t instanceof retrofit2.HttpException){
            switch(((retrofit2.HttpException) t).code()){
                case 400:
                    errCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ERROR;
                    errMsg = KeyLookup.decode("");
                    break;
                case 401:
                    errCode = VIDVOCRConstants.VIDV_OCR_ERROR_SESSION_EXPIRED_UNAUTHORIZED;
                    errMsg = KeyLookup.decode("");
                    break;
                case 403:
                    errCode = VIDVOCRConstants.VIDV_OCR_ERROR_INVALID_ACCESS_TOKEN;
                    errMsg = SessionResponse.decode("");
                    break;
                case 404:
                    errCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_NOT_FOUND;
                    errMsg = SessionResponse.decode("");
                    break;
                case 422:
                    // For 422 the code is taken from the response body, so errCode becomes a
                    // server value. Codes 5002, 5029 and 5039 each read their message from their
                    // own field, and any other code reads a shared field.
                    JSONObject errJson = new ErrorBodyParser().parse(t);
                    try {
                        if(errJson!=null){
                            errCode = errJson.getInt("");
                            if(errCode == 5002){
                                errMsg = errJson.getString(KeyLookup.decode(""));
                            }else if(errCode == 5029){
                                errMsg = errJson.getString(SessionResponse.decode(""));
                            }else if(errCode == 5039){
                                errMsg = errJson.getString(KeyLookup.decode(""));
                            }else{
                                errMsg = errJson.getString(SessionResponse.decode(""));
                            }
                        }else{
                            errCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_UNHANDLED_STATUS;
                            errMsg = KeyLookup.decode("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_UNHANDLED_STATUS;
                        errMsg = e.getMessage();
                    }
                    break;
                case 415:
                    errCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ERROR;
                    errMsg = KeyLookup.decode("");
                    break;
                case 500:
                    errCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ERROR;
                    errMsg = KeyLookup.decode("");
                    break;
                default:
                    errCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_UNHANDLED_STATUS;
                    errMsg = SessionResponse.decode("");
                    break;
            }
        }else if (t instanceof SSLPeerUnverifiedException){
            errCode = VIDVOCRConstants.VIDV_OCR_ERROR_INVALID_SSL_CERTIFICATE;
            errMsg = KeyLookup.decode("");
        }else if(t instanceof UnknownHostException){
            errMsg = SessionResponse.decode(""); errCode = VIDVOCRConstants.VIDV_OCR_ERROR_NO_INTERNET;
        }else{
            t.printStackTrace();
            errCode = VIDVOCRConstants.VIDV_OCR_ERROR_SERVER;
            // A null or whitespace-only message is replaced with fixed text, so errMsg is never
            // blank in this branch.
            if(t.getMessage()!=null && !t.getMessage().trim().isEmpty()){
                errMsg = t.getMessage();
            }else{
                errMsg = KeyLookup.decode("");
            }
        }
        // The error is logged here, and reportFailure logs its own entry, so one failure gives two
        // error entries.
        eventRecorder.logError(new VIDVError(errCode, errMsg, new Date(), SessionResponse.decode(""), VIDVErrorTypes.GENERAL_ERROR));
        // reportFailure is skipped only if both values still hold their starting 0 and null.
        if(errCode!=0 || errMsg!=null) {
            reportFailure(errCode, errMsg);
        }
        return errCode;
    }

    /**
     * Runs once per instance. It makes an RSA pair, sends the public key and device details in a
     * plain JSON body, and passes the reply to SessionInitConsumer.
     */
    final void requestSessionInit(Context context, VIDVOCRConfig config) {
        if(!initializing) {
            initializing = true;

            // The guard flag is already set, so a no-internet failure here also blocks any retry
            // on this instance.
            if(!isNetworkAvailable(context)){
                reportFailure(VIDVOCRConstants.VIDV_OCR_ERROR_NO_INTERNET, context.getString(R.string.vidv_ocr_no_internet));
                return;
            }
            keyPair = CryptoUtils.generateRsaKeyPair();
            PublicKey publicKey = keyPair.getPublic();
            StringWriter stringWriter = new StringWriter();
            // PemWriter wraps the key's X.509 encoding as Base64 lines between header and footer
            // lines carrying the given type label.
            PemWriter pemWriter = new PemWriter(stringWriter);
            try {
                pemWriter.writeObject(new PemObject(KeyLookup.decode(""), publicKey.getEncoded()));
                pemWriter.flush();
                pemWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                UUID.randomUUID().toString();
            }else{
                SecureRandom random = new SecureRandom();
                java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder().withoutPadding();
                byte[] buffer = new byte[20];
                random.nextBytes(buffer);
                encoder.encodeToString(buffer);
            }

            // Stored in the field because the later encrypted requests send this language again.
            locale = context.getResources().getConfiguration().locale;
            TimeZone tz = TimeZone.getDefault();
            JsonObject request = new JsonObject();

            String androidId = Settings.Secure.getString(context.getContentResolver(), KeyLookup.decode(""));
            request.addProperty(SessionResponse.decode(""), androidId);
            // OS release and model are joined into one value.
            request.addProperty(SessionResponse.decode(""), Build.VERSION.RELEASE+KeyLookup.decode("")+ Build.MODEL);
            request.addProperty(SessionResponse.decode(""), stringWriter.toString());
            request.addProperty(KeyLookup.decode(""), locale.getLanguage());
            request.addProperty(SessionResponse.decode(""), config.getBundleKey());
            // Only this branch adds timezone and coordinates. bestLocation must be non-null, and
            // each coordinate is narrowed to float, keeping about seven significant digits
            // (31.2345678 becomes about 31.234568).
            if(config.isCollectUserInfo()){
                request.addProperty("",KeyLookup.decode(""));
                request.addProperty("", Settings.Secure.getString(context.getContentResolver(), SessionResponse.decode("")));
                request.addProperty(KeyLookup.decode(""), tz.getID());

                request.addProperty(SessionResponse.decode(""), (float)bestLocation.getLongitude());
                request.addProperty(KeyLookup.decode(""), (float) bestLocation.getLatitude());
            }

            RequestBody body = RequestBody.create(MediaType.parse(SessionResponse.decode("")),request.toString()
                    );

            Disposable disposable = ApiClientFactory.createRetrofit(config.getAccessToken(),
                            config.getHeaders(),
                            config.getCertificate(), 2)
                    .create(SessionApi.class)
                    .initSession(body)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            new SessionInitConsumer(this,context,config),
                            new SessionInitErrorConsumer(this)
                    );
            disposables.add(disposable);
        }
    }

    /**
     * Follow-up used in capture-only mode. It sends language and bundle key encrypted with
     * sessionData's AES key, with that key wrapped by the server public key.
     */
    private void requestCaptureSession(Context context, VIDVOCRConfig config){
        if(!isNetworkAvailable(context)){
            reportFailure(VIDVOCRConstants.VIDV_OCR_ERROR_NO_INTERNET, context.getString(R.string.vidv_ocr_no_internet));
            return;
        }

        JsonObject capturePayload = new JsonObject();
        capturePayload.addProperty(KeyLookup.decode(""), locale.getLanguage());
        capturePayload.addProperty(SessionResponse.decode(""), config.getBundleKey());
        JsonObject request = new JsonObject();
        byte[] encryptedEvent;
        Log.e(KeyLookup.decode(""),capturePayload.toString());
        try {
            //Encrypt Event
            encryptedEvent = CryptoUtils.encryptAes(sessionData.getAES256Key(), capturePayload.toString().getBytes(StandardCharsets.UTF_8));
            //Encrypt Key
            byte[] encryptedAES256Key = CryptoUtils.encryptKey(CryptoUtils.toSecretKey(sessionData.getAES256Key(), CryptoUtils.getAesAlgorithm()), sessionData.getPublicKey());
            sessionData.setEncryptedAES256Key(encryptedAES256Key);
        } catch (Exception e) {
            e.printStackTrace();
            // When context is null the method returns without reporting anything.
            if (context != null)
                reportFailure(VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ENCRYPTION_FAILURE, context.getString(R.string.vidv_ocr_encryption_failure_msg) + e.getMessage());
            return;
        }


        // NO_WRAP keeps the Base64 text on one line, with no newline inside the JSON string.
        request.addProperty(SessionResponse.decode(""), new String(android.util.Base64.encode(sessionData.getEncryptedAES256Key(),android.util.Base64.NO_WRAP)));
        request.addProperty(KeyLookup.decode(""), (sessionData.getSessionId()!=null)?sessionData.getSessionId():"");
        request.addProperty(SessionResponse.decode(""), new String(android.util.Base64.encode(encryptedEvent, android.util.Base64.NO_WRAP)));
        RequestBody body = RequestBody.create(MediaType.parse(KeyLookup.decode("")
                ), request.toString());
        Disposable disposable = ApiClientFactory.createRetrofit(config.getAccessToken(),
                        config.getHeaders(),
                        config.getCertificate(), 2)
                .create(SessionApi.class)
                .startCaptureSession(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        new CaptureSessionConsumer(this),
                        new CaptureSessionErrorConsumer(this)
                );
        disposables.add(disposable);
    }

    /**
     * Trims the store to the last two records in getRecords order, then submits the first of what
     * remains; a single record is submitted as is.
     */
    private void submitPendingRecords() {
        ArrayList<OcrRecord> previousRecords = sessionHolder.eventStore.getRecords();
        if(previousRecords.size()>0) {
            // Example with 5 records: indices 0 to 2 are deleted, remainingRecord has 2 entries,
            // so the loop runs once and sends entry 0 of the refreshed list.
            if(previousRecords.size()>2){
                // The start index comes from a second getRecords call, so it matches
                // previousRecords only while the store is unchanged between the two calls.
                List<OcrRecord> remainingRecord = previousRecords.subList(sessionHolder.eventStore.getRecords().size()-2,previousRecords.size());

                for(int i=0;i<previousRecords.size()-2;i++){
                    sessionHolder.eventStore.deleteEvents(previousRecords.get(i).getId());
                    sessionHolder.eventStore.deleteErrors(previousRecords.get(i).getId());
                    sessionHolder.eventStore.deleteRecord(previousRecords.get(i).getId());
                }

                for(int i=0;i<remainingRecord.size()-1;i++){
                    // Re-reads the store after the deletions, so index i refers to the trimmed
                    // list, not to previousRecords.
                    OcrRecord rec = sessionHolder.eventStore.getRecords().get(i);
                    List<VIDVEvent> currentEventList = sessionHolder.eventStore.getEvents(sessionHolder.eventStore.getRecords().get(i).getId());
                    List<VIDVError> currentEventErr = sessionHolder.eventStore.getErrors(sessionHolder.eventStore.getRecords().get(i).getId());
                    submitRecord(rec,currentEventList,currentEventErr);
                }
            }else {
                // With one or two records only entry 0 is sent; its events and errors are copied
                // into new lists first.
                OcrRecord rec = previousRecords.get(0);
                List<VIDVEvent> currentEventList = new ArrayList<>();
                List<VIDVError> currentEventErr = new ArrayList<>();
                currentEventList.addAll(sessionHolder.eventStore.getEvents(rec.getId()));
                currentEventErr.addAll(sessionHolder.eventStore.getErrors(rec.getId()));
                submitRecord(rec,currentEventList,currentEventErr);
            }

        }
    }

    /**
     * Second exchange after decryptSessionResponse. It encrypts language and bundle key through
     * CryptoUtils.encryptRequest, using a new AES key, the server public key and the session id,
     * and sends the result to startSession.
     */
    private void requestEncryptedSession(Context context, VIDVOCRConfig config) {
        if(!isNetworkAvailable(context)){
            reportFailure(VIDVOCRConstants.VIDV_OCR_ERROR_NO_INTERNET, context.getString(R.string.vidv_ocr_no_internet));
            return;
        }

        JsonObject request = new JsonObject();
        request.addProperty(SessionResponse.decode(""), locale.getLanguage());
        request.addProperty(KeyLookup.decode(""), config.getBundleKey());

        // This key is separate from sessionData's AES key, which records and capture requests keep
        // using.
        byte[] aes256Key = CryptoUtils.generateAesKey();
        JsonObject encryptedRequest;
        try {
            encryptedRequest = CryptoUtils.encryptRequest(aes256Key, sessionData.getPublicKey(), sessionData.getSessionId(), request.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure(VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ENCRYPTION_FAILURE, context.getString(R.string.vidv_ocr_encryption_failure_msg) + e.getMessage());
            return;
        }
        // The wrapped key is read back from the built request and Base64-decoded into sessionData;
        // from here on reportFailure submits records instead of clearing them.
        byte[] encryptedAES256Key = android.util.Base64.decode(encryptedRequest.get(SessionResponse.decode("")).getAsString(), android.util.Base64.NO_WRAP);
        sessionData.setEncryptedAES256Key(encryptedAES256Key);

        RequestBody body = RequestBody.create(MediaType.parse(KeyLookup.decode("")), encryptedRequest.toString());

        Disposable disposable = ApiClientFactory.createRetrofit(config.getAccessToken(),
                        config.getHeaders(),
                        config.getCertificate(), 2)
                .create(SessionApi.class)
                .startSession(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        encryptedSessionResponse -> {
                            byte[] playData = CryptoUtils.generateAesKey();
                            Log.d(SessionResponse.decode(""), new String(playData, StandardCharsets.UTF_8));
                            // On success the reply goes to handleSessionResponse with the same
                            // config and context; errors go to handleRequestError.
                            handleSessionResponse(encryptedSessionResponse, config, context);
                        }
                        ,
                        throwable -> handleRequestError(throwable, KeyLookup.decode(""))
                );
        disposables.add(disposable);
    }

    /**
     * Opens the init reply: the AES key is RSA-decrypted with keyPair's private half, then the
     * body is AES-decrypted and parsed as SessionResponse. Failures before the try, in Base64 or
     * RSA, propagate to the caller; failures inside it are reported here.
     */
    void decryptSessionResponse(EncryptedPayload encryptedSessionInitResponse, Context context, VIDVOCRConfig config) throws Exception {
        byte[] encryptedAES256Key = Base64.decode(encryptedSessionInitResponse.getEncryptedKey());
        byte[] responseAES256Key = CryptoUtils.decryptRsa(encryptedAES256Key, keyPair.getPrivate());
        // Kept for handleSessionResponse, which decrypts the next reply with the same private key.
        sessionData.setRSAPrivateKey(keyPair.getPrivate());


        try {
            byte[] sessionInitResponseText = CryptoUtils.decryptAes(responseAES256Key, Base64.decode(encryptedSessionInitResponse.getEncryptedData()));
            String sessionResponseJson = new String(sessionInitResponseText);
            SessionResponse sessionResponse = new Gson().fromJson(sessionResponseJson, SessionResponse.class);


            // Branding permissions granted by the server are copied into the global config
            // singleton.
            VIDVOCRConfig.getInstance().setCanCustomColor(sessionResponse.getCanCustomColor());
            VIDVOCRConfig.getInstance().setCanDisableLogo(sessionResponse.getCanDisableLogo());
            VIDVOCRConfig.getInstance().setCanCustomLogo(sessionResponse.getCanCustomLogo());

            // Two fixed substrings are removed from the key text, and the rest is Base64-decoded
            // as an X.509 public key.
            String tempPubKey = sessionResponse.getPublicKey();
            tempPubKey = tempPubKey.replace(KeyLookup.decode(""), "");
            tempPubKey = tempPubKey.replace(SessionResponse.decode("")
                    , "");


            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode(tempPubKey));
            KeyFactory keyFactory = KeyFactory.getInstance(KeyLookup.decode(""));
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

            // New AES key for all later record and capture encryption in this session.
            byte[] aes256Key = CryptoUtils.generateAesKey();
            sessionData.setPublicKey(publicKey);
            sessionData.setAES256Key(aes256Key);
            // The session id is saved in eventStore and persisted, and also stored in sessionData
            // as both session id and internal id.
            sessionHolder.eventStore.setSessionId(sessionResponse.getSessionId());
            sessionHolder.eventStore.saveSession();
            sessionData.setSessionId(sessionResponse.getSessionId());
            sessionData.setInternalSessionId(sessionResponse.getSessionId());

        }catch (Exception e){
            e.printStackTrace();
            reportFailure(VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_DECRYPTION_FAILURE, context.getString(R.string.vidv_ocr_decryption_failure_msg) + e.getMessage());
            return;
        }

        // With exactly two records, the first is sent. With more than two, the older ones are
        // deleted down to two and the first is sent. With one or none, nothing is sent here,
        // unlike submitPendingRecords.
        if(sessionHolder.eventStore.getRecords().size()==2){
            OcrRecord rec = sessionHolder.eventStore.getRecords().get(0);
            List<VIDVEvent> currentEventList = sessionHolder.eventStore.getEvents(sessionHolder.eventStore.getRecords().get(0).getId());
            List<VIDVError> currentEventErr = sessionHolder.eventStore.getErrors(sessionHolder.eventStore.getRecords().get(0).getId());
            submitRecord(rec,currentEventList,currentEventErr);
        }else if (sessionHolder.eventStore.getRecords().size() > 2) {
            List<OcrRecord> previousRecords = sessionHolder.eventStore.getRecords();
            List<OcrRecord> remainingRecord = previousRecords.subList(previousRecords.size() - 2, previousRecords.size());

            for(int i=0;i<previousRecords.size()-2;i++){
                sessionHolder.eventStore.deleteEvents(previousRecords.get(i).getId());
                sessionHolder.eventStore.deleteErrors(previousRecords.get(i).getId());
                sessionHolder.eventStore.deleteRecord(previousRecords.get(i).getId());
            }

            for(int i=0;i<remainingRecord.size()-1;i++){
                OcrRecord rec = sessionHolder.eventStore.getRecords().get(i);
                List<VIDVEvent> currentEventList = sessionHolder.eventStore.getEvents(sessionHolder.eventStore.getRecords().get(i).getId());
                List<VIDVError> currentEventErr = sessionHolder.eventStore.getErrors(sessionHolder.eventStore.getRecords().get(i).getId());
                submitRecord(rec,currentEventList,currentEventErr);
            }
        }
        // Runs whether or not records were sent; only a failure in the try block above stops the
        // chain.
        requestEncryptedSession(context, config);
    }

    /**
     * Decrypts the startSession reply with the stored RSA private key and saves the session id
     * (empty if absent) to the store and as the internal id. It then either starts the capture
     * session or finishes with success.
     */
    private void handleSessionResponse(
            EncryptedPayload encryptedSessionInitResponse,
            VIDVOCRConfig config,
            Context context
    ){

        try {
            String sessionInitResponseJson = CryptoUtils.decryptResponse(encryptedSessionInitResponse, sessionData.getRSAPrivateKey());

            SessionInitResponse sessionInitResponse = new Gson().fromJson(sessionInitResponseJson, SessionInitResponse.class);
            sessionHolder.eventStore.setSessionId((sessionInitResponse.getSessionId()!=null)?sessionInitResponse.getSessionId():"");
            sessionHolder.eventStore.saveSession();
            sessionData.setInternalSessionId((sessionInitResponse.getSessionId()!=null)?sessionInitResponse.getSessionId():"");
            if(config.getCaptureOnlyMode()){
                requestCaptureSession(context,config);
            }else {
                // Success path in normal mode: the dialog is dismissed while the activity is
                // alive, then result receives sessionData.
                if(activity!=null && !activity.isFinishing()){
                    loadingDialog.dismiss();
                }
                result.onResult(true,sessionData);
            }
        } catch (Exception e) {
            // Any exception during decryption or parsing becomes a decryption failure, and the
            // exception text is appended to the activity's message.
            if (context != null)
                reportFailure(VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_DECRYPTION_FAILURE, this.activity.getString(R.string.vidv_ocr_decryption_failure_msg) + e.getMessage());
            return;
        }

    }

    private boolean isNetworkAvailable(Context context) {
        return AppUtils.isNetworkAvailable(context);
    }

    /**
     * The dialog cannot be cancelled, so back presses and outside taps leave it up. The
     * transparent window background leaves only the layout visible. This must run on the main
     * thread with an Activity context.
     */
    public AlertDialog showLoading(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(R.layout.vidv_ocr_loading_view);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        return  dialog;
    }

    // True when any of the listed files exists on the device
    private boolean isDeviceCompromised() {
        // Fills nine paths, alternating between the two lookups; the first path that exists
        // returns true, so the order of checks does not change the result.
        String[] paths = new String[9];
        for(int i = 0; i<paths.length;i++){
            switch (i){
                case 0:
                    paths[i] = SessionResponse.decode("");
                    break;
                case 1:
                    paths[i] = KeyLookup.decode("");
                    break;
                case 2:
                    paths[i] = SessionResponse.decode("");
                    break;
                case 3:
                    paths[i] = KeyLookup.decode("");
                    break;
                case 4:
                    paths[i] = SessionResponse.decode("");
                    break;
                case 5:
                    paths[i] = KeyLookup.decode("");
                    break;
                case 6:
                    paths[i] = SessionResponse.decode("");
                    break;
                case 7:
                    paths[i] = KeyLookup.decode("");
                    break;
                case 8:
                    paths[i] = SessionResponse.decode("");
                    break;
            }
        }

        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    // True when basePath exists below any of the listed directory prefixes
    private boolean isSuspiciousPathPresent(String basePath) {
        // Eight directory prefixes are each joined directly with basePath, with no separator
        // added: a prefix "/a/" with basePath "b" tests "/a/b". basePath must therefore supply any
        // separator a prefix lacks.
        String[] paths = new String[8];
        for(int i = 0; i<paths.length;i++){
            switch (i){
                case 0:
                    paths[i] = SessionResponse.decode("");
                    break;
                case 1:
                    paths[i] = KeyLookup.decode("");
                    break;
                case 2:
                    paths[i] = SessionResponse.decode("");
                    break;
                case 3:
                    paths[i] = KeyLookup.decode("");
                    break;
                case 4:
                    paths[i] = SessionResponse.decode("");
                    break;
                case 5:
                    paths[i] = KeyLookup.decode("");
                    break;
                case 6:
                    paths[i] = SessionResponse.decode("");
                    break;
                case 7:
                    paths[i] = KeyLookup.decode("");
                    break;

            }
        }

        // Returns on the first combined path that exists, and false when none do.
        for (String path : paths) {
            File suspiciousFile = new File(path + basePath);
            if(suspiciousFile.exists()) return true;
        }
        return false;
    }
}
