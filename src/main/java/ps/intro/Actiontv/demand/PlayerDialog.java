/*
 * Lets the user choose between two players, stored as 1 or 2 under SP_APPLICATION_PLAYER, using
 * two radio buttons and the layout's own OK and Cancel buttons. onCreateDialog preselects from the
 * stored value, and onClick saves the checked button, notifies the listener and dismisses.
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

import androidx.fragment.app.DialogFragment;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.R;

public class PlayerDialog extends DialogFragment implements View.OnClickListener {
    private RadioGroup playerGroup;
    private Button okButton, cancelButton;
    private int player = 1; // 1 for Exoplayer; 2 for VLC Player
    private PlayerListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_player, null);
        playerGroup = view.findViewById(R.id.rbtng_player);
        okButton = view.findViewById(R.id.btn_ok);
        cancelButton = view.findViewById(R.id.btn_cancel);

        // With no stored value the default is 2, which checks rbtn_vlc; a stored 0 checks
        // rbtn_exo, and any other value leaves both unchecked.
        player = AppHelper.getPreferences(getContext()).getInt("SP_APPLICATION_PLAYER", 2);
        if (player == 0) {
            playerGroup.check(R.id.rbtn_exo);
        }
        switch (player) {
            case 1:
                playerGroup.check(R.id.rbtn_exo);
                break;
            case 2:
                playerGroup.check(R.id.rbtn_vlc);
                break;
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return new AlertDialog.Builder(getContext()).setView(view).create();
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                // With no button checked nothing is saved, but onConfirm still runs.
                switch (playerGroup.getCheckedRadioButtonId()) {
                    case R.id.rbtn_exo:
                        AppHelper.getPreferences(getContext()).edit()
                                .putInt("SP_APPLICATION_PLAYER", 1).apply();
                        break;
                    case R.id.rbtn_vlc:
                        AppHelper.getPreferences(getContext()).edit()
                                .putInt("SP_APPLICATION_PLAYER", 2).apply();
                        break;
                }
                // Always passes 0; the chosen player is read from the preference. The listener
                // must be set before either button is pressed.
                listener.onConfirm(0);
                break;
            case R.id.btn_cancel:
                listener.onCancel();
                break;
            default:
                // Clicks from any other view return without dismissing.
                return;
        }
        dismiss();
    }

    public interface PlayerListener {
        void onConfirm(int player);

        void onCancel();
    }
}
