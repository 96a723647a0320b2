/*
 * Key-value cache for a plugin, backed by one serialized HashMap file. The map is read lazily on
 * first access and then held in memory, and every write rewrites the whole file. Both public
 * methods are synchronized, so the lazy load and a rewrite never interleave.
 */
package com.qualetra.sdk;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * A plugin's cache, kept in the app's private files so it survives a restart. Values are stored
 * with Java serialization and come back as the class they were stored as.
 */
public class FlareSDKPluginStorage {

    private static final String LOG_TAG = "FlareSDKPluginStorage";

    private final File file;
    private HashMap<String, Object> cache;

    FlareSDKPluginStorage(Application application, String pluginName) {
        file = new File(application.getFilesDir(), "FlareSDK-" + pluginName + ".cache");
    }

    public synchronized <T> T getCacheObjectForKey(String key, Class<T> type) {
        Object value = load().get(key);
        // Absent keys and values of another class both give null.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public synchronized void setCacheObjectForKey(String key, Object value) {
        load().put(key, value);
        // The value stays in the in-memory map even if this write fails, for example on a
        // non-Serializable value, so this process still reads it back.
        try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file))) {
            output.writeObject(cache);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Couldn't write " + file, e);
        }
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> load() {
        if (cache == null) {
            // Assigned before reading, so an unreadable file leaves an empty map rather than null;
            // the next write then replaces that file.
            cache = new HashMap<>();
            if (file.exists()) {
                try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(file))) {
                    cache = (HashMap<String, Object>) input.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    Log.w(LOG_TAG, "Couldn't read " + file, e);
                }
            }
        }
        return cache;
    }
}
