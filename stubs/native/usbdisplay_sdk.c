/* Stand-in of the UsbDisplay-sdk library: the app only loads it; UsbDisplay-lib holds the natives. */
