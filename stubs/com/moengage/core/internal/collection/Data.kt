/*
 * Stand-in for the core SDK (com.moengage.core, not served): the data of a tracked event.
 */
package com.moengage.core.internal.collection

import org.json.JSONObject

class Data(private val json: JSONObject) {

    fun getString(key: String): String? = if (json.isNull(key)) null else json.optString(key)

    fun getJSONObject(key: String, defaultValue: JSONObject): JSONObject = json.optJSONObject(key) ?: defaultValue

    fun getJSONObject(key: String): JSONObject? = json.optJSONObject(key)

    override fun toString(): String = json.toString()
}
