/*
 * Runs as a bound service that clients reach through a Messenger, and handles every request as a
 * Message in IncomingHandler. Clients register reply Messengers to receive value broadcasts. They
 * can also set the id that names uploads, and ask for logs to be zipped and uploaded or deleted.
 * An upload zips a log directory, plus the shared log directory for two tags, and hands the zip to
 * OssFileSender. Only after a successful upload does it post a toast message back to the handler
 * and delete the zip and shared logs. onCreate gives OssFileSender its context before any upload
 * can run.
 */
package org.linphone.conference.remote;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.priralio.code.base.AppConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.linphone.LinphoneActivity;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.conference.AndroidUtil;
import org.linphone.conference.LicenseReader;
import org.linphone.conference.AlronorLogHandler;
import org.linphone.conference.MessengerBinding;
import org.linphone.conference.data.MessagePojo;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.mediastream.Log;

public class MessengerService extends Service {
    /**
     * Set by UPDATE_USER_UUID; while null, doUploadLog names zips with uuid() instead.
     */
    private String uuid;

    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SET_VALUE = 3;

    public static final int UPLOAD_LOG = 1001;
    public static final int CLEAN_LOG = 1002;
    /**
     * Posted only by this service, from the upload success callback.
     */
    private static final int SHOW_SUCCESS_TOAST = 9001;
    public static final int UPDATE_USER_UUID = 1003;

    private static final String LOG_NAME = "alronor";
    private static final String DOT_ZIP = ".zip";
    /**
     * 1024 * 2 = 2048 bytes copied per read when writing each file into the zip.
     */
    private static final int BUFF_SIZE = 1024 * 2;

    /**
     * Reply Messengers of registered clients; only handleMessage touches it, so all access is on
     * the handler's thread.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    int mValue = 0;
    NotificationManager mNM;
    /**
     * A Handler built with no Looper argument binds to the thread that creates the service, so
     * every client Message and the success toast run there.
     */
    final IncomingHandler handler = new IncomingHandler();
    final Messenger mMessenger = new Messenger(handler);

    private String timeStr() {
        // The result contains a space and colons and goes into the zip file name unchanged.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return format.format(new Date());
    }

    private String uuid() {
        try {
            // An empty license id, or any exception while reading it, falls back to the device
            // sign from AndroidUtil.
            String id = LicenseReader.ins().getUuid();
            if (!TextUtils.isEmpty(id)) {
                return id;
            }
        } catch (Exception e) {
            // 读取授权失败时使用设备标识
        }
        return AndroidUtil.getPhoneSign(null);
    }

