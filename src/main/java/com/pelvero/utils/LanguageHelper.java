package com.pelvero.utils;

import android.content.Context;

/**
 * Reads strings in the language of the context the activity hands it.
 */
public class LanguageHelper {
    private static Context sContext = null;

    public static void initFromJava(Context context) {
        sContext = context;
    }

    public static String getString(int id) {
        return sContext.getString(id);
    }
}
