/*
 * Stand-in for the core SDK (com.moengage.core, not served): an instance's storage, a key-value
 * store on SharedPreferences and a database adapter on Android's SQLite, and the query types.
 */
package com.moengage.core.internal.model.database

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.DbAdapter
import com.moengage.core.internal.storage.KeyValueStore

class DataAccessor(context: Context, sdkInstance: SdkInstance) {
    val preference = KeyValueStore(context, "moe_preferences_${sdkInstance.instanceId}")
    val dbAdapter = DbAdapter(context, "moe_${sdkInstance.instanceId}.db")
}

/** A where clause with ? placeholders and the values bound to them. */
class WhereClause(val whereClause: String, val whereArgs: Array<String>)

/** The columns to read, the rows (all when whereClause is null) and their order. */
class QueryParams(
    val columnNames: Array<String>,
    val whereClause: WhereClause?,
    val sortColumn: String? = null
)
