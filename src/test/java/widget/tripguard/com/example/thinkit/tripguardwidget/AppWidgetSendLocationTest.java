/*
 * Drives AppWidgetSendLocation by placing one widget instance with ShadowAppWidgetManager and
 * clicking its root layout, then checks which service or activity the tap started. TestPhone
 * grants the permissions and turns GPS on first, so each test changes one condition: contacts, SMS
 * permission or GPS.
 */
package widget.tripguard.com.example.thinkit.tripguardwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetSendLocationTest {

    private Application app;
    private ShadowAppWidgetManager homeScreen;
    private int widgetId;

    @Before
    public void setUp() {
        app = TestPhone.ready();
        homeScreen = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = homeScreen.createWidget(AppWidgetSendLocation.class, R.layout.app_widget_send_location);
    }

    private void tap() {
        homeScreen.getViewFor(widgetId).findViewById(R.id.appwidget_relative_layout).performClick();
        // Lets the work queued by the click run on the main looper before the test asserts
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void secondTapStartsSendSmsService() {
        new DbHelper(app).insertContact("Ann", "111");
        tap();
        // With a contact saved, the first tap starts nothing; only the second tap starts
        // SendSmsService.
        assertNull(shadowOf(app).getNextStartedService());
        tap();
        assertEquals(SendSmsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tapWithoutContactOrPermissionsOpensMainActivity() {
        tap();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.not_have_contact), ShadowToast.getTextOfLatestToast());

        new DbHelper(app).insertContact("Ann", "111");
        // Once a contact exists, a missing SEND_SMS permission still blocks sending: two taps
        // start no service and open MainActivity instead.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        tap();
        tap();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapWithLocationOffOpensLocationSettings() {
        new DbHelper(app).insertContact("Ann", "111");
        // Turning GPS off overrides TestPhone, so a single tap opens the location settings and
        // starts no service.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tap();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
