package org.linphone.conference;

import java.io.IOException;

/**
 * A non-2xx answer of the conference server, carrying its HTTP status code.
 */
public class ServerException extends IOException {

    private final int code;

    public ServerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
