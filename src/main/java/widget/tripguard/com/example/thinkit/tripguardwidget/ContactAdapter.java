/*
 * Binds contact rows from the contacts provider and turns a row tap into an activity result that
 * carries one name and one phone number. For each bound row, bindView queries all phone numbers of
 * that contact, lists them under the name and sets a click listener. A contact with several
 * numbers gets a chooser dialog first. addToContactList puts the choice into the result under NAME
 * and NUMBER and finishes the given activity, so the caller reads those keys.
 */
package widget.tripguard.com.example.thinkit.tripguardwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends SimpleCursorAdapter{

    private final LayoutInflater layoutInflater;
    private int layout;
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    private Activity activity;

    /**
     * activity receives the result and is finished on a choice; the cursor may be null until a
     * loader swaps one in.
     */
    public ContactAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to, int flags, Activity activity){
        super(ctx, layout, c, from, to, flags);

        this.layoutInflater = LayoutInflater.from(ctx);
        this.layout = layout;
        this.activity = activity;
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        return (layoutInflater.inflate(layout, null)) ;
    }

    @Override
    public void bindView(View convertView, Context ctx, Cursor cursor) {
        // super.bindView fills the from/to mapped views first; the code below then sets the name
        // text again and adds the number list.
        super.bindView(convertView, ctx, cursor);

        final TextView nameTv = convertView.findViewById(R.id.textViewName);
        final TextView phoneTv = convertView.findViewById(R.id.textViewNumber);
        final List<String> tel = new ArrayList<>();

        // The cursor must expose the _ID and display name columns, or getColumnIndexOrThrow throws
        // IllegalArgumentException.
        int nameColumnIndex = cursor.getColumnIndexOrThrow
                (ContactsContract.Data.DISPLAY_NAME);
        int idColumnIndex = cursor.getColumnIndexOrThrow
                (ContactsContract.Data._ID);


        StringBuilder _tel = new StringBuilder();
        String id = cursor.getString(idColumnIndex);

        ContentResolver cr = ctx.getContentResolver();
        // A provider query runs on each bind, on the calling thread, and collects the numbers in
        // query order for both the dialog and the label.
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

        while (phones.moveToNext()) {
            String phoneNumber = phones.getString(
                    phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            tel.add(phoneNumber);
            _tel.append(phoneNumber+"\n");
        }
        phones.close();

        final String name = cursor.getString(nameColumnIndex);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(tel.size() > 1){
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(activity.getResources().getString(R.string.choose_tel_number));
                    // Item index which maps straight into tel, because the dialog items are built
                    // from that same list.
                    builder.setItems(tel.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            addToContactList(tel.get(which), name);
                        }
                    });
                    builder.create().show();
                }
                else{
                    // Reads index 0, so this path relies on the contact having at least one
                    // number, which the HAS_PHONE_NUMBER selection in GetContacts asks for.
                    addToContactList(tel.get(0), name);
                }
            }
        });

        nameTv.setText(name);
        phoneTv.setText(_tel.toString());
    }

    private void addToContactList(String number, String name){


        Intent returnIntent = new Intent();
        returnIntent.putExtra(NAME, name);
        returnIntent.putExtra(NUMBER, number);
        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.finish();
    }
}
