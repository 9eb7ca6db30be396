package widget.tripguard.com.example.thinkit.tripguardwidget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The phone the tests start the app on: every permission the app asks for granted, GPS on. */
final class TestPhone {

    static Application ready() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return app;
    }

    /** Starts MainActivity from the launcher, past its first-start tour. */
    static MainActivity startMain() {
        MyPreferences preferences = new MyPreferences(RuntimeEnvironment.getApplication());
        preferences.setFirstTimeRun();
        preferences.setFirstTimeContactAdded();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
