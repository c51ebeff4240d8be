/*
 * Appends a byte chunk to a file on external storage, and only while that storage is mounted. The
 * target folder is the storage root, or a sub-path under it, and is created if needed. The file
 * name defaults to "in.264". The method is static synchronized, so calls from different threads
 * take turns on the class lock and their chunks are not interleaved.
 */
package org.linphone.dongle.utils;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {

    public  static synchronized void writeFileToSDCard(@NonNull byte[] data,
                                                       @Nullable String path ,
                                                       @Nullable String fileName,
                                                       boolean needWrap,
                                                       int size) {

        // 执行读写文件操作
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String sd = "";
            // A null or empty path writes straight into the storage root.
            if (TextUtils.isEmpty(path)) {
                sd = Environment.getExternalStorageDirectory() + File.separator ;
            } else {
                sd = Environment.getExternalStorageDirectory() + File.separator + path
                        + File.separator ;
            }

            // 创建路径目录
            File dir = new File(sd);
            if (!dir.exists()) {
                // If the folder cannot be created, the call returns silently and nothing is
                // written.
                if (!dir.mkdirs()) {
                    return;
                }
            }
            File targetFile = null;
            if (TextUtils.isEmpty(fileName)) {
                // 获取文件对象
                targetFile = new File(sd + "in.264");
            } else {
                targetFile = new File(sd + fileName);
            }
                RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(targetFile, "rw");
                // Seeking to the current length makes each call append instead of overwriting from
                // offset 0.
                raf.seek(targetFile.length());
                // Only the first size bytes of data are written, so size must lie between 0 and
                // data.length.
                raf.write(data, 0, size);
                if (needWrap) {
                  // With needWrap, a newline follows the chunk, which makes text-like dumps
                  // line-based.
                  raf.write("\n".getBytes());
                }
                Log.d("file","保存的文件大小:" + targetFile.length());
            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                try {
                    if (raf != null) {
                        raf.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
