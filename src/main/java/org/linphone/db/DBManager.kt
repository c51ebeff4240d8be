/*
 * A process-wide singleton that loads contacts and history through InnotrikDB on first request and
 * keeps the lists in memory. Later calls return the kept list. Delete and clear go straight to the
 * database helper from getDatabase.
 */
package org.linphone.db

import android.content.Context

class DBManager private constructor() {
    object Helper {
        val INSTANCE = DBManager()
    }

    companion object {
        /**
         * The lazy wrapper and Helper.INSTANCE both yield the same single object, which is created
         * when Helper is first touched.
         */
        val instance by lazy {
            Helper.INSTANCE
        }

        /**
         * Renamed because the instance property's getter already compiles to getInstance.
         */
        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    /**
     * 获取联系人数据
     * */
    var queryContacts: List<Contact>? = null

    /**
     * Only null triggers a load, so an empty result is cached too. Assigning null to queryContacts
     * forces the next call to reload.
     */
    fun queryContact(context: Context) = if (queryContacts == null) {
        InnotrikDB.queryContact(context.getDatabase()).also {
            queryContacts = it
        }
    } else {
        queryContacts!!
    }

    /**
     * 获取历史数据
     * */
    var queryHistory: List<History>? = null

    /**
     * Renamed to avoid clashing with the generated setter of queryHistory; passing null makes the
     * next queryHistory call reload from the database.
     */
    @JvmName("resetQueryHistory")
    fun setQueryHistory(list: List<History>?) {
        queryHistory = list
    }

    fun queryHistory(context: Context) = if (queryHistory == null) {
        InnotrikDB.queryHistory(context.getDatabase()).also {
            queryHistory = it
        }
    } else {
        queryHistory!!
    }

    fun deleteData(context: Context, tableName: String, params: String, value: String) {
        InnotrikDB.deleteData(context.getDatabase(), tableName, params, value)
    }

    /**
     * 清空数据表
     * */
    fun clear(context: Context, tableName: String) {
        InnotrikDB.clear(context.getDatabase(), tableName)
    }
}
