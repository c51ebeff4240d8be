/*
 * Checks the server for a newer app version and, when one is offered, takes the user from a prompt
 * through download to the system installer. getUpdateInfo sends the local version to the server
 * and reports an available update only by posting an UpdateAppEvent on the EventBus.
 * showUpdateDialog takes the same mode and URL, and its update button calls downloadAction.
 * downloadAction shows a progress dialog, saves the APK to external storage, and passes it to
 * installApk only if isSignedAsThisApp accepts its signature. One instance is shared through a
 * lazily created holder, and mProgressDialog is the state that the download callbacks share.
 */
package com.priralio.code.ui.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.priralio.code.base.net.api.Urls;
import com.priralio.code.base.net.http.CommonCallback;
import com.priralio.code.base.net.http.HttpUtills;
import com.priralio.code.util.DevicesUtill;

import java.io.File;
import java.util.Arrays;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.conference.AlroNorApplication;
import org.linphone.mediastream.Log;

/**
 * 功能：从服务器请求apk更新信息
 */


public class UpdateAppTask {
    private static final String TAG = UpdateAppTask.class.getSimpleName();

    /**
     * Private so the single instance can only come from SingleHolder.
     */
    private UpdateAppTask(){}

    public static UpdateAppTask getInstance(){
        return SingleHolder.task;
    }

    /**
     * Sends the installed version name and number, and reacts only to a successful response that
     * asks for an update; errors and "no update" answers produce no event.
     */
    public void getUpdateInfo(){
        JSONObject object = new JSONObject();
        try {
            object.put("ClientType","android mobile");
            object.put("Version", DevicesUtill.getLocalVersionName(AlroNorApplication.getIns()));
            object.put("VersionNum",DevicesUtill.getLocalVersion(AlroNorApplication.getIns()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtills.postRequest(Urls.GET_CLIENT_VERSION, object, new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "response for apk update info : ");
                try {
                    JSONObject object = new JSONObject(result);
                    // optInt returns 0 when "Status" is absent or not numeric, so a response
                    // without that field takes this branch too.
                    if(object.optInt("Status")==0){//请求成功
                        String downloadUrl = object.optString("DownloadUrl");
                        // IsUpdate uses the same codes as showUpdateDialog's mode: 1 is optional
                        // and 2 is forced. Any other value, including a missing field (read as 0),
                        // posts nothing.
                        int isUpdate = object.optInt("IsUpdate");
                        if(isUpdate==1||isUpdate==2){
                            EventBus.getDefault().post(new UpdateAppEvent(isUpdate,downloadUrl));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Failures are only logged, so no UpdateAppEvent is posted and listeners get no
                // signal that the check failed.
                Log.e(TAG, "onError: " + ex.getMessage());

            }
        });
    }

    /**
     * Created by showProgress and read by the download callbacks, so showProgress must run before
     * the download request starts; each download replaces it.
     */
    private ProgressDialog mProgressDialog;
    /**
     *  1.  非强制更新
     *  2.  强制更新
     * @param updateMode
     */
    public void showUpdateDialog(final Activity activity, int updateMode, String downLoadUrl){
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("版本更新");
        if(updateMode==2){
            // Without this, the back key or an outside tap could dismiss a forced update; with it,
            // the only exits are updating or quitting.
            dialog.setCancelable(false);
            dialog.setMessage("当前版本太老，需要更新为最新版本，否则可能无法正常使用，是否立即更新？");

            dialog.setNegativeButton("退出程序", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                    Log.i(TAG,"quit force update, exit app");
                }
            });
        }else if(updateMode==1){
            dialog.setMessage("检测到有新版本，是否立即更新？");

            dialog.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Log.i(TAG,"cancel update into app");
                    // Lets subscribers carry on into the app once the user postpones the optional
                    // update.
                    EventBus.getDefault().post(new UpdateAppEvent(true));
                }
            });
        }

        // Added in every mode, so updating is always possible whatever the mode value.
        dialog.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downloadAction(activity,downLoadUrl);
                Log.i(TAG,"start update app");
            }
        });

        dialog.show();
    }

    /**
     * Non-cancelable horizontal bar; the empty number format hides the "current/max" counter and
     * leaves only the percentage.
     */
    private void showProgress(Context context){
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setTitle("正在下载");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressNumberFormat("");
        mProgressDialog.show();
    }

    private void downloadAction(final Activity activity,String downLoadUrl){
        // Fixed file name in the external storage root, so every download writes to the same path.
        final String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/yinluo_conference.apk";
        showProgress(activity);
        HttpUtills.getDownRequest(downLoadUrl, apkPath, new HttpUtills.DownloadListener() {
            @Override
            public void onProgress(Response response, long max, long progress) {
                // The bar's scale is whatever total the listener reports, reapplied on each
                // progress call.
                mProgressDialog.setMax((int)max);
                mProgressDialog.setProgress((int)progress);
            }

            @Override
            public void onFinish(final File saveFile) {
                Log.i(TAG,"download apk finished");
                mProgressDialog.dismiss();
                // A rejected file is left on disk and nothing is installed; the progress dialog is
                // already gone, so the user sees the dialog close with no further prompt.
                if (!isSignedAsThisApp(activity, saveFile)) {
                    Log.e(TAG,"downloaded apk does not match the installed app signature");
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        installApk(activity,saveFile);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG,"update app error");
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * Returns true only when the file exists, parses as an APK with the same package name as this
     * app, and its signature array equals the installed app's element by element and in the same
     * order. If the installed app has no signatures, the result is false.
     */
    private boolean isSignedAsThisApp(Context context, File apkFile){
        if (apkFile == null || !apkFile.isFile()) return false;
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null && installedInfo.signatures.length > 0
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void installApk(Activity activity,File apkFile){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {
            Uri apkUri = FileProvider.getUriForFile(activity, "com.alronor.enginth.provider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        // Starts the installer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * The JVM initializes this class on first access from getInstance, so the instance is created
     * lazily and once, without explicit locking.
     */
    private static class SingleHolder{
        private static UpdateAppTask task = new UpdateAppTask();
    }
}
