package com.bi.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Applies an app language to a context's resources.
 */
public class LocaleHelper {

    /**
     * For Activity.attachBaseContext: the context to attach, set to language.
     */
    public static Context onAttach(Context context, String language) {
        return setLocale(context, language);
    }

    /**
     * Makes lang the default locale and the locale of the context's resources. From Android N on,
     * the returned context carries the new configuration; on older versions context itself is
     * updated and returned.
     */
    @SuppressWarnings("deprecation")
    public static Context setLocale(Context context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return context.createConfigurationContext(config);
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context;
    }
}
