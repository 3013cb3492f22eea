/*
 * A config map as the bridge hands it to a module: made from JSON text, its toHashMap gives
 * nested maps as HashMap and numbers as Double.
 */
package examples;

import com.facebook.react.bridge.JavaOnlyMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps every nested object as a BridgeMap of its own, so toHashMap below can turn each level into
 * a plain HashMap in turn.
 */
public class BridgeMap extends JavaOnlyMap {
    /**
     * Malformed text throws JSONException from the JSONObject constructor before any map is built.
     */
    public static BridgeMap fromJson(String json) throws JSONException {
        return fromJson(new JSONObject(json));
    }

    /**
     * Recurses once per nesting level; arrays and any other value type fall through to putString
     * and are kept as their toString text.
     */
    private static BridgeMap fromJson(JSONObject json) throws JSONException {
        BridgeMap map = new BridgeMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, fromJson((JSONObject) value));
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value == JSONObject.NULL) {
                map.putNull(key);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Nested values built by fromJson are BridgeMaps, so each nested toHashMap call runs this
     * override again and flattens the next level down.
     */
    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> plain = super.toHashMap();
        for (Map.Entry<String, Object> entry : plain.entrySet()) {
            if (entry.getValue() instanceof JavaOnlyMap) {
                // setValue only replaces the entry's value and does not change the map's
                // structure, so it is allowed while iterating entrySet.
                entry.setValue(((JavaOnlyMap) entry.getValue()).toHashMap());
            }
        }
        return plain;
    }
}
