/*
 * Declares three session POST calls; each sends a prebuilt request body and returns an Observable
 * of the server's encrypted reply, with each relative path resolved against the Retrofit client's
 * base URL.
 */
package me.galnolix.vidvocrsdk.data.api;

import io.reactivex.Observable;
import me.galnolix.vidvocrsdk.network.model.EncryptedPayload;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The OCR server's session calls; each answers an encrypted payload. */
public interface SessionApi {
    @POST("session/init")
    Observable<EncryptedPayload> initSession(@Body RequestBody body);

    @POST("session/start")
    Observable<EncryptedPayload> startSession(@Body RequestBody body);

    @POST("session/capture")
    Observable<EncryptedPayload> startCaptureSession(@Body RequestBody body);
}
