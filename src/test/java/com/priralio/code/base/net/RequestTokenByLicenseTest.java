/*
 * Checks that a refused licence is dropped: with the ConferenceServerStandIn server running, a
 * licence file is written under the external storage directory, LicenseReader is initialised and
 * shown to see it, and LinphoneService is created. After requestToken() the reader must no longer
 * report a licence, and the application must have sent a LICENSE_INVALID_ACTION broadcast.
 */
package com.priralio.code.base.net;

import android.os.Environment;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.LicenseReader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;

import standin.server.ConferenceServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The licence server refuses every licence: the app marks it invalid and drops it. */
@RunWith(RobolectricTestRunner.class)
public class RequestTokenByLicenseTest {
    @AfterClass
    public static void tearDown() {
        // Stops the server once after all tests of the class.
        ConferenceServerStandIn.stop();
    }

    @Test
    public void refusedLicenceIsDropped() throws Exception {
        ConferenceServerStandIn.start();
        File dir = new File(Environment.getExternalStorageDirectory(), "alronor");
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "license.3f2a9c"))) {
            w.write("any licence text");
        }
        // init() must run after the file is written, or isExist() would not see it.
        LicenseReader.ins().init();
        assertTrue(LicenseReader.ins().isExist());
        ServiceController<LinphoneService> service = Robolectric.buildService(LinphoneService.class).create();

        // The assertions follow directly, so the test relies on the refusal being handled before
        // requestToken() returns.
        new RequestTokenByLicense(RuntimeEnvironment.getApplication()).requestToken();

        assertFalse(LicenseReader.ins().isExist());
        boolean invalid = false;
        // Scans every broadcast the shadow application recorded; one matching action is enough.
        for (android.content.Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            invalid |= ConferenceManager.LICENSE_INVALID_ACTION.equals(i.getAction());
        }
        assertTrue(invalid);
        // The service is destroyed so it does not outlive this test.
        service.destroy();
    }
}
