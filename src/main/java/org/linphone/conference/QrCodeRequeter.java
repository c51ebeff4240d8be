/*
 * Fetches QR-code images over HTTPS with a DeviceToken header and decodes them into bitmaps.
 * findBitmap serves the device QR code from a cached file unless told to redownload. Otherwise it
 * downloads the code through findQrCodeFromServer and get, writes the bytes to the cache and
 * decodes them. findSetNameQrCode and findControlQrCode each make one request to their own
 * endpoint and never cache. Every request builds a new OkHttpClient with the socket factory from
 * createSSLSocketFactory and the delegating hostname verifier. All public fetches block on network
 * I/O.
 */
package org.linphone.conference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.linphone.mediastream.Log;

public class QrCodeRequeter {

    private final Context context;

    private String filePath;

    /**
     * Set only by get on a non-success response and never reset. After a later success or a local
     * failure it still holds the earlier status, and it stays 0 if no get call has failed.
     */
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public QrCodeRequeter(Context context) {
        this.context = context;
        // Cache location that findBitmap reads and saveBitmap overwrites.
        filePath = context.getFilesDir().getPath() + "qrcode.png";
    }

    /**
     * Returns null when there is no usable cached file and the token is null or empty, or when the
     * download fails.
     */
    public Bitmap findBitmap(String token, boolean redownload) {

        // An existing file that fails to decode falls through to a new download instead of
        // returning null.
        if (!redownload && isExist(filePath)) {
            Bitmap cached = genBitmapFromFile(filePath);
            if (cached != null) {
                return cached;
            }
        }

        if (token == null || token.isEmpty()) {
            Log.i("hute", "token is empty, please check!");
            return null;
        }

        byte[] bytes = findQrCodeFromServer(token);
        if (bytes == null) {
            Log.i("hute", "bytes is empty, please check!");
            return null;
        }

        // A failed save is only logged; the downloaded bytes are still decoded and returned.
        saveBitmap(bytes);

        // decodeByteArray returns null when the bytes are not a supported image format.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public Bitmap findSetNameQrCode() {

        try {
            // Uses the conference manager's current token rather than a parameter.
            String token = ConferenceManager.ins().getToken();
            String url = ConstData.Protocol.https.value() + ConferencePreference.ins().getProxyDomain() + "/devices/setname/qrcode";

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("DeviceToken", token)
                    .build();
            OkHttpClient client = (new OkHttpClient.Builder()).sslSocketFactory(createSSLSocketFactory()).hostnameVerifier(new TrustAllHostnameVerifier()).build();

            Response response = client.newCall(request).execute();
            // A non-success status or a missing body returns null without setting errorCode.
            if (response.isSuccessful() && response.body() != null) {
                Log.i("hute ", "get Name qrcode success.");
                byte[] bytes = response.body().bytes();
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else {
                Log.e("hute ", "获取设置用户名二维码错误 " + response.toString());
                return null;
            }
        } catch (IOException e) {
            // Only IOException is caught; a network failure returns null.
            Log.e("hute ", AlroNorApplication.errInfo(e));
            return null;
        }
    }

    /**
     * Same flow as findSetNameQrCode, but with the caller's token and the assist endpoint.
     */
    public Bitmap findControlQrCode(String token) {

        try {
            String url = ConstData.Protocol.https.value() + ConferencePreference.ins().getProxyDomain() + "/devices/assist/qrcode";

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("DeviceToken", token)
                    .build();

            OkHttpClient client = (new OkHttpClient.Builder()).sslSocketFactory(createSSLSocketFactory()).hostnameVerifier(new TrustAllHostnameVerifier()).build();

            Response response = client.newCall(request).execute();
            if (response.isSuccessful() && response.body() != null) {
                byte[] bytes = response.body().bytes();
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else {
                Log.e("hute ", "获取控制会议二维码错误");
                return null;
            }

        } catch (IOException e) {
            Log.e("hute ", "获取控制会议二维码错误 exception ", AlroNorApplication.errInfo(e));
            return null;
        }
    }

    private Bitmap genBitmapFromFile(String fullPath) {
        return BitmapFactory.decodeFile(fullPath);
    }

    private boolean isExist(String fullPath) {
        File file = new File(fullPath);
        return file.exists();
    }

    private boolean saveBitmap(byte[] bytes) {
        BufferedOutputStream os = null;
        try {
            // FileOutputStream truncates, so any earlier cached image is replaced.
            os = new BufferedOutputStream(new FileOutputStream(filePath));
            os.write(bytes);
            os.flush();

            return true;

        } catch (FileNotFoundException e) {
            Log.e("hute", "qrcodesave failed." + e.toString());
            return false;
        } catch (IOException e) {
            Log.e("hute", "qrcodesave failed." + e.toString());
            return false;
        }finally {
            // Close runs on both success and failure; a close error is logged but does not change
            // the returned value.
            if(os != null){
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e("hute", "qrcodesave failed." + e.toString());
                }
            }
        }
    }

    private byte[] findQrCodeFromServer(String token) {

        try {
            // The next step replaces the {deviceid} placeholder with the license UUID.
            String url = ConstData.Protocol.https.value() +ConferencePreference.ins().getProxyDomain() + "/devices/{deviceid}/qrcode";

            url = url.replace("{deviceid}", LicenseReader.ins().getUuid());
            Log.i("hute", url + " deviceid = "+LicenseReader.ins().getUuid());
            return get(url, token);
        } catch (IOException e) {
            Log.e("hute", e.toString());
            return null;
        }
    }

    private byte[] get(String url, String deviceToken) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("DeviceToken", deviceToken)
                .build();

        OkHttpClient client = (new OkHttpClient.Builder()).sslSocketFactory(createSSLSocketFactory()).hostnameVerifier(new TrustAllHostnameVerifier()).build();
        Response response = client.newCall(request).execute();
        // The whole body is read into memory at once.
        if (response.isSuccessful() && response.body() != null) {
            return response.body().bytes();
        } else {
            errorCode = response.code();
            throw new IOException("请求有错：" + response);
        }
    }

    public static class TrustAllHostnameVerifier implements HostnameVerifier {
        /**
         * Delegates to the platform default verifier, so host names are checked against the
         * certificate as HttpsURLConnection does by default.
         */
        public boolean verify(String hostname, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
        }
    }

    /**
     * Builds a TLS context from a key manager factory initialised with no key store and from the
     * default trust managers. If any of the four caught exceptions occurs, its stack trace is
     * printed and null is returned.
     */
    public static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;

        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(null, null);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The cast picks the KeyStore overload, and passing null makes the factory use the
            // platform's default trusted certificates.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), trustManagers, new SecureRandom());
            ssfFactory = ctx.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return ssfFactory;
    }

}
