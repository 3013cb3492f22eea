package me.galnolix.vidvocrsdk.viewmodel;

/** A server response kept as received, with its HMAC digest, so it can be checked later. */
public class HmacData {
    private String serviceID;
    private String hmacDigest;
    private String rawResponse;

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public void setHmacDigest(String hmacDigest) {
        this.hmacDigest = hmacDigest;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }
}
