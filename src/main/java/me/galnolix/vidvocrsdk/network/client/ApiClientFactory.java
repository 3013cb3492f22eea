/*
 * Builds Retrofit clients for the OCR server. setBaseUrl must run first, because every client
 * reads the one static base URL. Each createRetrofit call then makes a fresh OkHttp client that
 * stamps headers on every request, can lengthen its timeouts and can limit trust to one
 * certificate. It uses Gson for bodies and RxJava2 for call results.
 */
package me.galnolix.vidvocrsdk.network.client;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** Makes the Retrofit clients of the OCR server. */
public final class ApiClientFactory {
    /**
     * Static and shared by all clients made afterwards; Retrofit rejects a null base URL, so
     * createRetrofit fails if this was never set.
     */
    private static String baseUrl;

    private ApiClientFactory() {
    }

    public static void setBaseUrl(String url) {
        baseUrl = url.endsWith("/") ? url : url + "/";
    }

    /**
     * A client that sends the access token and the extra headers with every call and, when a
     * certificate is given, trusts only it. timeoutMinutes above 0 sets the connect, read and
     * write timeouts (image uploads take long); 0 keeps OkHttp's.
     */
    public static Retrofit createRetrofit(String accessToken, Map<String, String> headers,
                                          InputStream certificate, int timeoutMinutes) {
        // The interceptor runs on every request, and header() replaces any value already set under
        // the same name.
        OkHttpClient.Builder client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder()
                    .header("Authorization", "Bearer " + accessToken);
            // The extra headers are applied after Authorization, so an entry named Authorization
            // overrides the bearer token.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    request.header(header.getKey(), header.getValue());
                }
            }
            return chain.proceed(request.build());
        });
        // A value of 0 or below leaves all three OkHttp defaults. For example, 2 gives connect,
        // read and write timeouts of two minutes each.
        if (timeoutMinutes > 0) {
            client.connectTimeout(timeoutMinutes, TimeUnit.MINUTES)
                    .readTimeout(timeoutMinutes, TimeUnit.MINUTES)
                    .writeTimeout(timeoutMinutes, TimeUnit.MINUTES);
        }
        if (certificate != null) {
            trustOnly(client, certificate);
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    private static void trustOnly(OkHttpClient.Builder client, InputStream certificate) {
        try {
            Certificate trusted = CertificateFactory.getInstance("X.509").generateCertificate(certificate);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty key store; it must be initialised before
            // setCertificateEntry will accept an entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", trusted);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The factory sees only the given certificate, so the system's certificate authorities
            // are not consulted for this client.
            factory.init(keyStore);
            X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new X509TrustManager[]{trustManager}, null);
            // OkHttp takes the trust manager together with the socket factory to check server
            // certificate chains.
            client.sslSocketFactory(ssl.getSocketFactory(), trustManager);
        } catch (Exception e) {
            // Any failure, such as bytes that are not a certificate, makes createRetrofit throw
            // instead of returning a client with default trust.
            throw new IllegalArgumentException("unusable SSL certificate", e);
        }
    }
}
