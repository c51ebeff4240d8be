/*
 * Main screen after login. onCreate sets up Linphone logging and permission callbacks, starts
 * LinphoneService if it is not ready, binds the messenger service, builds the tab bar, and shows
 * either the video page or the dialer in the fragment container. A LinphoneCore listener reacts to
 * call states, and license broadcasts and the login status are shown through one AlertDialog
 * posted on the main-thread handler. Update-check results arrive as UpdateAppEvent over EventBus,
 * and key presses go through KeyEventManager first. Destroying the activity unbinds and
 * unregisters everything, stops LinphoneService and kills the app process.
 */
package com.priralio.code.ui.start;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.priralio.code.permission.IPermissionRequest;
import com.priralio.code.permission.PermissionHelper;
import com.priralio.code.permission.PermissionResultCallBack;
import com.priralio.code.remotecontrol.IKeyActionListener;
import com.priralio.code.remotecontrol.KeyEventManager;
import com.priralio.code.ui.conference.ConferenceActivity;
import com.priralio.code.ui.setting.SettingsActivity;
import com.priralio.code.util.ThreadPoolUtill;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.linphone.CallOutgoingActivity;
import org.linphone.EmptyFragment;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneUtils;
import org.linphone.PSTNDialerFragment;
import org.linphone.PreviewFragment;
import org.linphone.R;
import org.linphone.SettingsFragment;
import org.linphone.TabController;
import org.linphone.TabSelected;
import org.linphone.conference.ConferenceManager;
import org.linphone.conference.AlronorLogHandler;
import org.linphone.conference.MessengerBinding;
import org.linphone.conference.ProductBoard;
import org.linphone.conference.data.LoginStatus;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.dongle.manager.ScreenPushController;
import org.linphone.dongle.manager.ScreenPushStoppedListener;
import org.linphone.innotrik.ContactFragment;
import org.linphone.innotrik.HistoryFragment;
import org.linphone.ui.ScreenUtil;

public class HomeActivity extends LinphoneActivity implements IPermissionRequest, PermissionResultCallBack, IKeyActionListener, TabSelected {
    private static final String TAG = "HomeActivity";
    /**
     * Message code posted to handler by the screen-push-stopped listener.
     */
    private static final int DESTROY_SELF = 1;
    private SharedPreferences mSpf;
    /**
     * Type of page now in R.id.fragmentContainer. changeCurrentFragment compares a request against
     * it to skip re-showing the same page, and it is updated only after a transaction has been
     * executed.
     */
    private FragmentsAvailable currentFragment;
    private Fragment fragment;
    private AlertDialog alertDialog;
    private BroadcastReceiver receiver;
    /**
     * Created on the main thread together with the activity. It runs the dialogs posted by
     * showAlertDialog and receives DESTROY_SELF, which it logs and consumes.
     */
    private Handler handler = new Handler(msg -> {
        if (msg.what == DESTROY_SELF) {
            Log.i("hute ", "destroy self");
        }
        return true;
    });
    private LinphoneCoreListenerBase mListener;
    private PermissionHelper mPermissionHelper;
    /**
     * Set when an UpdateAppEvent carries a download address, and cleared when an event reports
     * cancel.
     */
    private boolean isUpdating;
    private ScreenPushStoppedListener screenPushStoppedListener;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first because it creates mPermissionHelper, which onStart uses, and sets the
        // Linphone log handler and log path before the service is started below.
        initReadyCondition();
        ScreenUtil.changeToFullScreen(this);
        setContentView(R.layout.activity_home);
        // Registered before sendGetVersionRequest runs, so that UpdateAppEvent posts reach
        // onEvent. It is unregistered in onDestroy.
        EventBus.getDefault().register(this);

