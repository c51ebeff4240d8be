/*
 * Stores the dongle pairing AP type in a private SharedPreferences file behind a lazily created
 * singleton. getApType returns the stored value, or GeneralConst.DEFAULT_AP_CHANNEL when nothing
 * has been saved. setApType writes the value synchronously.
 */
package org.linphone.dongle.constants;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 수신동글 내부에서 사용되는 parameter값들을 관리한다.
 * - dongle Pairing parameter
 */
public class RecvParameter {

	private static final String PREF_FILE_NAME = "dongleParing";
	
	// dongle Pairing parameter
	private static final String PARAM_AP_TYPE = "ap_type";
	
	private static RecvParameter mDpParameter;
	private static Context mParamContext;
	
	private SharedPreferences mSPpreferences;
	private SharedPreferences.Editor mSPeditor;
	
	public static RecvParameter getInstance(Context context){
		
		synchronized(RecvParameter.class){
			// Only the first caller's context is used to build the instance. Later calls return
			// that same instance whatever context they pass.
			if(mDpParameter == null){
				mDpParameter = new RecvParameter(context);
			}
			return mDpParameter;
		}
	}
	
	private RecvParameter(Context context){
		
		mParamContext = context;
		mSPpreferences = mParamContext.getSharedPreferences(PREF_FILE_NAME, ( Context.MODE_PRIVATE));
	}
	
	// dongle Pairing parameter
	public int getApType(){
		return mSPpreferences.getInt(PARAM_AP_TYPE, GeneralConst.DEFAULT_AP_CHANNEL);
	}

	public void setApType(int data){
		mSPeditor = mSPpreferences.edit();
		mSPeditor.putInt(PARAM_AP_TYPE, data);
		// commit writes before returning, so a getApType call right after sees the new value.
		mSPeditor.commit();
	}

	
}
