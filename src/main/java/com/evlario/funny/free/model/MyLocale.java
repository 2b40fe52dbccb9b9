/*
 * Holds language and country in mutable statics, formats them as language_COUNTRY, and pushes them
 * into the default Locale and the application's resources.
 */
package com.evlario.funny.free.model;

import android.content.Context;
import android.content.res.Configuration;

import com.evlario.funny.free.MainApplication;

import java.util.Locale;

public class MyLocale {

    public static String        language       = "en";
    public static String        country        = "OT";

    public static String getLocale(){
        return language + "_" + country.toUpperCase();
    }

    public static void setLocale() {
        // Country "OT" becomes "US" here, so en/OT applies en_US while getLocale still reports
        // en_OT.
        Locale myLocale = new Locale(language, "OT".equals(country) ? "US" : country);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        Context context = MainApplication.getInstance().getApplicationContext();
        context.getResources().updateConfiguration(config, null);
    }
}
