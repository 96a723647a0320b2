package com.qualetra.sdk;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Utility functions used throughout the SDK
public class FlareSDKUtil {
    private static final String LOG_TAG = "FlareSDKUtil";
    private static final String DEFAULT_PAYLOAD_PARAMETER = "fg_payload";

    /**
     * Replaces all patterns of the form %key% in pattern with the corresponding value from payload.
     * If the value is not defined in payload, the %key% is replaced with an empty string.
     *
     * @param pattern the pattern to be resolved
     * @param payload payload dictionary used for substitution, may be null
     * @return the resolved pattern
     */
    public static String processEventPattern(String pattern, Map<String, Object> payload) {
        // A key is everything between two percent signs and cannot itself contain one. For example
        // "lvl_%level%" with level=3 gives "lvl_3", and "%%" looks up the empty key.
        Pattern r = Pattern.compile("%([^%]*)%");
        Matcher m = r.matcher(pattern);
        StringBuffer sb = new StringBuffer();
        while (m.find())  {
            Object value = (payload != null) ? payload.get(m.group(1)) : null;
            // Values are quoted so that a '$' or '\' in them is inserted literally instead of
            // being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value.toString() : ""));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static boolean isOptionalConfigFlagSet(Map<String, Object> config, String key) {
        boolean flagValue = false;

        // Only a real Boolean counts; the string "true" or any other type yields false.
        if (config != null && config.get(key) != null && config.get(key) instanceof Boolean) {
            flagValue = (Boolean) config.get(key);
        }
        return flagValue;
    }

    public static void addEntriesFromSecondMapIfNotInFirstMap(Map<String, Object> first, Map<String, Object> second) {
        for (Map.Entry<String, Object> entry : second.entrySet()) {
            if (!first.containsKey(entry.getKey())) {
                // Keys already in first keep their value. Every copied value must be a String, or
                // the cast throws ClassCastException.
                first.put(entry.getKey(), (String) entry.getValue());
            }
        }
    }

    // Returns the Base64-decoded value of the payload query parameter, or null if absent or not
    // Base64. An opaque URI such as "2018-01-01 12:00:00" or "mailto:a@b" has no query parameters.
    public static String processUrl(Uri uri) {
        String target = null;
        if (uri != null && uri.isHierarchical()) {
            String payload = uri.getQueryParameter(DEFAULT_PAYLOAD_PARAMETER);
            if (payload != null) {
                try {
                    // Malformed Base64 throws IllegalArgumentException and leaves target null.
                    byte[] data = Base64.decode(payload, Base64.DEFAULT);
                    target = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException ignore) {}
            }
        }
        return target;
    }

    /**
     * The pattern must capture the key in group 1 and the value in group 2. Matches with an empty
     * key or value are skipped, and a later match for the same key overwrites an earlier one.
     */
    public static void addToMap( Map<String, Object> map, String urlParams, String pattern, boolean debugLoggingEnabled) {
        if ( (urlParams == null) || (urlParams.length() == 0) ) {
            return;
        }

        if (debugLoggingEnabled) {
            Log.d(LOG_TAG, "addToMap for input: " + urlParams);
        }

        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(urlParams);
        while (m.find()) {
            // groupCount reports the groups in the pattern, not in this match.
            if (m.groupCount() >= 2) {
                String key = m.group(1);
                String value = m.group(2);
                if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                    map.put(key, value);
                    if (debugLoggingEnabled) {
                        Log.d(LOG_TAG, "success for : " + key + "=" + value);
                    }
                }
            }
        }
    }

    public static int getHashFromMap(Map<String, Object> m) {
        List<String> sortedKeys = new ArrayList<String>(m.keySet());
        // Keys are sorted so the result does not depend on map iteration order.
        Collections.sort(sortedKeys);
        String tmp = "";
        for (String key : sortedKeys) {
            // Keys and values are joined without separators, so {"ab":"c"} and {"a":"bc"} hash the
            // same.
            tmp = tmp + (key == null ? "" : key);
            tmp = tmp + (m.get(key) == null ? "" : m.get(key));
        }
        return tmp.hashCode();
    }
}
