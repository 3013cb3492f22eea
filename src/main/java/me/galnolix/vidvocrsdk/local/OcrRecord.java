/*
 * Holds one session record, immutable once made. The package-private constructor leaves record
 * creation to the local store, which appends records and saves them as JSON. Outside code only
 * reads records through the getters.
 */
package me.galnolix.vidvocrsdk.local;

/** One session's record: the device it ran on and when it started. */
public class OcrRecord {
    /**
     * Key shared with the store's event and error maps and matched by deleteRecord to remove this
     * record.
     */
    private final String id;
    private final String deviceId;
    private final String platform;
    private final String deviceModel;
    private final String osVersion;
    private final String sdkVersion;
    /**
     * Stored exactly as the caller of addRecord passed it; no unit or clock is chosen here.
     */
    private final long createdAt;

    OcrRecord(String id, String deviceId, String platform, String deviceModel, String osVersion,
              String sdkVersion, long createdAt) {
        this.id = id;
        this.deviceId = deviceId;
        this.platform = platform;
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
        this.sdkVersion = sdkVersion;
        this.createdAt = createdAt;
    }

    public String getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPlatform() {
        return platform;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
