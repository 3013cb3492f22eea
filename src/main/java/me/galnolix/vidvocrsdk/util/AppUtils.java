package me.galnolix.vidvocrsdk.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/** Helpers about the device that the SDK's screens and calls share. */
public final class AppUtils {
    private static final String PREFERENCES = "vidv_ocr_settings";
    private static final String LANGUAGE = "language";
    private AppUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /** The language the SDK's screens last ran in, or null. */
    public static String getSavedLanguage(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(LANGUAGE, null);
    }

    public static void saveLanguage(Context context, String language) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(LANGUAGE, language).apply();
    }

    /** The primary language subtag in lower case ("ar-EG" gives "ar"); blank when none is given. */
    public static String normalizeLanguage(String language) {
        if (language == null) {
            return "";
        }
        return language.trim().split("[-_]")[0].toLowerCase(Locale.ROOT);
    }

    /** The context with its resources in the given language. */
    public static Context wrapWithLanguage(Context context, String language) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(normalizeLanguage(language)));
        return context.createConfigurationContext(configuration);
    }
}
