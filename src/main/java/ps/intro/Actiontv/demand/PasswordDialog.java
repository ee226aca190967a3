/*
 * Prompts for the package-lock password in one of four modes read from the MODE argument, then
 * reports a single boolean to the PasswordListener when OK is pressed. Modes 0 and 1 compare the
 * entry with the stored password, while modes 2 and 3 save the entry as the new password; the mode
 * also picks the title and hint text. Entries shorter than four characters after trimming fail in
 * every mode.
 */
package ps.intro.Actiontv.demand;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.R;

public class PasswordDialog extends DialogFragment {

    private EditText passwordField;
    private TextView hintView;
    private PasswordListener listener;
    private int mode; // 0: enter / 1: old password / 2: new password / 3: add password

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires an arguments Bundle; a missing MODE key reads as 0, the enter mode.
        mode = getArguments().getInt("MODE");

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_password, null);
        passwordField = view.findViewById(R.id.txt_password);
        hintView = view.findViewById(R.id.txt_hint);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view).setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // listener must be set through setListener beforehand; it receives the outcome of
                // checking or saving.
                listener.onResult(validateInput());
            }
        });

        // A mode outside 0 to 3 leaves the title and hint unset, and validateInput then returns
        // false.
        if (mode == 0) {
            builder.setTitle(R.string.txt_enter_password);
            hintView.setText(R.string.txt_enter_lock_password);
        } else if (mode == 1) {
            builder.setTitle(R.string.txt_change_password);
            hintView.setText(R.string.txt_enter_old_lock_password);
        } else if (mode == 2) {
            builder.setTitle(R.string.txt_change_password);
            hintView.setText(R.string.txt_enter_new_lock_password);
        } else if (mode == 3) {
            builder.setTitle(R.string.txt_enter_password);
            hintView.setText(R.string.txt_add_packages_lock_password);
        }


        return builder.create();
    }

    private boolean validateInput() {
        switch (mode) {
            case 0:
            case 1:
                return checkStoredPassword();
            case 2:
            case 3:
                return savePassword();
        }
        return false;
    }

    private boolean savePassword() {
        // Length is counted after trimming, so " 12 " counts as 2 and is rejected without a
        // message, while "1 2 3" counts 5 and is saved.
        if (passwordField.getText().toString().trim().length() < 4) return false;
        AppHelper.getPreferences(getContext()).edit().putString("SP_VAR_PACKAGES_LOCK_PASSWORD",
                passwordField.getText().toString().trim()).apply();
        return true;
    }

    private boolean checkStoredPassword() {
        String entered = passwordField.getText().toString().trim();
        if (entered.length() < 4) {
            // Only the check path shows this message; a short entry in the save modes just returns
            // false.
            Toast.makeText(getContext(), R.string.txt_enter_valid_password, Toast.LENGTH_SHORT).show();
            return false;
        }
        // When no password has been saved yet, the default given here is the one the entry must
        // match.
        String matching = AppHelper.getPreferences(getContext()).getString("SP_VAR_PACKAGES_LOCK_PASSWORD", "1234");
        if (entered.equals(matching))
            return true;
        return false;
    }

    public void setListener(PasswordListener listener) {
        this.listener = listener;
    }

    public interface PasswordListener {
        void onResult(boolean result);
    }
}
