/*
 * Loads the whole asset into memory in the constructor, so a missing asset surfaces at once as the
 * IOException from open.
 */
package com.qualetra.sdk.json;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a JSON file from the app's assets as UTF-8 text.
 */
public class JSONAssetReader {

    private final String jsonString;

    public JSONAssetReader(AssetManager assetManager, String path) throws IOException {
        try (InputStream input = assetManager.open(path)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            // Decoding once, after all bytes are collected, keeps intact a multibyte UTF-8
            // character that straddles two 4096-byte reads.
            jsonString = output.toString("UTF-8");
        }
    }

    public String getJsonString() {
        return jsonString;
    }
}
