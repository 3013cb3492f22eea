package me.galnolix.vidvocrsdk.sdk;

/** The base of every result handed to the VIDVOCRListener. */
public abstract class VIDVOCRResponse {
}
