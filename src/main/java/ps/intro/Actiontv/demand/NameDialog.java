/*
 * Asks for a user name and saves the trimmed text under SP_COMMENT_USER_NAME when OK is pressed.
 * The builder is marked not cancelable and outside taps are ignored; with only a positive button
 * set, OK is the one button shown.
 */
package ps.intro.Actiontv.demand;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.R;

public class NameDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_name, null);
        final EditText nameField = view.findViewById(R.id.txt_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // An empty or whitespace-only entry is still saved, as an empty string.
                AppHelper.getPreferences(getActivity()).edit()
                        .putString("SP_COMMENT_USER_NAME", nameField.getText().toString().trim()).apply();
            }
        });
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        // Keeps a tap outside the window from closing the dialog without saving.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
