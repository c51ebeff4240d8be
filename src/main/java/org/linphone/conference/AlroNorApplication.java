/*
 * Initialises process-wide state at startup: publishes itself through a static field, restores the
 * saved server environment, configures Linphone logging into the app's files directory, starts
 * network detection and installs a crash handler. The crash handler renders the stack trace with
 * errInfo, hands it to the log service through MessengerBinding, and then defers to whichever
 * handler was installed before it.
 */
package org.linphone.conference;

import android.app.Application;
import android.content.ServiceConnection;

import com.priralio.code.base.AppConfig;
import com.priralio.code.base.net.detectnetwork.DetectManager;
import com.priralio.code.util.SPUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.mediastream.Log;

public class AlroNorApplication extends Application {
    private static AlroNorApplication ins;

    public static AlroNorApplication getIns() {
        return ins;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getIns already returns this instance to code started below,
        // including MessengerBinding.doBindService, which binds through it.
        ins = this;
        // A stored value wins; the current AppConfig value is used only when nothing is saved
        // under this key.
        AppConfig.currentEnviromentType = SPUtils.getInt(this, "SERVER_ENVIROMENT", AppConfig.currentEnviromentType);
        initLinphoneLog();
        DetectManager.getInstance().startDetect();
        //全局捕获异常 并且将异常日志交给日志服务上传
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.e("hute ","crash start");
            String errInfo = errInfo(e);
            Log.e("hute ", errInfo);
            // Returns false without sending if the service is not connected yet, so an early crash
            // reaches only the local log.
            MessengerBinding.uploadLogCollection(
                    AlroNorApplication.this.getApplicationContext(),
                    "sendlogbyexception",
                    errInfo
            );
            Log.e("hute","crash end");
            try {
                // Brief pause so the message just sent to the service has a moment before the
                // previous handler runs.
                Thread.sleep(100);
            } catch (InterruptedException interruptedException) {
                // ignore
            }
            if (previous != null) {
                previous.uncaughtException(t, e);
            }
        });
    }

    private void initLinphoneLog() {
        LinphonePreferences.instance().setContext(getBaseContext());
        LinphonePreferences.instance().setDebugEnabled(false);
        LinphoneCoreFactory.instance().setLogHandler(AlronorLogHandler.ins(this, MessengerBinding.fileSuffix));
        LinphoneCoreFactory.instance().setLogCollectionPath(getFilesDir().getAbsolutePath());
        // Read back after being set, and that one value drives both log collection and debug mode.
        boolean isDebugEnabled = org.linphone.LinphonePreferences.instance().isDebugEnabled();
        LinphoneCoreFactory.instance().enableLogCollection(isDebugEnabled);
        LinphoneCoreFactory.instance().setDebugMode(isDebugEnabled, getString(R.string.app_name));
    }

    /**
     * Returns the text printStackTrace would print, e.g. the exception name and message, then
     * tab-indented "at" lines and any "Caused by" sections.
     */
    public static String errInfo(Throwable e) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            printWriter.flush();
            stringWriter.flush();
        } finally {
            if (stringWriter != null) {
                try {
                    stringWriter.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
            if (printWriter != null) {
                printWriter.close();
            }
        }
        // Closing a StringWriter does not clear its buffer, so the text can still be read here.
        return stringWriter.toString();
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        android.util.Log.i("@@@@@@@@@@@@@@@@@"," AlroNorApplication mConn " + MessengerBinding.ins().mConnection);
        android.util.Log.i("@@@@@@@@@@@@@@@@@"," AlroNorApplication unbindService " + MessengerBinding.ins().mIsBound);
        android.util.Log.i("@@@@@@@@@@@@@@@@@"," AlroNorApplication ServiceConnection " + conn);
        super.unbindService(conn);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.e("hute ", "application terminate resotre navigation and statusbar show");
        DetectManager.getInstance().release();
    }
}
