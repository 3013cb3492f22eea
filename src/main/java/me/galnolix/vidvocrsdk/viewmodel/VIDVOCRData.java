package me.galnolix.vidvocrsdk.viewmodel;

/** The data an OCR session gathers, handed over with its final result. */
public class VIDVOCRData {
}
