/*
 * Stand-in of the Aliyun OSS service the log upload sends to (OssFileSender, through the OSS SDK): keeps each object
 * PUT to it under "bucket/key" and answers with its ETag and a request id; anything else gets an OSS <Error>.
 * The SDK reaches it as its http proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N (surefire argLine), which
 * also turns off the SDK's own DNS lookup.
 */
package standin.oss;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class OssStandIn extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final BlockingQueue<String> stored = new LinkedBlockingQueue<>();

    public static OssStandIn start() throws IOException {
        OssStandIn oss = new OssStandIn();
        oss.server.setDispatcher(oss);
        oss.server.start(InetAddress.getByName("127.0.0.1"), Integer.getInteger("http.proxyPort"));
        return oss;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Waits for the next object stored and returns its "bucket/key", or null after the timeout. */
    public String nextStored(long seconds) throws InterruptedException {
        return stored.poll(seconds, TimeUnit.SECONDS);
    }

    public byte[] object(String bucketKey) {
        return objects.get(bucketKey);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        // Through a proxy the request line holds the absolute URL: http://<bucket>.<endpoint host>/<key>
        HttpUrl url = HttpUrl.parse(request.getRequestLine().split(" ")[1]);
        String authorization = request.getHeader("Authorization");
        if (url == null || url.host().indexOf('.') < 0) {
            return error(400, "InvalidURI", "Couldn't parse the specified URI.", requestId);
        }
        if (authorization == null || !authorization.startsWith("OSS ")) {
            return error(403, "AccessDenied", "AccessDenied", requestId);
        }
        if (!"PUT".equals(request.getMethod())) {
            return error(405, "MethodNotAllowed", "The specified method is not allowed.", requestId);
        }
        String bucketKey = url.host().substring(0, url.host().indexOf('.')) + "/" + String.join("/", url.pathSegments());
        byte[] body = request.getBody().readByteArray();
        objects.put(bucketKey, body);
        stored.add(bucketKey);
        return new MockResponse().setHeader("x-oss-request-id", requestId).setHeader("ETag", "\"" + md5(body) + "\"");
    }

    private static MockResponse error(int status, String code, String message, String requestId) {
        return new MockResponse().setResponseCode(status).setHeader("x-oss-request-id", requestId)
                .setHeader("Content-Type", "application/xml")
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                        + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>");
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
