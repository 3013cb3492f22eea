/*
 * Stand-in for the core SDK (com.moengage.core, not served): the DEVICE_TRIGGERS table of the
 * rtt module's campaigns.
 */
package com.moengage.core.internal.storage.database.contract

val PROJECTION_DEVICE_TRIGGERS = arrayOf(
    "_id", "campaign_id", "event_name", "payload", "status", "priority", "expiry_time",
    "last_updated_time", "last_show_time", "show_count"
)

const val DDL_DEVICE_TRIGGERS = "CREATE TABLE IF NOT EXISTS DEVICE_TRIGGERS (" +
    "_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT, event_name TEXT, payload TEXT, " +
    "status TEXT, priority INTEGER, expiry_time INTEGER, last_updated_time INTEGER, " +
    "last_show_time INTEGER, show_count INTEGER)"