        startService();
        MessengerBinding.ins().doBindService(this);
        initScreenPushListener();
        new TabController(this, this).initView(findViewById(android.R.id.content));
        // Must follow setContentView, because pages are placed into R.id.fragmentContainer from
        // that layout.
        initFragment(savedInstanceState);
        initLinphoneCoreListener();
        // Shows the current ConferenceManager login status as a hint. If getResId returns a
        // negative id, showAlertDialog shows nothing.
        showAlertDialog(LoginStatus.getResId(ConferenceManager.ins().getStatus()), true);
        registerLicenseEvent();
        sendGetVersionRequest();
    }

    private void startService() {
        // Starts the service only when isReady reports false, so recreating the activity does not
        // send a second start.
        if (!LinphoneService.isReady()) {
            org.linphone.mediastream.Log.e(TAG, "init LinphoneService in HomeActivity");
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
        }
    }

    /**
     * Runs on a pool thread and sleeps 2000 ms before asking UpdateAppTask for update info, so the
     * request goes out about two seconds after onCreate and off the main thread. An interrupt
     * during the sleep skips the request.
     */
    private void sendGetVersionRequest() {
        ThreadPoolUtill.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    UpdateAppTask.getInstance().getUpdateInfo();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    protected void onStart() {
        // Permissions are requested on every start under TAG. The key listener is registered under
        // TAG here and removed in onStop, so handleAction is called only while the activity is
        // started.
        super.onStart();
        //请求权限
        mPermissionHelper.requestPermissions(TAG);

        //注册按键监听
        KeyEventManager.getInstance().regist(TAG, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        KeyEventManager.getInstance().unRegist(TAG);
    }

    private void initFragment(Bundle savedInstanceState) {
        // The private preference file fragment stores isVideo, the last chosen tab, which
        // onVideoSelected and onPstnSelected write.
        mSpf = super.getSharedPreferences("fragment", Activity.MODE_PRIVATE);
        boolean isVideo = true;
        // The stored tab is read only on 2600 boards, where it defaults to the dialer. Every other
        // board always opens the video page.
        if (ProductBoard.is2600()) {
            isVideo = mSpf.getBoolean("isVideo", false);
        }
        // Reset to EMPTY so the first changeCurrentFragment call below never matches it and
        // returns early.
        currentFragment = FragmentsAvailable.EMPTY;
        if (savedInstanceState == null) { // ignored when come from rotation
            changeCurrentFragment(isVideo ? FragmentsAvailable.QR_CODE : FragmentsAvailable.DIALER, getIntent().getExtras());
        } else {
            // On recreation no transaction is made here; only the saved type is read back into
            // currentFragment.
            currentFragment = (FragmentsAvailable) savedInstanceState.getSerializable("currentFragment");
        }
    }

    private void initScreenPushListener() {
        // Does no work itself, only posts DESTROY_SELF, so the handling runs on the handler's main
        // thread.
        screenPushStoppedListener = () -> handler.sendEmptyMessage(DESTROY_SELF);
        ScreenPushController.ins().registerScreenPushStoppedListener(screenPushStoppedListener);
    }

    private void initLinphoneCoreListener() {
        mListener = new LinphoneCoreListenerBase() {
            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                org.linphone.mediastream.Log.i("hute", "call coming.... ", state.toString());
                // OutgoingInit and OutgoingProgress open the outgoing-call screen; an incoming
                // invite is answered and opens the conference screen; other states just log.
                if (state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.OutgoingProgress) {
                    startActivity(new Intent(LinphoneActivity.instance(), CallOutgoingActivity.class));
                }
                if (state == LinphoneCall.State.IncomingReceived) answer(call);
            }
        };
        // The listener is added only if the Linphone manager exists at this moment. If it is null
        // here, this activity never sees call states.
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) lc.addListener(mListener);
    }

    private void registerLicenseEvent() {
        // Each of the four license actions maps to its own LoginStatus message. Passing true means
        // a broadcast that arrives while a dialog is already open is dropped.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("license_invalid_action".equals(intent.getAction())) {
                    showAlertDialog(LoginStatus.getResId(LoginStatus.LICENSE_INVALID), true);
                } else if ("license_not_exist_action".equals(intent.getAction())) {
                    showAlertDialog(LoginStatus.getResId(LoginStatus.LICENSE_NOT_EXIST), true);
                } else if ("license_not_read".equals(intent.getAction())) {
                    showAlertDialog(LoginStatus.getResId(LoginStatus.LICENSE_NOT_READ), true);
                } else if ("license_used".equals(intent.getAction())) {
                    showAlertDialog(LoginStatus.getResId(LoginStatus.LICENSE_USED), true);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("license_invalid_action");
        intentFilter.addAction("license_not_exist_action");
        intentFilter.addAction("license_not_read");
        intentFilter.addAction("license_used");
        // Stays registered for the activity's lifetime; onDestroy unregisters it.
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Returns the first call in the IncomingReceived state, or null when the manager is destroyed
     * or no call is ringing.
     */
    private LinphoneCall lookupCurrentCall() {
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
            for (LinphoneCall call : LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc())) {
                if (LinphoneCall.State.IncomingReceived == call.getState()) {
                    return call;
                }
            }
        }

        return null;
    }

    private void answer(LinphoneCall call) {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            // Sets the device rotation to 90 before the call params are built from the call.
            lc.setDeviceRotation(90);
        }

        LinphoneCallParams params = LinphoneManager.getLc().createCallParams(call);

        // Low-bandwidth mode is enabled exactly when LinphoneUtils does not report a
        // high-bandwidth connection.
        boolean isLowBandwidthConnection = !LinphoneUtils.isHighBandwidthConnection(LinphoneService.instance().getApplicationContext());
        if (params != null) {
            params.enableLowBandwidth(isLowBandwidthConnection);
        } else {
            org.linphone.mediastream.Log.e("Could not create call params for call");
        }

        // If params could not be built or the accept fails, a long toast is shown. Only a
        // successful accept routes audio to the receiver and opens ConferenceActivity.
        if (params == null || !LinphoneManager.getInstance().acceptCallWithParams(call, params)) {
            Toast.makeText(this, R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
        } else {
            LinphoneManager.getInstance().routeAudioToReceiver();
            startIncallActivity(call);
        }
    }

    private void changeCurrentFragment(FragmentsAvailable newFragmentType, Bundle extras) {
        changeCurrentFragment(newFragmentType, extras, false);
    }

    private void changeCurrentFragment(FragmentsAvailable newFragmentType, Bundle extras, boolean withoutHistory) {
        // Returns early when the requested type is already shown, so repeated tab taps add no
        // transactions.
        if (newFragmentType == currentFragment) return;

        fragment = null;

        // QR_CODE opens TelMainFragment. Any type without a case here, for example CHAT_LIST,
        // leaves fragment null, and nothing changes.
        switch (newFragmentType) {
            case EMPTY:
                fragment = new EmptyFragment();
                break;
            case SETTINGS:
                fragment = new SettingsFragment();
                break;
            case PREVIEW:
                fragment = new PreviewFragment();
                break;
            case QR_CODE:
                fragment = new TelMainFragment();
                break;
            case DIALER:
                fragment = new PSTNDialerFragment();
                break;
            case CONTACTS_LIST:
                fragment = new ContactFragment();
                break;
            case HISTORY_LIST:
                fragment = new HistoryFragment();
                break;
            default:
                break;
        }

        if (fragment != null) {
            // extras may be null; the tab callbacks always pass null.
            fragment.setArguments(extras);
            changeFragment(fragment, newFragmentType, withoutHistory);
        }
    }

    private void changeFragment(Fragment newFragment, FragmentsAvailable newFragmentType,
                                boolean withoutHistory) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Dialer, contacts, chat and history act as root pages: the whole back stack is popped and
        // the new page is not recorded. Every other type is pushed onto the back stack under its
        // enum name.
        if (newFragmentType == FragmentsAvailable.DIALER || newFragmentType == FragmentsAvailable.CONTACTS_LIST ||
                newFragmentType == FragmentsAvailable.CHAT_LIST || newFragmentType == FragmentsAvailable.HISTORY_LIST) {
            // go to DIALER, clear all
            while (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else {
            transaction.addToBackStack(newFragmentType.toString());
        }

        transaction.replace(R.id.fragmentContainer, newFragment, newFragmentType.toString());
        // A state-loss commit lets the switch happen even after the state has been saved.
        // executePendingTransactions applies it right away, so currentFragment is set only once
        // the page is in place.
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        currentFragment = newFragmentType;
    }

    @Override
    public void onVideoSelected() {
        // apply writes the choice asynchronously; initFragment reads it on the next launch on 2600
        // boards.
        mSpf.edit().putBoolean("isVideo", true).apply();
        changeCurrentFragment(FragmentsAvailable.QR_CODE, null);
    }

    @Override
    public void onPstnSelected() {
        mSpf.edit().putBoolean("isVideo", false).apply();
        changeCurrentFragment(FragmentsAvailable.DIALER, null);
    }

    @Override
    public void onContactsSelected() {
        changeCurrentFragment(FragmentsAvailable.CONTACTS_LIST, null);
    }

    public void startIncallActivity(LinphoneCall currentCall) {
        Intent intent = new Intent(this, ConferenceActivity.class);
        startActivity(intent);
    }

    /**
     * Debug is forced on first, and the flag is then read back so that log collection and debug
     * mode are switched together. The handler and log path are set before either is enabled.
     */
    private void initReadyCondition() {
        printDeviceInfo();
        registPermissionListener();
        LinphonePreferences.instance().setDebugEnabled(true);
        LinphoneCoreFactory.instance().setLogHandler(AlronorLogHandler.ins(this, MessengerBinding.fileSuffix));
        LinphoneCoreFactory.instance().setLogCollectionPath(this.getFilesDir().getAbsolutePath());
        boolean isDebugEnabled = LinphonePreferences.instance().isDebugEnabled();
        LinphoneCoreFactory.instance().enableLogCollection(isDebugEnabled);
        LinphoneCoreFactory.instance().setDebugMode(isDebugEnabled, getString(R.string.app_name));
    }

    private void registPermissionListener() {
        mPermissionHelper = PermissionHelper.getInstance();
        // This activity supplies the request (getPermissions and the request code) and also
        // receives the result callbacks.
        mPermissionHelper.registPermissionRequestListener(this, this);
        mPermissionHelper.registResultCallback(this);
    }

    private void printDeviceInfo() {
        org.linphone.mediastream.Log.i("buildInfo", "Build.BOARD = " + Build.BOARD);
        org.linphone.mediastream.Log.i("buildInfo", "Build.DEVICE = " + Build.DEVICE);
        org.linphone.mediastream.Log.i("buildInfo", "Build.MANUFACTURER = " + Build.MANUFACTURER);
        org.linphone.mediastream.Log.i("buildInfo", "Build.BRAND = " + Build.BRAND);
        org.linphone.mediastream.Log.i("buildInfo", "Build.DISPLAY = " + Build.DISPLAY);
        org.linphone.mediastream.Log.i("buildInfo", "Build.MODEL = " + Build.MODEL);
        org.linphone.mediastream.Log.i("buildInfo", "Build.HOST = " + Build.HOST);
        org.linphone.mediastream.Log.i("buildInfo", "Build.PRODUCT = " + Build.PRODUCT);
    }

    /**
     * Inflates R.layout.toast into a centred custom toast; duration goes straight to
     * Toast.setDuration.
     */
    public void displayCustomToast(String message, int duration) {
        Context context = getApplicationContext();
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toastRoot));

        TextView tv = layout.findViewById(R.id.toastMessage);
        tv.setText(message);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    private void showAlertDialog(int resId, boolean canIgnoreIfShowing) {
        // Posted to the main handler so that callers on any thread, such as the license receiver,
        // can use it. When canIgnoreIfShowing is true, an open dialog suppresses the new one.
        handler.post(() -> {
            if (canIgnoreIfShowing && alertDialog != null && alertDialog.isShowing()) return;
            if (resId < 0) return;
            alertDialog = new AlertDialog.Builder(HomeActivity.this)
                    .setMessage(resId)
                    .setCancelable(true)
                    .setTitle(R.string.hint)
                    .setNeutralButton(R.string.ok, (d, i) -> d.dismiss())
                    .create();
            alertDialog.show();
        });
    }

    private void hideAlertDialog() {
        // Dismisses the dialog and drops the reference, so a later showAlertDialog does not test a
        // stale dialog.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateAppEvent event) {
        // A cancel event clears isUpdating and stops there. Otherwise, a non-empty downloadAddress
        // opens the update dialog with the event's state. An event that has neither does nothing.
        if (event != null && event.cancel) {
            isUpdating = false;
            return;
        }
        if (event != null && !TextUtils.isEmpty(event.downloadAddress)) {
            isUpdating = true;
            UpdateAppTask.getInstance().showUpdateDialog(this, event.state, event.downloadAddress);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on to the helper that was registered in registPermissionListener.
        mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults);
    }

    //请求权限
    @Override
    public int getPermissionsRequestCode() {
        return 20001;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO,
        };
    }

    //权限返回
    @Override
    public void requestPermissionsSuccess(String tag) {
    }

    //权限返回
    @Override
    public void requestPermissionsFail(String tag) {
        // Only failures for this activity's TAG are retried. Each failure asks again immediately,
        // so the request repeats for as long as it is denied.
        if (TAG.equals(tag)) {
            org.linphone.mediastream.Log.i(TAG, "request permission fail");
            mPermissionHelper.requestPermissions(TAG);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // KeyEventManager sees the key first. If it consumes the key, the default handling is
        // skipped.
        if (KeyEventManager.getInstance().postKeyAction(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchAction(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean interceptAction(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean handleAction(int keyCode, KeyEvent event) {
        org.linphone.mediastream.Log.i(TAG, keyCode + " event is " + KeyEvent.keyCodeToString(keyCode));
        boolean isHandled = false;
        // Only MENU is handled, and it opens SettingsActivity; every other key returns false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                gotoSettingsActivity();
                isHandled = true;
                break;
            default:
                break;
        }
        return isHandled;
    }

    public void gotoSettingsActivity() {
        SettingsActivity.start(this);
    }


    @Override
    public void onBackPressed() {
        // Back finishes the activity instead of popping pages, which leads to onDestroy and so to
        // the process exit there.
        finish();
    }

    @Override
    protected void onDestroy() {
        MessengerBinding.ins().doUnbindService(this);
        super.onDestroy();
        //注销通知
        EventBus.getDefault().unregister(this);
        hideAlertDialog();
        //取消屏幕推送监听
        ScreenPushController.ins().registerScreenPushStoppedListener(null);

        // Unregistered only if registerLicenseEvent created the receiver.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        System.gc();
        // Runs last, after all the cleanup above, because it ends the process.
        exitApp();
    }

    private void exitApp() {
        android.util.Log.i("@@@@@@@@@@@@@@@@@", " exitApp in LinphoneActivity ");
        // Stops LinphoneService, asks the system to kill this package's background processes, then
        // kills the current process id.
        stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
        ((ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE)).killBackgroundProcesses(getPackageName());
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
