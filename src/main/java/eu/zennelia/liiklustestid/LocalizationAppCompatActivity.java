/*
 * Base AppCompat activity that, on Android O and later, applies the app language to the base
 * context's resources just after attaching it, so subclasses inherit localized resources;
 * exceptions are only logged.
 */
package eu.zennelia.liiklustestid;

import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

import eu.zennelia.utils.ALog;

public class LocalizationAppCompatActivity extends AppCompatActivity {

    private static final String LOG_TAG = LocalizationAppCompatActivity.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context baseContext) {

        try {
            super.attachBaseContext(baseContext);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                LiiklustestidApplication.updateLanguage(baseContext.getResources());
            }
        }
        catch (Exception e) {

            ALog.e(LOG_TAG, "attachBaseContext", e);
        }
    }
}
