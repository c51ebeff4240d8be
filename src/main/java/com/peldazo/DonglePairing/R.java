package com.peldazo.DonglePairing;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131689532;

        private string() {
        }
    }
}
