// Stand-in for SQLCipher's SQLiteOpenHelper (see SQLiteDatabase.kt): the same create / upgrade
// contract, handed on to Android's own SQLiteOpenHelper. The passphrase is not used.
package net.sqlcipher.database

import android.content.Context

abstract class SQLiteOpenHelper(context: Context, name: String?, factory: Any?, version: Int) {

    private val helper = object : android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
        override fun onCreate(db: android.database.sqlite.SQLiteDatabase) =
            this@SQLiteOpenHelper.onCreate(SQLiteDatabase(db))

        override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            this@SQLiteOpenHelper.onUpgrade(SQLiteDatabase(db), oldVersion, newVersion)
    }

    abstract fun onCreate(db: SQLiteDatabase)

    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    fun getReadableDatabase(password: String): SQLiteDatabase = SQLiteDatabase(helper.readableDatabase)

    fun getWritableDatabase(password: String): SQLiteDatabase = SQLiteDatabase(helper.writableDatabase)

    fun close() = helper.close()
}
