/*
 * Manages one binding from this app to MessengerService and exchanges Messenger messages with it.
 * Once connected, the ServiceConnection stores the service's Messenger, registers a local reply
 * Messenger and sends an initial value. Unbinding unregisters, unbinds through the application and
 * drops the connection, so the next bind builds a new one. The static helpers ask the service to
 * clean or upload the log directory or to record a uuid; each does nothing while no service
 * Messenger is held.
 */
package org.linphone.conference;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.linphone.conference.data.MessagePojo;
import org.linphone.conference.remote.MessengerService;
import org.linphone.mediastream.Log;

public class MessengerBinding {

    /**
     * Appended to getFilesDir(): the application passes this path to its log handler, and the
     * helpers send its parent directory, <filesDir>/ludiqiaolog, to the service.
     */
    public static final String fileSuffix = File.separator + "ludiqiaolog" + File.separator + "alronor.log";
    public static final String fileRemoteSuffix = File.separator + "ludiqiaologremote" + File.separator + "alronor_logservice.log";

    ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private Context context;

    private MessengerBinding() {
    }

    public ServiceConnection mConnection;//服务连接对象
    //Messenger 服务端
    public Messenger mService = null;
    //Messenger 客户端
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Set true as soon as bindService is called, before any connection arrives, and set false only
     * by clearConnection; doUnbindService does nothing while it is false.
     */
    public boolean mIsBound;

    private static class SingleHolder {
        private static final MessengerBinding instance = new MessengerBinding();
    }

    public Messenger getService() {
        return mService;
    }

    public static  MessengerBinding ins() {
        return SingleHolder.instance;
    }

    private void initConnection() {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Wraps the binder so messages can be sent; the static helpers read this field
                // through getService.
                mService = new Messenger(service);
                try {
                    //Messenger->Service
                    Message msg = Message.obtain(null, MessengerService.MSG_REGISTER_CLIENT);
                    // replyTo lets the service send messages back to IncomingHandler.
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                    //send a value to the service
                    msg = Message.obtain(null, MessengerService.MSG_SET_VALUE, this.hashCode(), 0);
                    mService.send(msg);
                } catch (RemoteException e) {
                }
                Log.i("hute Messenger service bind success.");
                executorService.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                    }
                },60*60, 60*60*24, TimeUnit.SECONDS
                );
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected -- that is, its process crashed.
                mService = null;
                // Only the Messenger is dropped; mConnection and mIsBound stay, so the helpers
                // return early until onServiceConnected runs again.
                Log.i("hute Messenger service unbind success.");
            }
        };
    }

    public void doBindService(Context context) {
        if (mConnection == null) {
            initConnection();
        }
        // Binds through the application instance, so AlroNorApplication.onCreate must already have
        // run.
        this.context = AlroNorApplication.getIns();
        android.util.Log.i("@@@@@@@@@@@@@@@@@"," MessengerService doBindService " + mConnection);
        this.context.bindService(new Intent(MessengerBinding.this.context,
                MessengerService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    public void clearConnection() {
        android.util.Log.i("@@@@@@@@@@@@@@@@@"," clearConnection isBind " + ins().mIsBound);
        mIsBound = false;
        if (mConnection != null) {
            // Nulling the connection makes the next doBindService create a fresh
            // ServiceConnection.
            mConnection = null;
            mService = null;
        }
    }

    public void doUnbindService(Context context) {
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, MessengerService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            try {
                // Goes through the application's unbindService override, which logs the binding
                // state first. Android throws IllegalArgumentException for a connection it does
                // not know, and clearConnection is then skipped.
                AlroNorApplication.getIns().unbindService(mConnection);
                clearConnection();
            } catch (IllegalArgumentException e) {
                Log.e(e.getMessage());
            }
        }
    }

    /**
     * 重置日志目录
     */
    public static void resetLogCollection(Context context) {
        Messenger service = MessengerBinding.ins().getService();
        if (service == null) {
            return;
        }
        // arg1 is the caller context's hash code; the Bundle carries a MessagePojo under the key
        // "path".
        Message msg = Message.obtain(null, MessengerService.CLEAN_LOG, context.hashCode(), 0);
        Bundle data = new Bundle();
        //日志文件的地址
        File file = new File(context.getFilesDir().getAbsolutePath() + fileSuffix);
        data.putParcelable("path", new MessagePojo(file.getParent()));
        msg.setData(data);
        try {
            service.send(msg);
        } catch (RemoteException remoteException) {
            Log.i("hute resetLogCollection failed for remote exception.");
        }
    }

    /**
     * 上传日志
     */
    public static boolean uploadLogCollection(Context context, String msgType, String log) {
        Messenger service = MessengerBinding.ins().getService();
        if (service == null) {
            // false means nothing was sent because no service is connected; true only means the
            // message was handed to the Messenger.
            return false;
        }
        Message msg = Message.obtain(null, MessengerService.UPLOAD_LOG, context.hashCode(), 0);
        Bundle data = new Bundle();
        //日志文件的地址
        File file = new File(context.getFilesDir().getAbsolutePath() + fileSuffix);
        data.putParcelable("path", new MessagePojo(file.getParent(), msgType, log));
        msg.setData(data);
        try {
            service.send(msg);
            return true;
        } catch (RemoteException remoteException) {
            Log.i("hute uploadLogCollection failed for remote exception.");
        }
        return false;
    }

    /**
     * 上报uuid
     */
    public static void updateUuid(Context context, String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        Messenger service = MessengerBinding.ins().getService();
        if (service == null) {
            return;
        }
        Message msg = Message.obtain(null, MessengerService.UPDATE_USER_UUID, context.hashCode(), 0);
        Bundle data = new Bundle();
        // Reuses the "path" key, here holding the uuid, with the type "updateUuid" and no log
        // text.
        data.putParcelable("path", new MessagePojo(uuid, "updateUuid",null));
        msg.setData(data);
        try {
            service.send(msg);
        } catch (RemoteException remoteException) {
            Log.i("hute uploadLogCollection failed for remote exception.");
        }
    }

    class IncomingHandler extends Handler {
        IncomingHandler() {
            // Bound to the main looper, so replies from the service are handled on the main thread
            // whatever thread created the binding.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MessengerService.MSG_SET_VALUE:
                    Log.i("set value");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
