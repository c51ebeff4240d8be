/*
 * Checks that an HTTP error status reaches CommonCallback.onError as a ServerException carrying
 * that status. A JDK HttpServer on loopback, bound to port 0 so the system picks a free port,
 * answers every path with 409 and no body; postRequest is aimed at it, and a CompletableFuture
 * carries whichever callback runs back to the test thread.
 */
package com.priralio.code.base.net.http;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.linphone.conference.ServerException;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

public class HttpUtillsTest {

    @Test
    public void errorStatusReachesOnErrorAsServerExceptionWithItsCode() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(409, -1);
            exchange.close();
        });
        server.start();
        CompletableFuture<Throwable> error = new CompletableFuture<>();
        try {
            HttpUtills.postRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/detect",
                    new JSONObject(), new CommonCallback<String>() {
                        public void onSuccess(String result) { error.complete(null); }
                        public void onError(Throwable ex, boolean isOnCallback) { error.complete(ex); }
                    });
            // Waits at most 10 s; a callback that never runs fails the test with a
            // TimeoutException.
            Throwable ex = error.get(10, TimeUnit.SECONDS);
            assertEquals(409, ((ServerException) ex).getCode());
        } finally {
            // In finally so the server stops at once even when an assertion fails.
            server.stop(0);
        }
    }
}
