/*
 * Exercises the app's update flow against a server that publishes versions. homeShowsDialog opens
 * a fresh HomeActivity and polls for the update dialog, recognised by its positive button text.
 * The optional case is refused with nothing downloaded. The forced case downloads the served APK
 * to external storage, checks its signature against the installed package, and starts the
 * installer with a content URI. A pushed Upgrade message instead starts a separate installer app
 * with the version and URL as extras.
 */
package com.priralio.code.ui.start;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.remote.MessengerService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import standin.server.ConferenceServerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: the version check offers a published build; a forced one is downloaded and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateAppTaskTest {
    /** The build's own APK (aapt's package of the manifest and res), as the stand-in serves it. */
    private static final File APK = new File("target/app-res.apk");

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; each test publishes the version it needs.
        ConferenceServerStandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        ConferenceServerStandIn.stop();
    }

    /**
     * Returns the first shown AlertDialog whose positive button has the update text, polling in
     * real time for up to millis ms; returns null if none appears. Each call builds a new
     * HomeActivity, so its version check runs again.
     */
    private static AlertDialog homeShowsDialog(long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication(); // the system binds the log service HomeActivity asks for
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class),
                Robolectric.buildService(MessengerService.class).create().get().onBind(null));
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Each pass idles the main looper and sleeps 50 ms, so the background version check can
        // finish and post its dialog.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) { // the update's, not the licence's
                if (shown instanceof AlertDialog && ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE) != null
                        && "立即更新".contentEquals(((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
                    return (AlertDialog) shown;
                }
            }
        }
        return null;
    }

    /**
     * True while any shown ProgressDialog is still showing.
     */
    private static boolean downloading() {
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof android.app.ProgressDialog && shown.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls for the next started activity, discarding permission-request intents; returns null
     * when millis pass without one.
     */
    private static Intent nextStarted(Application app, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void noDialogWhenNoNewerBuild() throws Exception {
        // Version 1.0.0 with code 1 is expected not to be newer than the running build, so no
        // dialog may appear within 8 s.
        ConferenceServerStandIn.publishVersion("1.0.0", 1, Files.readAllBytes(APK.toPath()), true);
        assertNull(homeShowsDialog(8000));
    }

    @Test
    public void optionalUpdateRefusedForLaterDownloadsNothing() throws Exception {
        // The last argument false publishes an optional update, whose dialog is cancelable and
        // whose negative button only dismisses it.
        ConferenceServerStandIn.publishVersion("1.0.1", 2, Files.readAllBytes(APK.toPath()), false);
        AlertDialog dialog = homeShowsDialog(20000);
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(downloading()); // no download progress
    }

    @Test
    public void forcedUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] apk = Files.readAllBytes(APK.toPath());
        ConferenceServerStandIn.publishVersion("1.0.1", 2, apk, true);
        // Installed apps carry their signing certificate, and the served build is signed with the same key.
        PackageManager pm = app.getPackageManager();
        // The same arbitrary signature on the installed package and on the archive info of the
        // download makes the two compare equal.
        Signature key = new Signature(new byte[]{1, 2, 3});
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{key};
        PackageInfo served = pm.getPackageArchiveInfo(APK.getAbsolutePath(), 0);
        served.signatures = new Signature[]{key};
        // The path where the app saves the download; registering archive info for it lets
        // PackageManager answer for the file once written.
        File download = new File(Environment.getExternalStorageDirectory(), "yinluo_conference.apk");
        shadowOf(pm).setPackageArchiveInfo(download.getAbsolutePath(), served);

        AlertDialog dialog = homeShowsDialog(20000);
        // A forced update cannot be dismissed.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = nextStarted(app, 20000);

        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content URI for the external file, together with the read-grant flag, lets the
        // installer read it.
        assertEquals("content://com.alronor.enginth.provider/external/yinluo_conference.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The downloaded bytes must equal the served build.
        assertArrayEquals(apk, Files.readAllBytes(download.toPath()));
        assertFalse(downloading());
    }

    @Test
    public void pushedVersionStartsTheInstallerApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers an installed installer package, whose activity Upgrade starts.
        PackageInfo installer = new PackageInfo();
        installer.packageName = "com.alronor";
        shadowOf(app.getPackageManager()).installPackage(installer);
        // Created before Upgrade runs and destroyed in finally, so a failed assertion still
        // releases it.
        ServiceController<LinphoneService> service = Robolectric.buildService(LinphoneService.class).create();
        try {
            // The message carries version and installUrl; the started intent adds the app's
            // package name and launcher class.
            ConferenceManager.ins().Upgrade("{\"version\":\"1.0.1\",\"installUrl\":\"https://api.conference.example:8036/cs/v1/app/general/client/apk/2.apk\"}");
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals("com.alronor/com.alronor.FullscreenActivity", intent.getComponent().flattenToString());
            assertEquals("com.alronor.enginth", intent.getStringExtra("package-name"));
            assertEquals("org.linphone.LinphoneLauncherActivity", intent.getStringExtra("package-class"));
            assertEquals("1.0.1", intent.getStringExtra("version"));
            assertEquals("https://api.conference.example:8036/cs/v1/app/general/client/apk/2.apk", intent.getStringExtra("url"));
        } finally {
            service.destroy();
        }
    }
}
