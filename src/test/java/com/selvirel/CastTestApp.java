package com.selvirel;

import org.linphone.conference.AlroNorApplication;

/** The app under test. Robolectric ends each test with onTerminate, which Android never calls on a device. */
public class CastTestApp extends AlroNorApplication {
    @Override
    public void onTerminate() {
    }
}
