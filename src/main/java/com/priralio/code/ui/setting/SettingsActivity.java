/*
 * Hosts every settings page in one container and swaps fragments keyed by string resource id.
 * initFragment maps each title id to a single reused fragment instance. changeFragment(int)
 * updates the title bar and currentTitle, then replaces the container's content. currentTitle
 * drives back handling: account settings goes to video settings, the main settings page finishes
 * the activity, and any other page returns to the main page. Fragments such as AboutFragment and
 * MoreSettingFragment call back into changeFragment and openDevelopMode.
 */
package com.priralio.code.ui.setting;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.priralio.code.util.ReleaseConfigLoader;

import java.util.HashMap;
import java.util.Map;

import org.linphone.AccountPreferencesFragment;
import org.linphone.R;
import org.linphone.conference.DevelopModeController;
import org.linphone.mediastream.Log;
import org.linphone.settings.SettingTopHolder;
import org.linphone.settings.VideoSettingFragment;
import org.linphone.ui.ScreenUtil;

public class SettingsActivity extends Activity implements View.OnClickListener {
    private static final int SETTINGS = 1;
    private SettingTopHolder holder;
    private int currentTitle;

    public static void start(Activity activity){
        activity.startActivity(new Intent(activity, SettingsActivity.class));
        // Loads the release configuration that AboutFragment reads for its release-time label.
        ReleaseConfigLoader.loadConfig(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtil.changeToFullScreen(this);
        setContentView(R.layout.setting_main);
        holder = new SettingTopHolder(this);
        holder.setBackListener(this);
        initFragment();
        changeMainFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenUtil.setHideStatusbarOn(this);
        ScreenUtil.hideSelfStatusBar(this);
    }

    /**
     * The same instances are reused on every visit, so a page's fields persist between visits.
     */
    private Map<Integer,Fragment> fragmentMap = new HashMap<>();
    private void initFragment() {
        fragmentMap.put(R.string.video_settings,new VideoSettingFragment());
        fragmentMap.put(R.string.about_settings, new AboutFragment());
        fragmentMap.put(R.string.settings, new SettingsFragment());
        fragmentMap.put(R.string.develop_mode, new DevelopFragment());
        fragmentMap.put(R.string.preference_settings, new PreferenceSettingFragment());
        fragmentMap.put(R.string.more_settings, new MoreSettingFragment());
    }

    public void changeFragment(int typeKey){
        // The title bar is updated before the lookup, so an unmapped key still renames it while
        // currentTitle falls back to 0, and back then returns to the main page.
        currentTitle = typeKey;
        setTopHolder(typeKey);
        Fragment fragment = fragmentMap.get(typeKey);
        if (fragment == null){
            currentTitle = 0;
            Log.e("dev ", "fragment not find for SettingsActivity.");
            return;
        }
        changeFragment(typeKey, fragment);
    }

    @Override
    public void onClick(View v) {
        backAction();
    }

    private void setTopHolder(int typeKey){
        holder.setName(typeKey);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS) {
            ScreenUtil.hideSelfStatusBar(this);
        }
    }

    private void changeFragment(int typeKey,Fragment fragment) {
        Log.i("dev ", getResources().getString(typeKey) + "/fragment " + fragment);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The tag is the resource id as text. The replace is not added to the back stack, so the
        // back key is handled only by backAction.
        transaction.replace(R.id.fragment_container, fragment, String.valueOf(typeKey));
        transaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so backAction decides where to go; other keys report unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            backAction();
            return true;
        }
        return false;
    }

    private void backAction() {
        switch (currentTitle) {
            case R.string.account_settings:
                changeFragment(R.string.video_settings);
                break;
            case R.string.settings:
                finish();
                break;
            default:
                changeMainFragment();
                break;
        }
    }

    public void changeMainFragment() {
        changeFragment(R.string.settings);
    }

    public void displayAccountSettings(int accountId) {
        // Set here because the two-argument changeFragment does not touch currentTitle, and
        // backAction needs it to go back to video settings.
        currentTitle = R.string.account_settings;
        Fragment fragment = new AccountPreferencesFragment();
        Bundle extras = new Bundle();
        extras.putInt("Account", accountId);
        fragment.setArguments(extras);
        changeFragment(R.string.account_settings, fragment);
        setTopHolder(R.string.account_settings);
    }

    public void openDevelopMode() {
        // Returns early when develop mode is already on, since the about page calls this on every
        // tap after the seventh.
        if (DevelopModeController.isDevelopMode()){
            return;
        }
        DevelopModeController.openDevelopMode();
    }
}
