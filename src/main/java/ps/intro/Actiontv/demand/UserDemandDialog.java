/*
 * Shows a dialog with one text field, and when its OK button is pressed sends the trimmed text to
 * the server as a "demand" request through ApiClient. onCreateDialog builds the view and wires the
 * button to sendDemand. sendDemand packs the text into a JSON request and, on success, shows the
 * reply's "message" field as a long toast. A failed network call gives the user no feedback.
 */
package ps.intro.Actiontv.demand;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import com.androidnetworking.error.ANError;
import ps.intro.Actiontv.ApiClient;
import ps.intro.Actiontv.Application;
import ps.intro.Actiontv.R;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class UserDemandDialog extends DialogFragment{

    /**
     * Called only from the OK button; the title arrives already trimmed, and an empty title is
     * still sent.
     */
    private void sendDemand(String title){

        // Spaces become %20 before encoding, so "new movie" is encoded as the bytes of
        // "new%20movie".
        title = title.replaceAll(" ", "%20");

        JSONObject request = new JSONObject();
        try{
            request.put("mode", "demand");
            // getBytes() uses the platform default charset, and Base64.DEFAULT wraps long output
            // and ends it with a newline.
            request.put("title", "base64:"+Base64.encodeToString(title.getBytes(), Base64.DEFAULT));
        }catch(JSONException e){
            e.printStackTrace();
        }

        ApiClient.getInstance().sendRequest(request, new ApiClient.ApiObjectCallback() {
            @Override
            public void onError(ANError error) {

            }

            @Override
            public void onSuccess(JSONObject data) {
                try{
                    // Uses the application context because the reply can arrive after the dialog
                    // has closed; a reply without "message" throws and is only logged.
                    Toast.makeText(Application.getContext(), ""+data.getString("message"), Toast.LENGTH_LONG).show();
                }catch(JSONException e){
                    Log.e("USER_DEMAND_ERR", ""+e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_user_demands, null);
        EditText txtName = view.findViewById(R.id.txt_name);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id){
                sendDemand(txtName.getText().toString().trim());
            }
        });

        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
}