    /**
     * Zipping runs on the handler thread that calls this; the upload runs later on OssFileSender's
     * executor.
     */
    private void doUploadLog(String filePath, String tag, String errorInfo) throws IOException {
        Log.i("hute", "upload log " + filePath + "  /error info " + errorInfo);

        File dir = new File(filePath);
        List<File> fileList = new ArrayList<>();
        // Only these two tags also pull in the files under AppConfig.DIR_LOG, added ahead of the
        // given directory's files.
        if ("sendlogbyuser".equals(tag) || "pull-log-by-server".equals(tag)) {
            File[] handlerCrashFile = new File(AppConfig.DIR_LOG).listFiles();
            if (null != handlerCrashFile) {
                fileList.addAll(Arrays.asList(handlerCrashFile));
            }
        }

        // listFiles gives null for a missing or unreadable directory, which adds nothing; with
        // both lists empty the zip gets no entries and is still uploaded.
        File[] files = dir.listFiles();
        if (null != files) {
            fileList.addAll(Arrays.asList(files));
        }

        // The zip goes in the parent of filePath; for id abc and tag sendlogbyuser it is named
        // abc-sendlogbyuser-<timeStr()>.zip.
        File zip = new File(dir.getParent(), (uuid != null ? uuid : uuid()) + "-" + tag + "-" + timeStr() + DOT_ZIP);
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zip));
            for (File log : fileList) {
                Log.i("hute ", "zip log file " + log.getName());
                // Entries use the bare file name, so same-named files from the two directories
                // make putNextEntry throw ZipException for a duplicate entry.
                zos.putNextEntry(new ZipEntry(log.getName()));
                InputStream in = null;
                byte data[] = new byte[BUFF_SIZE];

                try {
                    in = new BufferedInputStream(new FileInputStream(log));
                    int count;
                    while ((count = in.read(data)) != -1) {
                        zos.write(data, 0, count);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }

        } catch (Throwable thr) {
            // On failure the partial zip stream is closed and the same throwable rethrown; precise
            // rethrow keeps the declared type IOException, and handleMessage logs it.
            if (null != zos) {
                try {
                    zos.closeEntry();
                    zos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            throw thr;
        }
        // A failure while finishing the zip is only printed, and the upload still proceeds.
        if (zos != null) {
            try {
                zos.closeEntry();
                zos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Runs only if the upload succeeds. It posts the toast message with the tag, then deletes
        // the zip and the files in AppConfig.DIR_LOG; a failed upload leaves them all in place.
        sendOutPut(zip, () -> {
            Message message = handler.obtainMessage();
            if (null == message) {
                message = new Message();
            }
            message.what = SHOW_SUCCESS_TOAST;
            message.obj = tag;
            handler.sendMessage(message);

            sendEmail(errorInfo, zip.getName());
            doCleanLog(zip.getAbsolutePath());
        });
    }

    private void sendOutPut(File file, Runnable success) {
        OssFileSender.ins().send(file.getAbsolutePath(), success);
    }

    private void doCleanLog(String filePath) {
        Log.i("hute", "doCleanLog  " + filePath);

        deleteLogFile(AppConfig.DIR_LOG);
        deleteLogFile(filePath);
    }

    /**
     * A file returns its delete result. A directory loses only its top-level plain files and
     * returns true whatever each delete did. A null listing, as for a missing path, returns false.
     */
    private boolean deleteLogFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile()) {
            boolean delete = file.delete();
            Log.i("hute", "delete " + delete + "/file = " + file.getAbsolutePath());
            return delete;
        }
        File[] listFiles = file.listFiles();
        if (null == listFiles) {
            return false;
        }

        for (File f : listFiles) {
            if (f.isFile()) {
                boolean delete = f.delete();
                Log.i("hute", "delete " + delete + "/file = " + f.getAbsolutePath());
            }
        }
        return true;
    }

    private void sendEmail(String errorInfo, String zipPath) {
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_REGISTER_CLIENT:
                        mClients.add(msg.replyTo);
                        Log.i("hute", "msg.replyTo " + msg.replyTo);
                        break;
                    case MSG_UNREGISTER_CLIENT:
                        // Messenger equality compares the wrapped binder, so the copy received
                        // here matches the stored one.
                        mClients.remove(msg.replyTo);
                        break;
                    case MSG_SET_VALUE:
                        mValue = msg.arg1;
                        // Walks backwards so removing index i does not skip clients; a
                        // RemoteException drops that client.
                        for (int i = mClients.size() - 1; i >= 0; i--) {
                            try {
                                mClients.get(i).send(Message.obtain(null, MSG_SET_VALUE, mValue, 0));
                            } catch (RemoteException e) {
                                mClients.remove(i);
                            }
                        }
                        break;
                    case UPLOAD_LOG:
                        Bundle data = msg.getData();
                        // The Bundle came from another process, so MessagePojo's class loader is
                        // needed before getParcelable can rebuild it; every request reads the key
                        // path.
                        data.setClassLoader(MessagePojo.class.getClassLoader());
                        MessagePojo parcelable = data.getParcelable("path");
                        // A missing bundle entry throws NullPointerException, which the catch
                        // below logs like any upload failure.
                        doUploadLog(parcelable.desc, parcelable.tag, parcelable.errorInfo);
                        break;
                    case CLEAN_LOG:
                        Bundle d = msg.getData();
                        d.setClassLoader(MessagePojo.class.getClassLoader());
                        MessagePojo p = d.getParcelable("path");
                        doCleanLog(p.desc);
                        break;
                    case UPDATE_USER_UUID:
                        Bundle b = msg.getData();
                        b.setClassLoader(MessagePojo.class.getClassLoader());
                        MessagePojo uploadUUID = b.getParcelable("path");
                        uuid = uploadUUID.desc;
                        Log.i("hute", "update uuid to MessengerService: " + uuid);
                        break;
                    case SHOW_SUCCESS_TOAST:
                        String tag = (String) msg.obj;
                        // Only uploads the user asked for show a toast; server-pulled ones finish
                        // silently.
                        if ("sendlogbyuser".equals(tag)) {
                            Toast.makeText(MessengerService.this, "上传成功", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception e) {
                // Keeps any Exception from a request from propagating out of handleMessage.
                Log.e("hute", "handler error ", e);
            }
        }
    }

    @Override
    public void onCreate() {
        LinphonePreferences.instance().setContext(getBaseContext());
        // Its own log only in its own ":remote" process; in the app's process the app's log handler stays.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !getPackageName().equals(Application.getProcessName())) {
            // Below Android P the condition short-circuits before Application.getProcessName, so
            // the log handler is always installed there.
            LinphoneCoreFactory.instance().setLogHandler(AlronorLogHandler.ins(this, MessengerBinding.fileRemoteSuffix));
            LinphoneCoreFactory.instance().enableLogCollection(true);
            LinphoneCoreFactory.instance().setDebugMode(true, "LogService");
        }

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        OssFileSender.ins().init(this);
    }

    @Override
    public void onDestroy() {
        mNM.cancel(R.string.remote_service_started);
        uuid = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Everything a client sends through this binder is queued to handler.
        return mMessenger.getBinder();
    }

    private void showNotification() {
        CharSequence text = getText(R.string.remote_service_started);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, LinphoneActivity.class), 0);
        Notification notification;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, getString(R.string.notification_channel_id));
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.info).setTicker(text).setWhen(System.currentTimeMillis())
                .setContentTitle(getText(R.string.local_service_label)).setContentText(text).setContentIntent(contentIntent);
        notification = builder.build();
        mNM.notify(R.string.remote_service_started, notification);
    }
}
