package me.galnolix.vidvocrsdk.network.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** Sends a session record with its events and errors to the OCR server. */
public interface AuthApi {
    @POST("records")
    Observable<ResponseBody> sendRecord(@Body RequestBody body);
}
