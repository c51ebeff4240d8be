/*
 * Reads and writes rows of a contact table and a call-history table through a stateless object
 * that takes the helper on each call. Each method runs its statement inside database.use and
 * builds it with Anko's select, update or insert builders. Table and column names come from
 * ContactTable and HistoryTable. Rows come back as Contact or History objects built from a copied
 * column map. History rows relate to contacts only through the phoneNumber column.
 */
package org.linphone.db

import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

object InnotrikDB {

    /**
     * Each row becomes a column-name-to-value map, copied into a HashMap before building a
     * Contact; an empty table gives an empty list.
     */
    fun queryContact(database: MyDbHelper): List<Contact> {

        return database.use {

            select(ContactTable.tableName)
                .parseList(
                    { Contact(HashMap(it)) })
        }
    }


    /**
     * Anko's parseOpt gives null when no row matches and throws when more than one does, so
     * duplicate numbers surface here as an exception.
     */
    fun queryContactByPhone(database: MyDbHelper, phoneNumber: String): Contact? {

        return database.use {

            select(ContactTable.tableName)
                .whereArgs("phoneNumber = {phone}", "phone" to phoneNumber)
                .parseOpt({ Contact(HashMap(it)) })
        }
    }


    fun queryHistory(database: MyDbHelper): List<History> {

        return database.use {

            select(HistoryTable.tableName)
                .parseList(
                    { History(HashMap(it)) })
        }
    }


    /**
     * Same single-row rules as queryContactByPhone: two history rows for one number throw rather
     * than pick one.
     */
    fun queryHistory(database: MyDbHelper, phoneNumber: String): History? {

        return database.use {

            select(HistoryTable.tableName)
                .whereArgs("phoneNumber = {phone}", "phone" to phoneNumber)
                .parseOpt({ History(HashMap(it)) })
        }
    }

    /**
     * Renames every history row for this number, not just the latest call; an unknown number
     * changes nothing.
     */
    fun updateHistory(database: MyDbHelper, userName: String, phoneNumber: String) {

        database.use {

            update(HistoryTable.tableName, HistoryTable.userName to userName)
                .whereSimple("phoneNumber = ?", phoneNumber)
                .exec()
        }
    }

    /**
     * With no where clause, this sets isContact to "0" on all history rows.
     */
    fun updateAllHistory(database: MyDbHelper) {

        database.use {

            update(HistoryTable.tableName, HistoryTable.isContact to "0")
                .exec()

        }

    }

    fun updateHistoryAndContact(database: MyDbHelper, phoneNumber: String, isContact: String) {

        database.use {

            // the number itself is stored as the displayed name
            update(
                HistoryTable.tableName,
                HistoryTable.userName to phoneNumber,
                HistoryTable.isContact to isContact
            )
                .whereSimple("phoneNumber = ?", phoneNumber)
                .exec()
        }
    }

    /**
     * For example, userName "Ann" and phoneNumber "100" sets userName to "Ann" and the given flag
     * on each row whose number is "100".
     */
    fun updateHistoryAndContact(
        database: MyDbHelper,
        userName: String,
        phoneNumber: String,
        isContact: String
    ) {

        database.use {

            update(
                HistoryTable.tableName,
                HistoryTable.userName to userName,
                HistoryTable.isContact to isContact
            )
                .whereSimple("phoneNumber = ?", phoneNumber)
                .exec()
        }
    }


    /**
     * Overwrites all six columns of the row whose _id equals id, so callers must pass current
     * values for fields they keep.
     */
    fun updateContactById(
        database: MyDbHelper,
        userName: String,
        phoneNumber: String,
        pinyin: String,
        firstSpell: String,
        company: String,
        email: String,
        id: String
    ) {

        database.use {

            update(
                ContactTable.tableName,
                ContactTable.userName to userName,
                ContactTable.phoneNumber to phoneNumber,
                ContactTable.pinyin to pinyin,
                ContactTable.firstSpell to firstSpell,
                ContactTable.company to company,
                ContactTable.email to email
            )
                .whereSimple("_id = ?", id)
                .exec()
        }

    }


    fun insertContact(
        database: MyDbHelper,
        userName: String,
        phoneNumber: String,
        pinyin: String,
        firstSpell: String,
        company: String,
        email: String
    ) {

        // The row id returned by insert is not used.
        database.use {

            insert(
                ContactTable.tableName,
                ContactTable.userName to userName,
                ContactTable.phoneNumber to phoneNumber,
                ContactTable.pinyin to pinyin,
                ContactTable.firstSpell to firstSpell,
                ContactTable.company to company,
                ContactTable.email to email
            )
        }

    }

    fun insertHistory(
        database: MyDbHelper,
        userName: String,
        phone: String,
        duration: String,
        curTime: String,
        callStatus: String,
        isContact: String
    ) {

        database.use {

            insert(
                HistoryTable.tableName,
                HistoryTable.userName to userName,
                HistoryTable.phoneNumber to phone,
                HistoryTable.callDuration to duration,
                HistoryTable.callTime to curTime,
                HistoryTable.callStatus to callStatus,
                HistoryTable.isContact to isContact
            )
        }

    }


    fun deleteData(database: MyDbHelper, tableName: String, params: String, value: String): Boolean {

        database.use {

            deleteOneData(tableName, params, value)
        }

        // The result does not depend on what deleteOneData returns.
        return true
    }

    fun clear(database: MyDbHelper, tableName: String) {

        database.use {
            // Inside use, this is the database receiver, so this calls a clear on the database
            // rather than recursing into the two-argument method.
            this.clear(tableName)
        }
    }

}
