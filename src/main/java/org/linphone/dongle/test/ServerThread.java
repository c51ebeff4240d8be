/*
 * Runs a TCP server on port 9999 that accepts clients one after another and gives each its own
 * reader thread. Each reader passes every chunk it reads through mHandler into the shared
 * mData/mSize pair, and a consumer polls that chunk with getVideoFrame, which hands it over once.
 * run() creates mHandler, so it has to be running before any reader uses it; stopLoop ends the
 * looper and closes the listening socket.
 */
package org.linphone.dongle.test;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.linphone.dongle.utils.FileUtils;

public class ServerThread extends Thread {

    private static final int VIDEO_BUFFER_SIZE = 6220800;
    private static final int RECEIVE_BUFFER = 0x01;

    public Handler mHandler = null;
    private Looper mLooper = null;

    /**
     * Latest chunk and its valid length, written by the handler and read by getVideoFrame, both
     * under the ServerThread monitor.
     */
    private byte[] mData;
    private int mSize = 0;

    private volatile ServerSocket serverSocket;

    /**
     * Closing the socket makes the blocked accept() throw, which ends run() through its catch.
     */
    public void stopLoop(){
        mLooper.quit();
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        super.run();
        Looper.prepare();
        mLooper = Looper.myLooper();
        mHandler = new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case RECEIVE_BUFFER:
                        int length = msg.arg1;
                        byte[] data = (byte[]) msg.obj;
                        synchronized (ServerThread.this) {
                            mData = data;
                            mSize = length;
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        try {
            serverSocket = new ServerSocket(9999);
            System.out.println("--开启服务器，监听端口 9999--");
            while (true) {
                // 服务器等待客户端的连接
                Socket socket = serverSocket.accept();
                System.out.println("得到客户端连接：" + socket);
                // 开启新的线程
                startReader(socket);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启一个新的线程，接收客户端主动发送的数据
     *
     * @param socket 客户端 socket
     */
    private void startReader(final Socket socket) {
        new Thread() {
            @Override
            public void run() {
                byte[] bytes = new byte[VIDEO_BUFFER_SIZE];
                try {
                    InputStream inputStream = socket.getInputStream();
                    int length;
                    while (true) {
                        // read blocks until data arrives; -1 at end of stream ends the loop and
                        // the finally closes the socket, while a 0-byte read is still passed on
                        // and getVideoFrame treats it as no data.
                        length = inputStream.read(bytes);
                        if (length >= 0) {
                            FileUtils.writeFileToSDCard(bytes, "", "in.264", false, length);
                            // dispatchMessage calls handleMessage directly on this reader thread,
                            // so the handover finishes before the next read; mData then refers to
                            // this reader's own buffer, not a copy.
                            mHandler.dispatchMessage(mHandler.obtainMessage(RECEIVE_BUFFER, length, 0, bytes));
                        }
                        System.out.println("获取到客户端的信息：" + length);
                        if (length < 0) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Copies at most min(size, frame length, data length) bytes yet returns the unclamped size,
     * then zeroes mSize: for a 4000-byte chunk the first call copies and returns 4000, the next
     * returns 0 until another chunk arrives.
     */
    public synchronized int getVideoFrame(byte[] data) {
        byte[] frame = mData;
        int size = mSize;
        if (frame != null && data != null && size > 0) {
            System.arraycopy(frame, 0, data, 0, Math.min(size, Math.min(frame.length, data.length)));
        }
        // each received chunk is handed over once
        mSize = 0;
        return size;
    }

}
