/*
 * Holds the host ip, ssid, password and channel sent by the pairing thread, plus the channel list
 * offered for selection.
 */
package com.peldazo.DonglePairing;

public class DonglePairingParm {
    public String Hostip;
    public String ssid;
    public String password;
    public int channel;


    public DonglePairingParm(String host, String ssid, String password, int channel) {
        this.Hostip = host;
        this.ssid = ssid;
        this.password = password;
        this.channel = channel;
    }

    @Override
    public String toString() {
        return Hostip + ", " + ssid + ", " + password + ", " + channel;
    }
	
    public static int eshow_channel_list[] = {1,2,3,4,5,6,7,8,9,10,11,36,40,44,48,149,153,157,161,165};
    /**
     * Returns the channel's position in eshow_channel_list, or -1 if it is absent; for example, 36
     * gives 11. Every listed channel converts to a frequency.
     */
    public static int getIndexByChannel(int channel){
    	int i = 0;
    	int l = DonglePairingParm.eshow_channel_list.length;
    	for (i = 0; i < l; i++){
    		if (DonglePairingParm.eshow_channel_list[i] == channel)
    			return i;		
    	}
    	
		return -1;
    }

}
