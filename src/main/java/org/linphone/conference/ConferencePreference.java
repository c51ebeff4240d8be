/*
 * Stores the conference server address, port and phone number in a private SharedPreferences file,
 * and maps the build environment type to server host names. A single eagerly created instance is
 * shared. init must be given a Context before any value is read or written, or the null context
 * throws NullPointerException. Writes use commit, so each save blocks until the file is written.
 */
package org.linphone.conference;

import android.content.Context;
import android.content.SharedPreferences;

import com.priralio.code.base.AppConfig;

public class ConferencePreference {

    private static final String FILE_NAME = "conference.config";
    private Context context;

    private static ConferencePreference util = new ConferencePreference();

    private ConferencePreference() {

    }

    public static ConferencePreference ins() {
        return util;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void saveServerIp(String ip) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();

        edit.putString("serverIp", ip);
        edit.commit();
    }

    public void saveServerPort(int port) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();

        edit.putInt("serverPort", port);
        edit.commit();
    }

    /**
     * Falls back to ConstData.SERVER_IP until an IP has been saved; the port getter below falls
     * back to 443 in the same way.
     */
    public String getServerIp() {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        return preferences.getString("serverIp", ConstData.SERVER_IP);
    }

    public int getServerPort() {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return preferences.getInt("serverPort", 443);
    }

    public String getProxyDomain(){
        // Types 1, 2 and 3 pick the production, test and show hosts; any other type gets the
        // production host.
        switch (AppConfig.currentEnviromentType){
            case 1:
                return "conference.example";
            case 2:
                return "test.conference.example";
            case 3:
                return "show.conference.example";
        }
        return "conference.example";
    }

    public String getPriralioDomain(){
        // Type 1 uses the same host as any value outside 1–3, the one after the switch.
        switch (AppConfig.currentEnviromentType){
            case 2:
                return "apitest.conference.example:8036";
            case 3:
                return "show.conference.example:8036";
        }
        return "api.conference.example:8036";
    }


    public String getPhoneNumber() {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        // "10000" is returned until savePhoneNumber has been called.
        return preferences.getString("phoneNumber","10000");
    }

    public void savePhoneNumber(String phoneNumber) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();

        edit.putString("phoneNumber", phoneNumber);
        edit.commit();
    }

}
