// Stand-in for SQLCipher's SQLiteDatabase: its native library cannot load on the JVM. It holds only the
// members that the app calls and hands each one on to Android's own SQLite. The passphrase is accepted
// and not used: nothing is encrypted.
package net.sqlcipher.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

class SQLiteDatabase internal constructor(private val db: android.database.sqlite.SQLiteDatabase) {

    companion object {
        const val CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE

        /** SQLCipher loads its native libraries here; Android's SQLite needs none. */
        @JvmStatic
        fun loadLibs(context: Context) {}
    }

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = db.rawQuery(sql, selectionArgs)

    fun execSQL(sql: String) = db.execSQL(sql)

    fun execSQL(sql: String, bindArgs: Array<out Any?>) = db.execSQL(sql, bindArgs)

    fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long =
        db.insert(table, nullColumnHack, values)

    fun insertWithOnConflict(table: String, nullColumnHack: String?, values: ContentValues, conflictAlgorithm: Int): Long =
        db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm)

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int =
        db.update(table, values, whereClause, whereArgs)

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int =
        db.delete(table, whereClause, whereArgs)

    fun beginTransaction() = db.beginTransaction()

    fun setTransactionSuccessful() = db.setTransactionSuccessful()

    fun endTransaction() = db.endTransaction()
}
