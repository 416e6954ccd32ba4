package eu.zennelia.liiklustestid;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import eu.zennelia.utils.ALog;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import java.util.Locale;

/**
 * Application start: sets up ACRA, loads the stored Account and applies the chosen language.
 * ACRA runs silent and has no server address (no formUri), so the reports that ALog sends are
 * only handled on the device.
 */
@ReportsCrashes(
        formKey = "",
        mode = ReportingInteractionMode.SILENT
)
public class LiiklustestidApplication extends Application {

    private static final String LOG_TAG = LiiklustestidApplication.class.getSimpleName();

    /**
     * Application context for updateLanguage, which only gets Resources but must read the
     * language preference. Set in onCreate.
     */
    private static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // ACRA first, so ALog's silent reports work from here on.
        ACRA.init(this);

        appContext = getApplicationContext();

        Account.load(this);

        // The chosen language is applied at every start.
        try {
            updateLanguage(getResources());
        } catch (Exception e) {
            ALog.e(LOG_TAG, "onCreate.updateLanguage", e);
        }
    }

    /**
     * Applies the language chosen with Account.setLanguageCode (et, ru or en) to the default
     * Locale, which CommandXML.getLang and getAddress follow, and to res. With no language chosen
     * the device language stays.
     */
    public static void updateLanguage(Resources res) {
        if (appContext == null) return;

        String code = Account.getLanguageCode(appContext);
        if (TextUtils.isEmpty(code)) return;

        Locale locale = new Locale(code);
        Locale.setDefault(locale);

        Configuration config = new Configuration(res.getConfiguration());
        setConfigLocale(config, locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void setConfigLocale(Configuration config, Locale locale) {
        // setLocale exists from API 17; minSdk is 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
    }
}
