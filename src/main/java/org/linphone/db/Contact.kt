/*
 * A contact whose fields are all read from and written to one backing map, so a row's column map
 * can become a contact directly.
 */
package org.linphone.db

import java.io.Serializable

data class Contact(private val map: MutableMap<String, Any?>) : Serializable {

    /**
     * Fills the map through the property setters. A null company or email is stored as an empty
     * string, so reading those properties never finds a missing key.
     */
    constructor(
        userName: String,
        phoneNumber: String,
        pinyin: String,
        firstSpell: String,
        company: String?,
        email: String?
    ) : this(HashMap()) {
        this.userName = userName
        this.phoneNumber = phoneNumber
        this.pinyin = pinyin
        this.firstSpell = firstSpell
        this.company = company ?: ""
        this.email = email ?: ""
    }

    /**
     * The secondary constructor never sets this key, so reading it on such an instance throws
     * until a row map supplies it.
     */
    var _id: Int by map
    var userName: String by map
    var phoneNumber: String by map
    var pinyin: String by map
    var firstSpell: String by map
    var company: String by map
    var email: String by map
}
