/*
 * Stand-in for the core SDK (com.moengage.core, not served): what every request to the campaign
 * server carries: the app (instance) id and the device's unique id.
 */
package com.moengage.core.internal.model.network

import org.json.JSONObject

class BaseRequest(val appId: String, val uniqueId: String) {
    fun toJson(): JSONObject = JSONObject().put("app_id", appId).put("unique_id", uniqueId)
}
