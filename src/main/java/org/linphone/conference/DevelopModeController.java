/*
 * Treats a marker file named develop.mode, inside the alronor folder on external storage, as the
 * develop mode switch. openDevelopMode creates the folder and file when missing and reports
 * whether the file now exists. isDevelopMode only checks for the file, so the mode stays on until
 * the file is deleted.
 */
package org.linphone.conference;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.linphone.mediastream.Log;

public class DevelopModeController {
    private final static String PATH = "alronor";
    private final static String fileName = "develop.mode";

    public static boolean openDevelopMode() {
        File sdcard = Environment.getExternalStorageDirectory();
        File fileDir = new File(sdcard, PATH);
        // mkdirs returns false when the folder already exists, so the log appears only on creation
        // and the method carries on either way.
        boolean success = fileDir.mkdirs();
        if (success) {
            Log.i(ConstData.TAG + "create dir=", fileDir.getAbsolutePath(), " result = " + success);
        }
        File file = new File(fileDir, fileName);
        if (!file.exists()) {
            try {
                success = file.createNewFile();
            } catch (IOException e) {
                Log.e(e.toString());
            }
            Log.i(ConstData.TAG + "create dir=", file.getAbsolutePath(), " result = " + success);
        }
        // Returns the file's existence rather than the createNewFile result, so an already present
        // file yields true.
        return file.exists();
    }

    public static boolean isDevelopMode() {
        File sdcard = Environment.getExternalStorageDirectory();
        File fileDir = new File(sdcard, PATH);
        File file = new File(fileDir, fileName);
        return file.exists();
    }
}
