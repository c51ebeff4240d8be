/*
 * Stand-in for anko-sqlite (org.jetbrains.anko.db), which no served registry has: only the members this app calls,
 * on android.database.sqlite, with values bound as parameters.
 */
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * anko's own use counts nested callers and closes the database when the last one returns; this one
 * never closes it.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory? = null, version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    /** Runs f on the open database; SQLiteOpenHelper keeps it open for the next call. */
    @Synchronized
    fun <T> use(f: SQLiteDatabase.() -> T): T = writableDatabase.f()
}

class SqlTypeModifier internal constructor(val sql: String)

class SqlType internal constructor(val sql: String) {
    operator fun plus(m: SqlTypeModifier): SqlType = SqlType("$sql ${m.sql}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlTypeModifier("PRIMARY KEY")
val UNIQUE = SqlTypeModifier("UNIQUE")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val cols = columns.joinToString(", ") { "`${it.first}` ${it.second.sql}" }
    execSQL("CREATE TABLE ${if (ifNotExists) "IF NOT EXISTS " else ""}`$tableName`($cols)")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}`$tableName`")
}

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

class SelectQueryBuilder internal constructor(private val db: SQLiteDatabase, private val tableName: String) {
    private var selection: String? = null
    private var args: Array<String>? = null

    /** "col = {name}": each {name} becomes a ? bound to that pair's value. */
    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val values = args.toMap()
        val bound = ArrayList<String>()
        selection = Regex("\\{(\\w+)}").replace(select) {
            // anko writes the values into the SQL text, quoting strings; here every value, numbers
            // included, is bound as its toString text.
            bound.add((values[it.groupValues[1]] ?: error("no value for ${it.value}")).toString()); "?"
        }
        this.args = bound.toTypedArray()
        return this
    }

    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        selection = select
        this.args = arrayOf(*args)
        return this
    }

    fun <T : Any> parseList(parser: MapRowParser<T>): List<T> = query { c ->
        val rows = ArrayList<T>()
        while (c.moveToNext()) rows.add(parser.parseRow(row(c)))
        rows
    }

    /** Null when no row matches; with several rows, the first. */
    fun <T : Any> parseOpt(parser: MapRowParser<T>): T? = query { c ->
        if (c.moveToFirst()) parser.parseRow(row(c)) else null
    }

    private fun <R> query(f: (Cursor) -> R): R = db.query(tableName, null, selection, args, null, null, null).use(f)

    private fun row(c: Cursor): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        for (i in 0 until c.columnCount) {
            map[c.getColumnName(i)] = when (c.getType(i)) {
                Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                Cursor.FIELD_TYPE_BLOB -> c.getBlob(i)
                Cursor.FIELD_TYPE_NULL -> null
                else -> c.getString(i)
            }
        }
        return map
    }
}

fun SQLiteDatabase.select(tableName: String): SelectQueryBuilder = SelectQueryBuilder(this, tableName)

class UpdateQueryBuilder internal constructor(
    private val db: SQLiteDatabase, private val tableName: String, private val values: Array<out Pair<String, Any?>>
) {
    private var selection: String? = null
    private var args: Array<String>? = null

    fun whereSimple(select: String, vararg args: String): UpdateQueryBuilder {
        selection = select
        this.args = arrayOf(*args)
        return this
    }

    fun exec(): Int = db.update(tableName, contentValues(values), selection, args)
}

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
    UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, contentValues(values))

private fun contentValues(values: Array<out Pair<String, Any?>>): ContentValues {
    val cv = ContentValues()
    for ((k, v) in values) when (v) {
        null -> cv.putNull(k)
        is String -> cv.put(k, v)
        is Int -> cv.put(k, v)
        is Long -> cv.put(k, v)
        is Double -> cv.put(k, v)
        is Float -> cv.put(k, v)
        is Boolean -> cv.put(k, v)
        is ByteArray -> cv.put(k, v)
        else -> cv.put(k, v.toString())
    }
    return cv
}
