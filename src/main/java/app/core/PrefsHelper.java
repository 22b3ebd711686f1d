/*
 * Keeps one shared instance, created on first use with double-checked locking, holding the private
 * preferences file named after the package. It opens the file through the application context, so
 * the first caller's context is not held.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the app's shared preferences.
 */
public class PrefsHelper {
    public static volatile PrefsHelper instance = null;
    public SharedPreferences preferences;

    public static PrefsHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (PrefsHelper.class) {
                if (instance == null) {
                    instance = new PrefsHelper(context);
                }
            }
        }
        return instance;
    }

    public PrefsHelper(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
