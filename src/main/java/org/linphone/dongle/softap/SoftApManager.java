/*
 * Lazily created singleton that forwards pairing and hotspot queries to a DefaultSoftAp.
 */
package org.linphone.dongle.softap;

import android.content.Context;

import com.peldazo.DonglePairing.DonglePairingParm;

public class SoftApManager {

	public static final String TAG = "BjApManager";
	private static Context mContext;

	private static SoftApManager mSoftApManager;

	IApHost mApInstance;

	private SoftApManager(Context context){
		mApInstance = new DefaultSoftAp(mContext);
	}
	public static SoftApManager getInstance(Context context){
		// The first non-null context is kept for the process and later contexts are ignored; the
		// single instance is built from this stored context.
		if(mContext == null){
			mContext = context;
		}
		if(mSoftApManager == null){
			mSoftApManager = new SoftApManager(mContext);
		}
		return mSoftApManager;
	}

	public DonglePairingParm getDonglePairingParm(){
		return mApInstance.getApConfig();
	}

	public boolean isApEnabled() {
		return mApInstance.isApEnabled();
	}
}
