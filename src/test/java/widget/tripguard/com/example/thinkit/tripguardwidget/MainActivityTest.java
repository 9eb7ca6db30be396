/*
 * Checks MainActivity's contact list, first-start tour, enable switches, delete dialog and send
 * button under Robolectric. Results are read back through DbHelper, toasts, dialogs and recorded
 * intents. Most tests seed contacts with db.insertContact before TestPhone.startMain, which marks
 * the tour as already seen; the tour test builds the activity directly instead. The send test also
 * runs SendSmsService itself with a simulated GPS fix, then checks the SMS that was sent and the
 * broadcast to the widget.
 */
package widget.tripguard.com.example.thinkit.tripguardwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private DbHelper db;

    @Before
    public void setUp() {
        app = TestPhone.ready();
        db = new DbHelper(app);
    }

    /**
     * Builds a detached row from the adapter, which is enough for reading its text and firing its
     * listeners.
     */
    private static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listViewContacts);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Tour steps appear as TapTargetView overlays added to the decor view, so their count shows
     * whether a step is on screen.
     */
    private static int tapTargets(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int count = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) count++;
        }
        return count;
    }

    private static void tap(MainActivity activity, View anchor) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The newest overlay is the decor view's last child.
        View target = decor.getChildAt(decor.getChildCount() - 1);
        int[] at = new int[2];
        anchor.getLocationOnScreen(at);
        // Aims at the anchor's centre in screen coordinates. For example, an anchor at (100, 200)
        // that is 40 by 20 gives (120, 210).
        float x = at[0] + anchor.getWidth() / 2f, y = at[1] + anchor.getHeight() / 2f;
        // A down event followed by an up event at the same point, 10 ms apart, reads to
        // TapTargetView as a tap on its target.
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock 500 ms lets the overlay's dismiss animation finish and the next step
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void listsSavedContactsAndShowsNoticeOnlyWhenEmpty() {
        MainActivity empty = TestPhone.startMain();
        // With no saved contacts the notice is shown and the list is empty.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.textViewNotify).getVisibility());
        assertEquals(0, ((ListView) empty.findViewById(R.id.listViewContacts)).getAdapter().getCount());

        db.insertContact("Ann", "111");
        db.insertContact("Bob", "222");
        MainActivity activity = TestPhone.startMain();
        // With contacts saved, the notice is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewNotify).getVisibility());
        assertEquals(2, ((ListView) activity.findViewById(R.id.listViewContacts)).getAdapter().getCount());
        assertEquals("Bob", text(row(activity, 1), R.id.textViewName));
        assertEquals("222", text(row(activity, 1), R.id.textViewNumber));
        // Newly inserted contacts start enabled, so their switch is checked.
        assertTrue(((Switch) row(activity, 1).findViewById(R.id.switchContact)).isChecked());
    }

    @Test
    public void firstStartToursWithSampleRowThenDropsItAndHelpMenuShowsTourAgain() {
        // Building directly leaves the first-start flags unset, so the tour runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first-start flag is cleared as soon as the tour begins.
        assertFalse(new MyPreferences(app).firstStart());
        ListView list = activity.findViewById(R.id.listViewContacts);
        // During the tour the list shows a sample row whose name is the R.string.name text.
        View sample = list.getChildAt(0);
        assertEquals(app.getString(R.string.name), text(sample, R.id.textViewName));
        // The four anchors are listed in the tour's order; each step shows exactly one overlay
        // until it is tapped.
        for (View anchor : new View[]{activity.findViewById(R.id.fab), activity.findViewById(R.id.buttonSendSmsWithLocation),
                sample.findViewById(R.id.textViewName), sample.findViewById(R.id.switchContact)}) {
            assertEquals(1, tapTargets(activity));
            tap(activity, anchor);
        }
        assertEquals(0, tapTargets(activity));
        // Once the tour ends, the sample row is removed and the adapter is empty.
        assertEquals(0, list.getAdapter().getCount());

        // The help menu item starts the tour again on demand.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(1, tapTargets(activity));
    }

    @Test
    public void switchStoresEnableAtOnce() {
        db.insertContact("Ann", "111");
        db.insertContact("Bob", "222");
        MainActivity activity = TestPhone.startMain();
        ((Switch) row(activity, 0).findViewById(R.id.switchContact)).setChecked(false);
        List<ContactRecord> forSms = db.getAllCotactForSMS();
        assertEquals(1, forSms.size());
        assertEquals("Bob", forSms.get(0).getName());
    }

    @Test
    public void longPressDeletesAfterConfirmAndCancelKeeps() {
        db.insertContact("Ann", "111");
        MainActivity activity = TestPhone.startMain();
        row(activity, 0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel must keep the contact. Idling lets the dialog's click handling run before the
        // check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, db.getAllCotacts().size());

        row(activity, 0).performLongClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.getAllCotacts().size());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewContacts)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNotify).getVisibility());
        assertEquals(app.getString(R.string.delete_contact), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressSendsLocationToEnabledContactsAndTellsWidget() {
        db.insertContact("Ann", "111");
        db.insertContact("Bob", "222");
        db.insertContact("Cid", "333");
        // Cid is row 2 because getAllCotacts is expected to return rows in insertion order;
        // disabling him leaves Ann and Bob.
        db.updateEnable(db.getAllCotacts().get(2).getId(), 0);
        MainActivity activity = TestPhone.startMain();

        // A short click only shows a hint; sending needs a long press.
        activity.findViewById(R.id.buttonSendSmsWithLocation).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.to_send_sms_long_click), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.buttonSendSmsWithLocation).performLongClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SendSmsService.class.getName(), started.getComponent().getClassName());

        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and started by hand.
        SendSmsService service = Robolectric.buildService(SendSmsService.class, started).create().startCommand(0, 1).get();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(-73.25);
        // Delivers a fix to the listener that onStartCommand registered. Idling runs the callback,
        // which is posted to the main looper.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the last message is checked: it goes to Bob's 222, and the disabled Cid gets none.
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("222", sms.getDestinationAddress());
        assertTrue(sms.getText().contains("45.5,-73.25"));
        // The widget notice is the most recent broadcast and names AppWidgetSendLocation
        // explicitly.
        Intent told = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(SendSmsService.SMS_WAS_SENT, told.getAction());
        assertEquals(AppWidgetSendLocation.class.getName(), told.getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sendWithoutEnabledContactOpensPicker() {
        db.insertContact("Ann", "111");
        // With the only contact disabled, a long press must open GetContacts with the
        // not_have_contact toast instead of starting the service.
        db.updateEnable(db.getAllCotacts().get(0).getId(), 0);
        MainActivity activity = TestPhone.startMain();
        activity.findViewById(R.id.buttonSendSmsWithLocation).performLongClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.not_have_contact), ShadowToast.getTextOfLatestToast());
        assertEquals(GetContacts.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingPermissionIsExplainedAndRequestedAndBlocksSending() {
        // The permission is denied before the activity starts, so the long press shows the
        // rationale dialog instead of sending.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        db.insertContact("Ann", "111");
        MainActivity activity = TestPhone.startMain();
        activity.findViewById(R.id.buttonSendSmsWithLocation).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.why_send_sms), shadowOf(dialog).getMessage().toString());
        // Confirming the rationale makes the activity request SEND_SMS.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.SEND_SMS, requested[0]);
    }

    @Test
    public void locationOffOpensLocationSettings() {
        // With GPS off, the add button opens the location settings with the turn_on_gps toast
        // instead of the picker.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = TestPhone.startMain();
        activity.findViewById(R.id.fab).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.turn_on_gps), ShadowToast.getTextOfLatestToast());
    }
}
