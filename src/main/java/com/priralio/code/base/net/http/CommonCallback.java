package com.priralio.code.base.net.http;

public interface CommonCallback<T> {

    void onSuccess(T result);

    /**
     * @param isOnCallback true when the error was thrown by onSuccess itself
     */
    void onError(Throwable ex, boolean isOnCallback);
}
