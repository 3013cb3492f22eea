package me.galnolix.vidvocrsdk.viewmodel;

/** Which part of the session an error belongs to. */
public enum VIDVErrorTypes {
    GENERAL_ERROR,
    FRONT_ERROR,
    BACK_ERROR
}
