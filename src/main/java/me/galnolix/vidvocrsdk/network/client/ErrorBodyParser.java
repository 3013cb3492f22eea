package me.galnolix.vidvocrsdk.network.client;

import org.json.JSONObject;

import retrofit2.HttpException;

/** Reads the error body of an HTTP error as JSON. */
public class ErrorBodyParser {
    /** The body of an HttpException as a JSONObject, or null for any other error or body. */
    public JSONObject parse(Throwable throwable) {
        if (!(throwable instanceof HttpException)) {
            return null;
        }
        try {
            return new JSONObject(((HttpException) throwable).response().errorBody().string());
        } catch (Exception e) {
            return null;
        }
    }
}
