/*
 * Holds one session's state, shared between the host screen and the capture screens: the session
 * ids, the RSA key pair, the AES key in plain and encrypted form, the auth token, the bundle key,
 * the front card's bitmap and the gathered OCR data. Each field except the OCR data is read and
 * written through a getter and setter pair that only assigns or returns the reference. So a setter
 * keeps the caller's object, arrays and bitmap included, rather than a copy, and a getter hands
 * back that same object.
 */
package me.galnolix.vidvocrsdk.viewmodel;

import android.graphics.Bitmap;

import androidx.lifecycle.ViewModel;

import java.security.PrivateKey;
import java.security.PublicKey;

/** What the host screen and the capture screens share: the session's keys and the data gathered. */
public class SharedViewModel extends ViewModel {
    private String sessionId;
    private String internalSessionId;
    private PrivateKey rsaPrivateKey;
    private PublicKey rsaPublicKey;
    private byte[] encryptedAES256Key;
    private byte[] aes256Key;
    private String authToken;
    private String bundleKey;
    private Bitmap frontCard;
    /**
     * Created with the view model and never reassigned, so the getter always returns this one
     * instance and callers fill it in place.
     */
    private final VIDVOCRData vidvOcrData = new VIDVOCRData();

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getInternalSessionId() { return internalSessionId; }
    public void setInternalSessionId(String internalSessionId) { this.internalSessionId = internalSessionId; }
    /**
     * The private half of the RSA pair; the public key stored next to it is the server's, so the
     * two are not a matching pair.
     */
    public PrivateKey getRSAPrivateKey() { return rsaPrivateKey; }
    public void setRSAPrivateKey(PrivateKey rsaPrivateKey) { this.rsaPrivateKey = rsaPrivateKey; }
    /** The server's public key. */
    public PublicKey getRSAPublicKey() { return rsaPublicKey; }
    public void setRSAPublicKey(PublicKey rsaPublicKey) { this.rsaPublicKey = rsaPublicKey; }
    public byte[] getEncryptedAES256Key() { return encryptedAES256Key; }
    public void setEncryptedAES256Key(byte[] encryptedAES256Key) { this.encryptedAES256Key = encryptedAES256Key; }
    public byte[] getAES256Key() { return aes256Key; }
    public void setAES256Key(byte[] aes256Key) { this.aes256Key = aes256Key; }
    public String getAuthToken() { return authToken; }
    public void setAuthToken(String authToken) { this.authToken = authToken; }
    public String getBundleKey() { return bundleKey; }
    public void setBundleKey(String bundleKey) { this.bundleKey = bundleKey; }
    public Bitmap getFrontCard() { return frontCard; }
    public void setFrontCard(Bitmap frontCard) { this.frontCard = frontCard; }
    public VIDVOCRData getVIDVOCRData() { return vidvOcrData; }
}
