/*
 * Writes log lines to a file, one line per call, in append mode. The static ins method hands out
 * at most one handler per absolute path, so every caller that uses the same suffix writes through
 * the same synchronized log method.
 */
package org.linphone.conference;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.linphone.core.LinphoneLogHandler;

/**
 * Appends the collected log lines to getFilesDir() + fileSuffix, the folder MessengerService zips and uploads.
 * One handler per file.
 */
public class AlronorLogHandler implements LinphoneLogHandler {
    /**
     * Keyed by the full path, so different Context objects that give the same files directory
     * share one handler.
     */
    private static final Map<String, AlronorLogHandler> handlers = new HashMap<>();
    /**
     * Indexed by priority. With Android's log levels (VERBOSE is 2 and ASSERT is 7), priority 6
     * gives 'E' and priority 4 gives 'I'.
     */
    private static final String LEVELS = "??VDIWEA";
    private final File file;
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized log method.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private AlronorLogHandler(File file) {
        this.file = file;
    }

    public static synchronized AlronorLogHandler ins(Context context, String fileSuffix) {
        String path = context.getFilesDir().getAbsolutePath() + fileSuffix;
        AlronorLogHandler handler = handlers.get(path);
        if (handler == null) {
            handler = new AlronorLogHandler(new File(path));
            handlers.put(path, handler);
        }
        return handler;
    }

    @Override
    public synchronized void log(int priority, String tag, String message) {
        // Recreates the parent folder if it is missing before each write.
        file.getParentFile().mkdirs();
        // The file is opened and closed for every line, so each line reaches the file before the
        // call returns.
        try (FileWriter writer = new FileWriter(file, true)) {
            // An example line is "2024-01-01 12:00:00.000 W/tag: message".
            writer.write(format.format(new Date()) + " " + LEVELS.charAt(priority) + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            // On failure the line is dropped and only logcat records the error.
            android.util.Log.e("AlronorLogHandler", "cannot write " + file, e);
        }
    }
}
