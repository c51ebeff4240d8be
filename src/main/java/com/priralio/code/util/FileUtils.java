/*
 * Reads and writes whole files and assets through streams, and a finally block closes every stream
 * via CloseUtils. The readers pull all bytes through readAll before decoding. The writer and
 * copyFile first create the target file and its parent folders with createOrExistsFile. Failures
 * return null or false instead of throwing.
 */
package com.priralio.code.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class FileUtils {

    /**
     * @return the asset's text, or null if it is missing or unreadable
     */
    public static String readAssets2String(Context context, String assetName) {
        InputStream is = null;
        try {
            is = context.getAssets().open(assetName);
            // Asset text is always decoded as UTF-8.
            return new String(readAll(is), "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // This runs on success and on failure; if open failed, the stream is still null and
            // closeIO skips it.
            CloseUtils.closeIO(is);
        }
    }

    public static boolean isFileExists(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    /**
     * @return the file's text in the given charset, or null if it can't be read
     */
    public static String readFile2String(String filePath, String charsetName) {
        if (!isFileExists(filePath)) return null;
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            // The whole file is read into memory, then decoded with the caller's charset.
            return new String(readAll(is), Charset.forName(charsetName));
        } catch (IOException e) {
            return null;
        } finally {
            CloseUtils.closeIO(is);
        }
    }

    public static boolean writeFileFromString(String filePath, String content, boolean append) {
        // A missing file is created first, so appending to a new file simply writes from its
        // start; the content is always encoded as UTF-8.
        if (filePath == null || content == null || !createOrExistsFile(filePath)) return false;
        OutputStream os = null;
        try {
            os = new FileOutputStream(filePath, append);
            os.write(content.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            CloseUtils.closeIO(os);
        }
    }

    public static boolean createOrExistsDir(String dirPath) {
        if (dirPath == null) return false;
        File dir = new File(dirPath);
        // An existing path counts as success only if it is a directory; otherwise mkdirs creates
        // it along with any missing parents.
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    public static boolean createOrExistsFile(String filePath) {
        return filePath != null && createOrExistsFile(new File(filePath));
    }

    public static boolean createOrExistsFile(File file) {
        if (file == null) return false;
        // An existing path succeeds only if it is a regular file, so a directory of the same name
        // returns false.
        if (file.exists()) return file.isFile();
        File parent = file.getParentFile();
        // Parent folders are made first because createNewFile fails when they are missing; a bare
        // name with no parent skips this step.
        if (parent != null && !createOrExistsDir(parent.getPath())) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(File file) {
        // A missing file counts as deleted, while a directory is never deleted and returns false.
        return file != null && (!file.exists() || (file.isFile() && file.delete()));
    }

    public static boolean copyFile(String srcPath, String destPath) {
        // The destination is created with its folders before copying; an existing destination is
        // overwritten, because FileOutputStream opens it without append.
        if (!isFileExists(srcPath) || !createOrExistsFile(destPath)) return false;
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(srcPath);
            os = new FileOutputStream(destPath);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            CloseUtils.closeIO(is, os);
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        // read may fill less than the 8192-byte buffer and returns -1 at end of stream, so only
        // len bytes are written on each pass.
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
