/*
 * Stand-in for the campaign server of the rtt and push-amp modules (not available): an HTTP server
 * on 127.0.0.1 with a free port, serving the campaigns of a JSON file given at its start:
 *   {"rtt": {"campaigns": [...], "global_delay": ms, "dnd": {"start": minute, "end": minute},
 *            "payloads": {"CAMPAIGN_ID": {"user_in_segment": b, "show_notification": b,
 *                                          "notification": {"title": t, "message": m}}}},
 *    "pushamp": {"campaigns": [{"campaign_id": id, "title": t, "message": m, "sent_time": ms}]}}
 * Every call needs the base request's unique_id (else 400). rtt/sync answers the rtt campaigns,
 * global delay and window; rtt/payload the payload of the campaign asked for (404 when the file has
 * none), with each {key} in its notification replaced by that key's value in the request's
 * datapoint; pushamp/sync the push-amp campaigns sent after the request's last_sync_time.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class CampaignServer {
    private final HttpServer server;
    private final JsonObject campaigns;

    public CampaignServer(Path campaignsFile) throws IOException {
        campaigns = JsonParser.parseString(Files.readString(campaignsFile)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!request.has("base_request") || !request.getAsJsonObject("base_request").has("unique_id")) {
            answer(exchange, 400, "{\"message\":\"base_request with unique_id is required\"}");
            return;
        }
        JsonObject rtt = campaigns.has("rtt") ? campaigns.getAsJsonObject("rtt") : new JsonObject();
        switch (exchange.getRequestURI().getPath()) {
            case "/rtt/sync":
                JsonObject sync = rtt.deepCopy();
                sync.remove("payloads");
                answer(exchange, 200, sync.toString());
                break;
            case "/rtt/payload":
                JsonObject payloads = rtt.has("payloads") ? rtt.getAsJsonObject("payloads") : new JsonObject();
                String campaignId = request.get("campaign_id").getAsString();
                if (!payloads.has(campaignId)) {
                    answer(exchange, 404, "{\"message\":\"no payload for " + campaignId + "\"}");
                    return;
                }
                String payload = payloads.get(campaignId).toString();
                for (Map.Entry<String, JsonElement> value : request.getAsJsonObject("datapoint").entrySet()) {
                    payload = payload.replace("{" + value.getKey() + "}", value.getValue().getAsString());
                }
                answer(exchange, 200, payload);
                break;
            case "/pushamp/sync":
                long lastSync = request.get("last_sync_time").getAsLong();
                JsonArray waiting = new JsonArray();
                JsonObject pushAmp = campaigns.has("pushamp") ? campaigns.getAsJsonObject("pushamp") : new JsonObject();
                for (JsonElement campaign : pushAmp.has("campaigns") ? pushAmp.getAsJsonArray("campaigns") : new JsonArray()) {
                    if (campaign.getAsJsonObject().get("sent_time").getAsLong() > lastSync) {
                        waiting.add(campaign);
                    }
                }
                JsonObject answer = new JsonObject();
                answer.add("campaigns", waiting);
                answer(exchange, 200, answer.toString());
                break;
            default:
                answer(exchange, 404, "{\"message\":\"no such call\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
