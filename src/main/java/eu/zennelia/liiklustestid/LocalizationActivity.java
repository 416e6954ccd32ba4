/*
 * Base plain activity that, on Android O and later, applies the app language to the base context's
 * resources just after attaching it; any exception is logged rather than rethrown.
 */
package eu.zennelia.liiklustestid;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import eu.zennelia.utils.ALog;

public class LocalizationActivity extends Activity {

    private static final String LOG_TAG = LocalizationActivity.class.getSimpleName();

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
