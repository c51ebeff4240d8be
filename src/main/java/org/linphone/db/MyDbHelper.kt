/*
 * Opens the app's SQLite database through one shared helper and defines two tables, contacts and
 * call history. getInstance returns the single process-wide helper. onCreate builds both tables
 * when the database is first created. onUpgrade discards both tables and rebuilds them when the
 * version changes.
 */
package org.linphone.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable

class MyDbHelper(context: Context) : ManagedSQLiteOpenHelper(
    context, MyDbHelper.DB_Name, null, MyDbHelper.DB_VERSION
) {
    companion object {
        val DB_Name = "innotrik.db"
        val DB_VERSION = 1

        private var instance: MyDbHelper? = null

        /**
         * Synchronized so two threads calling at once cannot each build a helper. Keeping only the
         * application context stops the long-lived singleton from holding an activity.
         */
        @Synchronized
        fun getInstance(context: Context): MyDbHelper {
            if (instance == null) {
                instance = MyDbHelper(context.applicationContext)
            }
            return instance!!
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
       // The true flag makes each create skip a table that already exists; _id is the integer
       // primary key in both tables.
       db?.createTable(ContactTable.tableName,true,
           ContactTable.id to INTEGER+ PRIMARY_KEY+ UNIQUE,
           ContactTable.userName to TEXT,
           ContactTable.phoneNumber to TEXT,
           ContactTable.pinyin to TEXT,
           ContactTable.firstSpell to TEXT,
           ContactTable.company to TEXT,
           ContactTable.email to TEXT)


        db?.createTable( HistoryTable.tableName,true,
            HistoryTable.id to INTEGER+ PRIMARY_KEY+ UNIQUE,
            HistoryTable.userName to TEXT,
            HistoryTable.phoneNumber to TEXT,
            HistoryTable.callDuration to TEXT,
            HistoryTable.callTime to TEXT,
            HistoryTable.callStatus to TEXT,
            HistoryTable.isContact to TEXT)



    }

    /**
     * Any change of DB_VERSION drops both tables and recreates them empty, so stored contacts and
     * history are lost rather than migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.dropTable(ContactTable.tableName,true)
        db?.dropTable(HistoryTable.tableName,true)
        onCreate(db)

    }
}
