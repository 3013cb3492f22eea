/*
 * Stand-in for the core SDK (com.moengage.core, not served): its time and request helpers.
 */
package com.moengage.core.internal.utils

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.network.BaseRequest
import java.util.UUID

fun currentMillis(): Long = System.currentTimeMillis()

/** The base request of the instance, with the device's unique id made once and kept. */
fun getBaseRequest(context: Context, sdkInstance: SdkInstance): BaseRequest {
    val preference = DataAccessor(context, sdkInstance).preference
    val uniqueId = preference.getString("unique_id") ?: UUID.randomUUID().toString().also {
        preference.putString("unique_id", it)
    }
    return BaseRequest(sdkInstance.instanceId, uniqueId)
}
