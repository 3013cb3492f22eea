/*
 * Stand-in for the OCR server (not available): an HTTP server on 127.0.0.1 with a free port that
 * answers the calls the SDK makes, doing their crypto for real. Session init needs the caller's
 * PEM public key and bundle key (fields public_key and bundle_key); without them it answers 400
 * with an error body, with them the session (the server's public key, a new session id and the
 * custom-UI rights) encrypted for the caller's key. Every other call carries an encrypted request
 * whose field names the SDK hides; finding none of its fields, the stand-in answers it with 400.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import me.galnolix.vidvocrsdk.util.CryptoUtils;

public class OcrServer {
    private final HttpServer server;
    private final KeyPair keyPair = CryptoUtils.generateRsaKeyPair();

    public OcrServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give the SDK. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The server's RSA public key, with which a caller that opened a session encrypts its keys. */
    public PublicKey publicKey() {
        return keyPair.getPublic();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            if (exchange.getRequestURI().getPath().equals("/session/init")) {
                initSession(exchange, request);
            } else {
                answer(exchange, 400, error("the encrypted request's fields are required"));
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            answer(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void initSession(HttpExchange exchange, JsonObject request) throws IOException, GeneralSecurityException {
        if (!request.has("public_key") || !request.has("bundle_key")) {
            answer(exchange, 400, error("public_key and bundle_key are required"));
            return;
        }
        JsonObject session = new JsonObject();
        session.addProperty("publicKey", pem(keyPair.getPublic()));
        session.addProperty("sessionId", UUID.randomUUID().toString());
        session.addProperty("canCustomColor", true);
        session.addProperty("canDisableLogo", true);
        session.addProperty("canCustomLogo", true);
        answer(exchange, 200, encrypt(session, readPem(request.get("public_key").getAsString())));
    }

    /** An EncryptedPayload of the message for the holder of publicKey. */
    private static JsonObject encrypt(JsonObject message, PublicKey publicKey) throws GeneralSecurityException {
        byte[] aesKey = CryptoUtils.generateAesKey();
        JsonObject payload = new JsonObject();
        payload.addProperty("encryptedKey", Base64.getEncoder().encodeToString(CryptoUtils.encryptRsa(aesKey, publicKey)));
        payload.addProperty("encryptedData", Base64.getEncoder().encodeToString(
                CryptoUtils.encryptAes(aesKey, message.toString().getBytes(StandardCharsets.UTF_8))));
        return payload;
    }

    private static String pem(PublicKey key) {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    private static PublicKey readPem(String pem) throws GeneralSecurityException {
        String base64 = pem.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
