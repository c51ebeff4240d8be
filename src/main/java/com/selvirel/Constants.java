package com.selvirel;

/**
 * Integer codes shared between SelvirelManager and the cast activities.
 */
@SuppressWarnings("unused")
public interface Constants
{

    class DrvType
    {
         public static final int DRV_TYPE_PELDAZO =  0;
         public static final int DRV_TYPE_BOZEE  =  1;
         public static final int DRV_TYPE_ESHARE =  2;
         /**
          * NONE sits at 100, apart from the driver ids 0–2.
          */
         public static final int DRV_TYPE_NONE =  100;
    }

    class Resolution
    {
        public static final int RESOLUTION_TYPE_1080 = 0;
        public static final int RESOLUTION_TYPE_720  = 1;
    }

    /**
     * Message.what codes. Handlers switch on them, so every value must stay distinct.
     */
    class MsgType
    {

        // To update video view's resolution or orientation
        public static final int MST_TYPE_VIEW_TF_NOTIFY = 1212;

        /*Close the view to show selvirel resolution message*/
        public static final int MST_TYPE_CAST_DISPLAY_CLOSE = 1213;

        /* Message Type for Conference Cast View.*/
        public static final int MST_TYPE_CONFERENCE_CAST_START = 1214;
        public static final int MST_TYPE_CONFERENCE_CAST_END   = 1215;
        public static final int MST_TYPE_CONFERENCE_CAST_PAUSE = 1216;
        public static final int MST_TYPE_CONFERENCE_CAST_RESTORE = 1217;

        /* Indicate the usb device configure status*/
        public static final int MST_TYPE_USB_DEVICE_CONFIG_SUCESS = 1220;
        /**
         * Success and failure are handled by the pairing screen, which then posts
         * MST_TYPE_PAIRE_ACTIVITY_RELEASE to itself.
         */
        public static final int MST_TYPE_USB_DEVICE_CONFIG_FAILED = 1221;

        // message for selvirel device's config activity
        public static final int MST_TYPE_PAIRE_ACTIVITY_RELEASE = 1222;

        // message for selvirel device re-request a key frame
        public static final int MST_TYPE_REQUEST_KEY_FRAME = 1230;
    }

}
