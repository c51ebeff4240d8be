package org.linphone.dongle.constants;

public class GeneralConst {

	// USB VID Check
	public static final int PELDAZO_DONGLE_VID = 5538; // 0x15A2
	// USB PID Check
	public static final int PELDAZO_DONGLE_PID = 48514; // 0xBD82

	/**
	 * Not final; getApType falls back to its current value when nothing is stored.
	 */
	public static int DEFAULT_AP_CHANNEL = 1;
	
	// A state message type 
	public static final int DP_START_PAIRING = 100;
	public static final int DP_STATE_FINISH = 101;
	public static final int DP_RESULT_SUCCESS = 102;
	public static final int DP_RESULT_FAIL = 103;

}
