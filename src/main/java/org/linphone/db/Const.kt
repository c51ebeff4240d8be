/*
 * Shared string keys: the user-name and phone-number values double as contact column names, the
 * two contact actions and two PSTN intent actions name broadcasts, and the last two are flag keys.
 */
package org.linphone.db

object Const {
    const val USERNAME = "userName"
    const val PHONE_NUMBER = "phoneNumber"
    const val CONTACT = "contact"
    const val CREATE_CONTACT_ACTION = "create.contact.action"
    const val UPDATE_CONTACT_ACTION = "update.contact.action"
    const val PSTN_PHONE_ACTIONS = "android.intent.action.PSTNPhoneKeys"
    const val PSTN_HANGUP_ACTION = "android.intent.action.PSTNCallHangUp"
    const val Is_Contact = "isContact"
    const val CALL_STATUS = "callStatus"
}
