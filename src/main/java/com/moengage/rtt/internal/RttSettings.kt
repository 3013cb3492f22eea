/*
 * The rtt module's settings across the SDK instances, read by the background sync.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.model.SdkInstance

/** Whether an instance with its SDK enabled has the rtt module on. */
fun isFeatureEnabledForAnyInstance(context: Context, instances: Map<String, SdkInstance>): Boolean =
    instances.values.any { it.config.isRttEnabled && CoreInternalHelper.getSdkStatus(context, it).isEnabled }

fun isBackgroundDataSyncEnabled(instances: Map<String, SdkInstance>): Boolean =
    instances.values.any { it.config.isRttBackgroundSyncEnabled }

/** The shortest sync interval among the instances that sync in the background, in milliseconds. */
fun getBackgroundSyncInterval(instances: Map<String, SdkInstance>): Long =
    instances.values.filter { it.config.isRttBackgroundSyncEnabled }.minOf { it.config.rttSyncInterval }
