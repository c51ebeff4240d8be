/*
 * Names the History table and its columns; MyDbHelper builds the schema from these, and they match
 * History's property names.
 */
package org.linphone.db

object HistoryTable {
    val tableName: String = "History"
    val id: String = "_id"
    val userName: String = "userName"
    val phoneNumber: String = "phoneNumber"
    val callDuration: String = "callDuration"
    val callTime: String = "callTime"
    val callStatus: String = "callStatus"
    val isContact: String = "isContact"
}
