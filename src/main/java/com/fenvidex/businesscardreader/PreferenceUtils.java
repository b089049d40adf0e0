/*
 * Reads the values of the default shared preferences that the settings screen writes. Languages
 * are returned as one string joined by commas, with English as the fallback.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Set;

/** Reads the values of the settings screen (PreferencesActivity). */
public class PreferenceUtils {
    public static final String DEFAULT_LANGUAGE = "English";

    public static boolean getBooleanFlag(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /** The chosen recognition languages joined by ",", in the order of the settings list. */
    public static String getRecognitionLanguages(Context context, String key) {
        // With no stored set, or an empty one, the default language is returned.
        Set<String> chosen = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(key, null);
        if (chosen == null || chosen.isEmpty())
            return DEFAULT_LANGUAGE;
        StringBuilder sb = new StringBuilder();
        // The output follows the order of the resource array, not the order of the set. For
        // example, the set {German, English} gives "English,German" when English comes first in
        // the array.
        for (String language : context.getResources().getStringArray(R.array.recognition_languages_values)) {
            if (chosen.contains(language))
                sb.append(sb.length() > 0 ? "," : "").append(language);
        }
        // A set that holds only values missing from the array also falls back to the default.
        return sb.length() > 0 ? sb.toString() : DEFAULT_LANGUAGE;
    }
}
