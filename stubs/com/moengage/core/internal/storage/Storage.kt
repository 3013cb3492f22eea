/*
 * Stand-in for the core SDK (com.moengage.core, not served): its key-value store and its
 * database adapter. Values always reach SQLite as bound parameters.
 */
package com.moengage.core.internal.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.storage.database.contract.DDL_DEVICE_TRIGGERS

class KeyValueStore(context: Context, name: String) {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun getString(key: String): String? = preferences.getString(key, null)

    fun removeKey(key: String) = preferences.edit().remove(key).apply()
}

class DbAdapter(context: Context, name: String) {
    private val helper = object : SQLiteOpenHelper(context, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(DDL_DEVICE_TRIGGERS)

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    fun query(tableName: String, queryParams: QueryParams): Cursor? = helper.readableDatabase.query(
        tableName, queryParams.columnNames, queryParams.whereClause?.whereClause,
        queryParams.whereClause?.whereArgs, null, null, queryParams.sortColumn
    )

    fun insert(table: String, values: ContentValues): Long = helper.writableDatabase.insert(table, null, values)

    fun bulkInsert(tableName: String, contentValues: List<ContentValues>) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            contentValues.forEach { db.insert(tableName, null, it) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun update(table: String, values: ContentValues, whereClause: WhereClause?): Int =
        helper.writableDatabase.update(table, values, whereClause?.whereClause, whereClause?.whereArgs)

    fun delete(table: String, whereClause: WhereClause?): Int =
        helper.writableDatabase.delete(table, whereClause?.whereClause, whereClause?.whereArgs)
}
