/*
 * Keeps two one-way flags in the default shared preferences. Each reads true until its setter
 * stores false, marking the first run or the first contact addition as done.
 */
package widget.tripguard.com.example.thinkit.tripguardwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyPreferences {
    private static final String FIRST_TIME_RUN = "FIRST_TIME_RUN";
    private static final String FIRST_TIME_CONTACT_ADDED = "FIRST_TIME_CONTACT_ADDED";
    private final SharedPreferences prefs;

    public MyPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean firstStart() {
        return prefs.getBoolean(FIRST_TIME_RUN, true);
    }

    public boolean firstTimeContactAdded() {
        return prefs.getBoolean(FIRST_TIME_CONTACT_ADDED, true);
    }

    public void setFirstTimeRun() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FIRST_TIME_RUN, false);
        // commit writes synchronously, so the flag is stored by the time this call returns.
        editor.commit();
    }

    public void setFirstTimeContactAdded() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FIRST_TIME_CONTACT_ADDED, false);
        editor.commit();
    }

}
