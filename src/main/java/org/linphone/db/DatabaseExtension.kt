/*
 * Helpers over Anko's query builder and SQLiteDatabase. Lambdas are adapted to MapRowParser so
 * callers map each row's column map themselves. The other helpers add an _id filter and raw delete
 * statements.
 */
package org.linphone.db

import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SelectQueryBuilder

/**
 * Each row arrives as a column-name-to-value map and is passed to the lambda, and the results are
 * collected in row order.
 */
fun <T : Any> SelectQueryBuilder.parseList(parser: (Map<String, Any?>) -> T): List<T> =
    parseList(object : MapRowParser<T> {
        override fun parseRow(columns: Map<String, Any?>): T = parser(columns)
    })

/**
 * Returns null when the query yields no row.
 */
fun <T : Any> SelectQueryBuilder.parseOpt(parser: (Map<String, Any?>) -> T): T? =
    parseOpt(object : MapRowParser<T> {
        override fun parseRow(columns: Map<String, Any?>): T = parser(columns)
    })

fun SQLiteDatabase.clear(tableName: String) {
    // The table name is pasted into the SQL text, so it must be a literal table name and not user
    // input.
    execSQL("delete from $tableName")
}

/**
 * The id is bound as a string argument, for example 7 becomes "7".
 */
fun SelectQueryBuilder.byId(id: Long): SelectQueryBuilder =
    whereSimple("${BaseColumns._ID} = ?", id.toString())

fun SQLiteDatabase.deleteOneData(tableName: String, param: String, data: String) {
    // The value is bound as a parameter, while the table and column names are pasted into the SQL
    // text.
    execSQL("delete from $tableName where $param = ?", arrayOf<Any?>(data))
}
