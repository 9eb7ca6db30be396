/*
 * Lists device contacts that have a phone number, sorted by display name, and lets the user pick
 * one. A CursorLoader queries the contacts provider off the main thread, and onLoadFinished hands
 * the cursor to ContactAdapter. The adapter's rows handle the pick and finish this activity with
 * the chosen name and number as its result. The up button acts like back, which finishes without
 * setting a result.
 */
package widget.tripguard.com.example.thinkit.tripguardwidget;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class GetContacts extends AppCompatActivity implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * _ID must be present because a cursor adapter needs an _id column, and ContactAdapter also
     * reads it to look up phone numbers.
     */
    private static final String[] PROJECTION = {ContactsContract.Contacts._ID,
            ContactsContract.Data.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY};

    private static final String[] FROM_COLUMNS = {ContactsContract.Contacts.DISPLAY_NAME_PRIMARY};

    private static final int[] TO_IDS = {
            R.id.textViewName
    };

    /**
     * Keeps only contacts with at least one phone number.
     */
    private static final String SELECTION =
            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
                    + "= 1";

    private static final String ORDER = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY;
    private static final int CONTACT_ID_INDEX = 0;

    private static final int LOOKUP_KEY_INDEX = 1;

    long mContactId;

    String mContactKey;

    Uri mContactUri;

    ListView mContactsList;

    private ContactAdapter mCursorAdapter;

    private String mSearchString;

    private String[] mSelectionArgs = {mSearchString};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_contacts);

        // Load results are delivered after onCreate returns, so the adapter created below is in
        // place when onLoadFinished swaps in the cursor.
        getLoaderManager().initLoader(0, null, this);

        mContactsList = findViewById(R.id.listContact);

        // Starts with a null cursor; rows appear once the loader delivers one.
        mCursorAdapter = new ContactAdapter(
                this,
                R.layout.contact_item_from_provider,
                null,
                FROM_COLUMNS,
                TO_IDS,
                0, this);

        mCursorAdapter.getCount();

        mContactsList.setAdapter(mCursorAdapter);

        mContactsList.setOnItemClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        mSelectionArgs[0] = "%" + ""+"%";
        return new CursorLoader(
                this,
                ContactsContract.Contacts.CONTENT_URI,
                PROJECTION,
                SELECTION,
                null,
                ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mCursorAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor the loader is about to close, so the list stops reading from it.
        mCursorAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
