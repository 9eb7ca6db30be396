/*
 * Tests adding contacts through the GetContacts picker under Robolectric. setUp registers a
 * contacts provider holding three phone-book contacts, starts MainActivity, taps the add button
 * and keeps the intent it asked to start. Each test builds the picker from that intent, clicks a
 * row, then hands the picker's result back to MainActivity with receiveResult. It then checks
 * DbHelper's table, the toast and MainActivity's list.
 */
package widget.tripguard.com.example.thinkit.tripguardwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import contacts.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

    private Application app;
    private MainActivity main;
    private Intent pickerIntent;

    @Before
    public void setUp() {
        app = TestPhone.ready();
        // Registers ContactsProviderStub under the contacts authority, so the inserts below and
        // the picker's queries reach it.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // The contacts go in out of name order, and Carl has no number. The row checks below then
        // show the picker sorting by name and leaving Carl out: Ann becomes row 0, Zoe row 1, and
        // there are two rows.
        addPhoneContact("Zoe", "555", "556");
        addPhoneContact("Carl");
        addPhoneContact("Ann", "111");
        main = TestPhone.startMain();
        main.findViewById(R.id.fab).performClick();
        // Robolectric only records the started intent without launching the activity, so
        // openPicker builds the picker from it.
        pickerIntent = shadowOf(main).getNextStartedActivity();
    }

    private void addPhoneContact(String name, String... numbers) {
        ContentResolver resolver = app.getContentResolver();
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, name);
        // The returned URI ends with the new contact's row id, which each phone row stores as
        // CONTACT_ID.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact));
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        }
    }

    /** Opens the picker that the add button asked for and waits until its loader has listed the contacts. */
    private ListView openPicker() {
        GetContacts picker = Robolectric.buildActivity(GetContacts.class, pickerIntent).setup().get();
        ListView list = picker.findViewById(R.id.listContact);
        // The loader finishes off the main thread, so this polls up to 100 times at 20 ms each,
        // about 2 seconds, idling the main looper so delivered results reach the adapter. If the
        // list is still empty, later asserts fail.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    private void returnPick(ListView list) {
        // The list was inflated by the picker, so its context is the picker activity.
        Activity picker = (Activity) list.getContext();
        // A pick must finish the picker before its result is handed back.
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and data to MainActivity as if the system had returned
        // them.
        shadowOf(main).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static View row(ListView list, int position) {
        // A null convertView gives a fresh row each call. Clicks on it reach the listeners the
        // adapter sets, even though the row is never attached to the list.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void picksContactWithOneNumberOnceAndListsIt() {
        assertEquals(GetContacts.class.getName(), pickerIntent.getComponent().getClassName());
        ListView list = openPicker();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ann", ((TextView) row(list, 0).findViewById(R.id.textViewName)).getText().toString());
        // Zoe's two numbers share one text view, each followed by a newline.
        assertEquals("555\n556\n", ((TextView) row(list, 1).findViewById(R.id.textViewNumber)).getText().toString());

        row(list, 0).performClick();
        returnPick(list);
        assertEquals(app.getString(R.string.contact_added), ShadowToast.getTextOfLatestToast());
        List<ContactRecord> saved = new DbHelper(app).getAllCotacts();
        assertEquals(1, saved.size());
        assertEquals("111", saved.get(0).getNumber());
        assertEquals(1, ((ListView) main.findViewById(R.id.listViewContacts)).getAdapter().getCount());

        // Picking Ann a second time must leave the table at one row, so a duplicate is not stored.
        list = openPicker();
        row(list, 0).performClick();
        returnPick(list);
        assertEquals(1, new DbHelper(app).getAllCotacts().size());
    }

    @Test
    public void contactWithSeveralNumbersAsksWhichOne() {
        ListView list = openPicker();
        row(list, 1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the second number, 556, following the order in which the numbers were
        // inserted.
        shadowOf(dialog).clickOnItem(1);
        returnPick(list);
        List<ContactRecord> saved = new DbHelper(app).getAllCotacts();
        assertEquals("Zoe", saved.get(0).getName());
        assertEquals("556", saved.get(0).getNumber());
    }

    @Test
    public void leavingPickerWithoutPickAddsNothing() {
        openPicker();
        // A cancelled result with no data must only show the not_allowed toast and save nothing.
        shadowOf(main).receiveResult(pickerIntent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.not_allowed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DbHelper(app).getAllCotacts().size());
    }
}
