/*
 * Gathers what an OCR session produces into four nested holders and a list of HMAC records. Each
 * is created with this object and exposed only through a getter, so callers fill them in place.
 * The holders have setters, and getHmacDataList returns the live list itself, so adding to it
 * changes this object's data.
 */
package me.galnolix.vidvocrsdk.viewmodel;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** The data an OCR session gathers, handed over with its final result. */
public class VIDVOCRData {
    /**
     * The five fields are final and built here, so no getter ever returns null and each always
     * returns the same instance.
     */
    private final OcrResult ocrResult = new OcrResult();
    private final Captures captures = new Captures();
    private final DocumentVerificationResult documentVerificationResult = new DocumentVerificationResult();
    private final DecryptionKeys decryptionKeys = new DecryptionKeys();
    /**
     * A plain ArrayList with no check on its entries, so the same response added twice is kept
     * twice.
     */
    private final List<HmacData> hmacDataList = new ArrayList<>();

    public OcrResult getOcrResult() {
        return ocrResult;
    }

    public Captures getCaptures() {
        return captures;
    }

    public DocumentVerificationResult getDocumentVerificationResult() {
        return documentVerificationResult;
    }

    public DecryptionKeys getDecryptionKeys() {
        return decryptionKeys;
    }

    public List<HmacData> getHmacDataList() {
        return hmacDataList;
    }

    /** The transactions of the two sides and the ID's data the server read from them. */
    public static class OcrResult {
        private String transactionIdFront;
        private String transactionIdBack;
        /**
         * Has a setter but no getter, as do the success flag and the three decryption keys below.
         */
        private String combinationID;
        /**
         * The Gson tree is kept by reference as set, and is null until setNationalIdData is
         * called.
         */
        private JsonObject nationalIdData;

        public String getTransactionIdFront() {
            return transactionIdFront;
        }

        public void setTransactionIdFront(String transactionIdFront) {
            this.transactionIdFront = transactionIdFront;
        }

        public String getTransactionIdBack() {
            return transactionIdBack;
        }

        public void setTransactionIdBack(String transactionIdBack) {
            this.transactionIdBack = transactionIdBack;
        }

        public void setCombinationID(String combinationID) {
            this.combinationID = combinationID;
        }

        public JsonObject getNationalIdData() {
            return nationalIdData;
        }

        public void setNationalIdData(JsonObject nationalIdData) {
            this.nationalIdData = nationalIdData;
        }
    }

    /** The captured images of the two sides, as Base64. */
    public static class Captures {
        private String nationalIdFront;
        private String nationalIdBack;

        public String getNationalIdFront() {
            return nationalIdFront;
        }

        public void setNationalIdFront(String nationalIdFront) {
            this.nationalIdFront = nationalIdFront;
        }

        public String getNationalIdBack() {
            return nationalIdBack;
        }

        public void setNationalIdBack(String nationalIdBack) {
            this.nationalIdBack = nationalIdBack;
        }
    }

    /** Whether the document passed verification. */
    public static class DocumentVerificationResult {
        /**
         * Starts false, so a result that was never set reads as a failed verification.
         */
        private boolean success;

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }

    /** The AES keys of the requests and of the combined response, to read the server's data later. */
    public static class DecryptionKeys {
        /**
         * Each key array is stored by reference, so a caller that later overwrites its array also
         * changes the stored key.
         */
        private byte[] nationalIdFrontRequestKey;
        private byte[] nationalIdBackRequestKey;
        private byte[] combineResponseKey;

        public void setNationalIdFrontRequestKey(byte[] key) {
            this.nationalIdFrontRequestKey = key;
        }

        public void setNationalIdBackRequestKey(byte[] key) {
            this.nationalIdBackRequestKey = key;
        }

        public void setCombineResponseKey(byte[] key) {
            this.combineResponseKey = key;
        }
    }
}
