/*
 * Downloads one URL per call asynchronously with OkHttp and reports failure, percent progress or
 * the finished file to an OnDownloadListener. The body is streamed into a temporary file inside a
 * directory under the external storage root. It is renamed to the name taken from the URL only
 * after every byte has been written. All listener callbacks run on OkHttp's worker thread rather
 * than on the caller's thread.
 */
package org.linphone.conference;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.NonNull;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.linphone.mediastream.Log;

/**
 * 文件下载器
 */
public class FileDownloader {
    private final OkHttpClient okHttpClient;

    public FileDownloader() {
        okHttpClient = new OkHttpClient();
    }


    /**
     * @param url           下载连接
     * @param saveDir       储存下载文件的目录
     * @param listener      下载监听
     */
    public void download(final String url, final String saveDir, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 下载失败
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                String savePath = isExistDir(saveDir);
                try {
                    is = response.body().byteStream();
                    // A non-2xx status is reported as a failure before any file is created; the
                    // finally block still closes the stream.
                    if (!response.isSuccessful()) {
                        listener.onDownloadFailed();
                        return;
                    }
                    long total = response.body().contentLength();
                    // The temporary file gets a generated name in the target directory, so a
                    // partial download never appears under the final name and the rename stays
                    // within one directory.
                    File temp = File.createTempFile("temp",".tmp",new File(savePath));
                    fos = new FileOutputStream(temp);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Percent of bytes received so far, e.g. 1024 of 4096 gives 0.25 * 100 =
                        // 25, reported after every chunk of up to 2048 bytes.
                        int progress = (int) (sum * 1.0f / total * 100);
                        // 下载中
                        listener.onDownloading(progress);
                    }
                    fos.flush();
                    File downloadFile = new File(savePath,getNameFromUrl(url));
                    // When the rename fails, the listener gets a failure and the temporary file
                    // stays in the directory.
                    boolean renamed =temp.renameTo(downloadFile);
                    if (renamed) {
                        // 下载完成
                        listener.onDownloadSuccess(downloadFile);
                    } else {
                        listener.onDownloadFailed();
                    }
                } catch (Exception e) {
                    listener.onDownloadFailed();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * 判断下载目录是否存在，不存在则创建，返回目录的绝对路径
     */
    private String isExistDir(String saveDir) throws IOException {
        // 下载位置
        File downloadFile = new File(Environment.getExternalStorageDirectory(), saveDir);
        if (!downloadFile.exists()) {
            // A failed mkdirs is only logged; the path is returned anyway, and the problem shows
            // up when the temporary file cannot be created.
            boolean createDir = downloadFile.mkdirs();
            if (!createDir) {
                Log.e("hute","create dir failed path = "+downloadFile.getAbsolutePath());
            }
        }
        return downloadFile.getAbsolutePath();
    }


    /**
     * 从下载连接中解析出文件名
     */
    @NonNull
    private String getNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public interface OnDownloadListener {
        /**
         * 下载成功
         */
        void onDownloadSuccess(File file);

        /**
         * @param progress
         * 下载进度
         */
        void onDownloading(int progress);

        /**
         * 下载失败
         */
        void onDownloadFailed();
    }

}
