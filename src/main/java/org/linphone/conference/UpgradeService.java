/*
 * Starts an upgrade by launching an activity in a separate installer package, passing the new
 * version and install URL from the given UpgradeInfo. upgrade delegates to doUpgrade. doUpgrade
 * launches the activity only when that package is installed and the service is ready; otherwise it
 * just logs.
 */
package org.linphone.conference;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneService;
import org.linphone.conference.data.UpgradeInfo;
import org.linphone.mediastream.Log;

public class UpgradeService {

    private final Context context;

    private final UpgradeInfo upgradeInfo;

    private static final String install = "alronor-install";

    private int retry = 0;

    private int progress = 0;

    private static final int CHECK_TIMES = 3;

    public UpgradeService(Context context, UpgradeInfo upgradeInfo){
        this.upgradeInfo = upgradeInfo;
        this.context = context;
    }

    public void upgrade(){
        doUpgrade();
    }

    // Hands the install URL over to the separate installer app
    private void doUpgrade(){

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.alronor", "com.alronor.FullscreenActivity"));
        intent.putExtra("package-name", "com.alronor.enginth");
        intent.putExtra("package-class", LinphoneLauncherActivity.class.getName());
        intent.putExtra("version", upgradeInfo.getVersion());
        // NEW_TASK is needed because the activity is started from the service rather than from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("url",upgradeInfo.getInstallUrl());

        // The installed check uses the application instance as its context, not the context given
        // to the constructor.
        if(isAppInstalled(AlroNorApplication.getIns(), "com.alronor") && LinphoneService.isReady()){
            Log.i("hute ", "upgrade broadcast send, file = " + upgradeInfo.getInstallUrl());
            LinphoneService.instance().startActivity(intent);
        }else{
            Log.i("hute ", "upgrade broadcast failed, file = " + upgradeInfo.getInstallUrl());
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which maps to false. The
     * uri parameter is a package name.
     */
    public boolean isAppInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(uri, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

}
