/*
 * Holds one call-history row as a map-backed object whose property names match the History column
 * names. Each property reads and writes the map under its own name.
 */
package org.linphone.db

data class History(private val map: HashMap<String, Any?>) {
    var _id: Int by map
    var userName: String by map
    var phoneNumber: String by map
    var callDuration: String by map
    var callTime: String by map
    var callStatus: String by map
    var isContact: String by map


    /**
     * Leaves _id out of the map, so reading _id on such an object throws until a value is stored.
     */
    constructor(
        userName: String, phoneNumber: String,
        callDuration: String, callTime: String, callStatus:String, isContact: String
    ) : this(HashMap()) {
        this.userName = userName
        this.phoneNumber = phoneNumber
        this.callDuration =callDuration
        this.callTime = callTime
        this.callStatus = callStatus
        this.isContact = isContact

    }


}
