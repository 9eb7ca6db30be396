/*
 * Shows an explanation dialog and, when its single button is pressed, asks the hosting activity to
 * request one permission. newInstance stores the message and the permission name in the fragment
 * arguments, and onCreateDialog reads them back.
 */
package widget.tripguard.com.example.thinkit.tripguardwidget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class FragmentDialogGenerator extends DialogFragment {

    public static FragmentDialogGenerator newInstance(String text, String perm){
        FragmentDialogGenerator fragment = new FragmentDialogGenerator();
        Bundle args = new Bundle();
        args.putString("text", text);
        fragment.setArguments(args);
        // This still reaches onCreateDialog, because setArguments keeps this same Bundle object.
        args.putString("perm", perm);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String text = getArguments().getString("text");
        final String permission = getArguments().getString("perm");

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getResources().getString(R.string.important))
                .setMessage(text)
                .setPositiveButton(getResources().getString(R.string.i_understand) ,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Request code 0 is the value the activity's permission-result callback
                        // receives.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{permission},0);

                    }
                })
                .create();
    }
}
