/*
 * Robolectric tests of the log service, driven from the settings about page. The OSS server object
 * starts once for the class, and each test wires a directly created MessengerService so
 * HomeActivity's bind connects, then opens SettingsActivity on its about fragment. Uploads are
 * found through the next object key the server stores, checked by prefix, tag and .zip suffix, and
 * then unzipped from the stored bytes to look for a marker line. Reset is checked by reading the
 * log file under the files directory before and after the click.
 */
package org.linphone.conference;

import android.content.ComponentName;
import android.os.Looper;

import com.priralio.code.ui.setting.SettingsActivity;
import com.priralio.code.ui.start.HomeActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.linphone.conference.remote.MessengerService;
import org.linphone.mediastream.Log;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.oss.OssStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: the log service zips the collected logs and uploads them by OSS; reset empties them. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private static OssStandIn oss;
    private AlroNorApplication app;
    private SettingsActivity settings;

    @BeforeClass
    public static void startOss() throws IOException {
        oss = OssStandIn.start();
        // Robolectric then plays the system's default handler (AndroidRuntime), set before the app starts
        System.setProperty("robolectric.installDefaultUncaughtExceptionHandler", "true");
    }

    @AfterClass
    public static void stopOss() throws IOException {
        oss.stop();
    }

    @Before
    public void start() {
        app = (AlroNorApplication) RuntimeEnvironment.getApplication();
        // Plays the system: the service HomeActivity binds is created and its binder handed over.
        MessengerService service = Robolectric.buildService(MessengerService.class).create().get();
        // Without this mapping, a bindService call for MessengerService would not connect under
        // Robolectric. With it, the caller's connection receives the binder from onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class), service.onBind(null));
        // HomeActivity is set up before the settings screen, so its service binding is in place
        // when the buttons are clicked.
        Robolectric.buildActivity(HomeActivity.class).setup();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Opens the page with the send_log and reset_log buttons that the tests click.
        settings.changeFragment(R.string.about_settings);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendLogUploadsZipOfLogFiles() throws Exception {
        Log.i("send-log marker");
        settings.findViewById(R.id.send_log).performClick();
        String zip = uploadedZip("-sendlogbyuser-");
        // The key must not contain "/null-", and it is passed as the message so a failure shows
        // the whole key.
        assertFalse(zip, zip.contains("/null-"));
        assertTrue(entry(zip, "alronor.log").contains("send-log marker"));
    }

    @Test
    public void resetLogEmptiesLogFiles() throws Exception {
        Log.i("reset-log marker");
        // The file is the files-dir path joined with MessengerBinding.fileSuffix, and the first
        // assertion proves the marker was logged into it.
        File log = new File(app.getFilesDir() + MessengerBinding.fileSuffix);
        assertTrue(read(log).contains("reset-log marker"));
        settings.findViewById(R.id.reset_log).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(read(log).contains("reset-log marker"));
    }

    @Test
    public void crashUploadsItsTrace() throws Exception {
        // The exception is thrown on a new thread and left uncaught, so the default
        // uncaught-exception handler deals with it. join returns only after that handler has run
        // on the dying thread.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash marker");
        });
        crash.start();
        crash.join();
        String zip = uploadedZip("-sendlogbyexception-");
        assertTrue(entry(zip, "alronor.log").contains("IllegalStateException: crash marker"));
        // and hands the crash on to the system's handler, which ends the process
        assertTrue(ShadowLog.getLogsForTag("AndroidRuntime").stream().anyMatch(l -> l.throwable != null
                && "crash marker".equals(l.throwable.getMessage())));
    }

    private static String uploadedZip(String tag) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // nextStored(30) returns the next key the server stores, or null if none arrives within
        // that limit.
        String key = oss.nextStored(30);
        assertNotNull("nothing uploaded", key);
        // The key is the tv-client-log/telephone/release/ prefix, a name containing the tag, and
        // .zip. The tag is -sendlogbyuser- for the button and -sendlogbyexception- for a crash.
        assertTrue(key, key.startsWith("tv-client-log/telephone/release/") && key.contains(tag) && key.endsWith(".zip"));
        return key;
    }

    private static String entry(String key, String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(oss.object(key)))) {
            // Entries are read in stored order. The first one whose name matches is copied in
            // 4096-byte chunks until read returns -1, then decoded as UTF-8.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    return out.toString("UTF-8");
                }
            }
        }
        // Reached only when no entry matched, and the message names the entry and the key.
        throw new AssertionError(name + " not in " + key);
    }

    private static String read(File f) throws IOException {
        // A missing file reads as empty text, so the reset check passes whether the file was
        // emptied or removed.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }
}
