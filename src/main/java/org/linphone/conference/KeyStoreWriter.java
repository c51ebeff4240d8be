/*
 * Keeps a string value in a JSON file at alronor/alronor.keystore under the external storage root,
 * creating the directory and an empty file on construction. write replaces the whole file with a
 * one-entry object, so only the latest key written survives. read scans the top-level object for
 * the name and falls back to the given default on any failure.
 */
package org.linphone.conference;

import android.os.Environment;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.linphone.mediastream.Log;

public class KeyStoreWriter {
    private static final String fileName = "alronor.keystore";
    private static final String PATH = "alronor";
    private final File keyStore;
    public KeyStoreWriter() {
        File sdcard = Environment.getExternalStorageDirectory();
        File licensePath = new File(sdcard,PATH);
        // mkdirs returns false when the directory already exists, so the log line only marks a
        // fresh creation.
        boolean mkdirs = licensePath.mkdirs();
        if (mkdirs) {
            Log.i("hute create dir=",licensePath.getAbsolutePath()," result = "+mkdirs);
        }
        keyStore = new File(licensePath,fileName);
        if (!keyStore.exists()) {
            try {
                mkdirs = keyStore.createNewFile();
            } catch (IOException e) {
                Log.e(e.toString());
            }
            Log.i("hute create dir=",keyStore.getAbsolutePath()," result = "+mkdirs);
        }
    }

    public void write(String key,String value) {
        try {
            // Opening the stream truncates the file before the new object is written.
            FileOutputStream fileOutputStream = new FileOutputStream(keyStore);
            JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(fileOutputStream,"UTF-8"));
            jsonWriter.beginObject();
            jsonWriter.name(key).value(value);
            jsonWriter.endObject();
            jsonWriter.close();
        } catch (Exception e) {
            Log.e(e.toString());
        }
    }

    public String read(String key,String defaultValue) {
        try {
            FileInputStream fileInputStream = new FileInputStream(keyStore);
            JsonReader jsonReader =  new JsonReader(new InputStreamReader(fileInputStream,"UTF-8"));
            // A freshly created, empty file makes beginObject throw, so read returns the default
            // until write has run.
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
              String name = jsonReader.nextName();
              if (name.equals(key)) {
                  return jsonReader.nextString();
              }
            }
            jsonReader.endObject();
            jsonReader.close();
        } catch (Exception e) {
            Log.e(e.toString());
        }
        return defaultValue;
    }
}
