package me.galnolix.vidvocrsdk.network.service;

import io.reactivex.Observable;
import me.galnolix.vidvocrsdk.network.model.EncryptedPayload;
import okhttp3.RequestBody;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The OCR server's capture calls; each answers an encrypted payload. */
public interface ApiService {
    @POST("ocr/token")
    Observable<EncryptedPayload> requestToken(@Body RequestBody body);

    @POST("ocr/verify")
    Observable<EncryptedPayload> verifyDocument(@Body RequestBody body);

    @POST("ocr/extract")
    Observable<EncryptedPayload> extractData(@Body RequestBody body);

    /** The whole response, whose HMAC header is kept with the result. */
    @POST("ocr/combine")
    Observable<Response<EncryptedPayload>> combine(@Body RequestBody body);
}
