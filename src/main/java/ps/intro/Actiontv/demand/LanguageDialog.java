/*
 * Lets the user pick Arabic or English, stores the choice as an integer preference and switches
 * the locale through AppHelper. onCreateDialog preselects a radio button from the stored value, or
 * from the device language when nothing is stored; onClick handles the layout's own OK and Cancel
 * buttons, notifies the listener and dismisses.
 */
package ps.intro.Actiontv.demand;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.R;

public class LanguageDialog extends DialogFragment implements View.OnClickListener {
    private RadioGroup languageGroup;
    private Button okButton, cancelButton;
    /**
     * Overwritten from preferences in onCreateDialog, where 0 means no choice has been saved yet.
     */
    private int language = 2; // 1 for Arabic and 2 for English
    private LanguageListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_language, null);
        languageGroup = view.findViewById(R.id.rbtng_language);
        okButton = view.findViewById(R.id.btn_ok);
        cancelButton = view.findViewById(R.id.btn_cancel);

        language = AppHelper.getPreferences(getContext()).getInt("SP_APPLICATION_LANGUAGE", 0);
        // With no saved choice, a device language code containing "ar" preselects Arabic and
        // anything else English. The switch below matches only 1 or 2, so it leaves this default
        // alone.
        if (language == 0) {
            if (Locale.getDefault().getLanguage().contains("ar")) {
                languageGroup.check(R.id.rbtn_arabic);
            } else {
                languageGroup.check(R.id.rbtn_english);
            }
        }
        switch (language) {
            case 1:
                languageGroup.check(R.id.rbtn_arabic);
                break;
            case 2:
                languageGroup.check(R.id.rbtn_english);
                break;
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return new AlertDialog.Builder(getContext()).setView(view).create();
    }

    public void setListener(LanguageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                // If no button is checked, nothing is saved or applied, yet the toast and
                // onConfirm still run.
                switch (languageGroup.getCheckedRadioButtonId()) {
                    case R.id.rbtn_arabic:
                        AppHelper.setLocale(getContext(), "ar");
                        AppHelper.getPreferences(getContext()).edit()
                                .putInt("SP_APPLICATION_LANGUAGE", 1).apply();
                        break;
                    case R.id.rbtn_english:
                        AppHelper.setLocale(getContext(), "en");
                        AppHelper.getPreferences(getContext()).edit()
                                .putInt("SP_APPLICATION_LANGUAGE", 2).apply();
                        break;
                }
                // Shown for either saved choice, before the listener is told.
                Toast.makeText(getContext(), getResources().getText(R.string.txt_restart_application_apply_changes),
                        Toast.LENGTH_LONG).show();
                // Always passes 0 rather than the chosen language; the chosen value is in the
                // SP_APPLICATION_LANGUAGE preference. The listener must be set through setListener
                // before either button is pressed.
                listener.onConfirm(0);
                break;
            case R.id.btn_cancel:
                listener.onCancel();
                break;
            default:
                // Clicks from any other view return here without dismissing.
                return;
        }
        dismiss();
    }

    public interface LanguageListener {
        void onConfirm(int language);

        void onCancel();
    }
}
