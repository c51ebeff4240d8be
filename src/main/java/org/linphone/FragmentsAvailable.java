package org.linphone;

/** The fragments HomeActivity can show; the type's name is also its back-stack name. */
public enum FragmentsAvailable {
    EMPTY, SETTINGS, PREVIEW, QR_CODE, DIALER, CONTACTS_LIST, CHAT_LIST, HISTORY_LIST
}
