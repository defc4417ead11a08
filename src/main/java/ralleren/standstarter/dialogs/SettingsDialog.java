/*
 * Edits the server URL and the SDHS host and port in a dialog that opens over LoginActivity as
 * soon as it is built. The constructor fills the fields from the static values in AppConstants. On
 * Done, onClick checks the input, writes each changed value back to AppConstants, stores it
 * through AppSharedPreferences, closes the dialog and calls the activity's newAddress. Cancel only
 * closes the dialog and leaves AppConstants as it was.
 */
package ralleren.standstarter.dialogs;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import ralleren.standstarter.R;
import ralleren.standstarter.activities.LoginActivity;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.classes.AppSharedPreferences;

public class SettingsDialog implements View.OnClickListener {

    public static String TAG = "SettingsDialog";
    LoginActivity context;
    Dialog dialog;
    Button btn_done, btn_cancel;
    EditText SERVER_URL, SDHS_URL, SDHS_PORT;

    public SettingsDialog(final LoginActivity context) {
        dialog = new Dialog(context);
        this.context = context;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_settings);
        SERVER_URL = dialog.findViewById(R.id.SETTINGS_SERVER_TEXT);
        SDHS_URL = dialog.findViewById(R.id.SETTINGS_SDHS_TEXT);
        SDHS_PORT = dialog.findViewById(R.id.SETTINGS_SDHS_PORT_TEXT);
        SERVER_URL.setText(AppConstants.SERVER_URL);
        SDHS_URL.setText(AppConstants.SDHS_URL);
        // SDHS_PORT is an object here and toString turns it into the field text, so it must be
        // non-null when the dialog is built.
        SDHS_PORT.setText(AppConstants.SDHS_PORT.toString());
        btn_done = (Button) dialog.findViewById(R.id.SETTINGS_DONE_BUTTON);
        btn_cancel = dialog.findViewById(R.id.SETTINGS_CANCEL_BUTTON);
        btn_done.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        // This runs after setContentView so that the dialog spans the screen width and is only as
        // tall as its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v == btn_done) {
            // All three fields must be non-empty before anything is saved; otherwise the else
            // branch marks each empty field and the dialog stays open.
            if (!SERVER_URL.getText().toString().equals("")
                    && !SDHS_URL.getText().toString().equals("")
                    && !SDHS_PORT.getText().toString().equals("")) {
                // The server URL is saved on its own and before the port check, so a changed
                // server URL is already stored even when the port check below returns early.
                if (!AppConstants.SERVER_URL.equals(SERVER_URL.getText().toString())) {
                    AppConstants.SERVER_URL = SERVER_URL.getText().toString();
                    AppSharedPreferences.setPrimarySDHSAPIUrl(dialog.getContext());
                }
                // Both values are compared as text, so a port typed as "080" differs from the
                // stored 80, takes this branch and is stored again as 80 after parsing.
                if (!AppConstants.SDHS_URL.equals(SDHS_URL.getText().toString())
                        || !String.valueOf(AppConstants.SDHS_PORT).equals(SDHS_PORT.getText().toString())) {
                    // The port must be a number from 0 to 65535; otherwise the field gets its error
                    // and the dialog stays open.
                    if (!SDHS_PORT.getText().toString().matches("[0-9]{1,5}")
                            || Integer.parseInt(SDHS_PORT.getText().toString()) > 65535) {
                        SDHS_PORT.setError("Please enter a port from 0 to 65535");
                        return;
                    }
                    AppConstants.SDHS_URL = SDHS_URL.getText().toString();
                    AppConstants.SDHS_PORT = Integer.valueOf(SDHS_PORT.getText().toString());
                    AppSharedPreferences.setPrimarySDHSIP(dialog.getContext());
                }
                // This is reached only when every check passed, and newAddress runs after
                // dismissal whether or not any value changed.
                dialog.dismiss();
                context.newAddress();
            } else {
                if (SERVER_URL.getText().toString().equals(""))
                    SERVER_URL.setError("This field cannot be empty");
                if (SDHS_URL.getText().toString().equals(""))
                    SDHS_URL.setError("This field cannot be empty");
                if (SDHS_PORT.getText().toString().equals(""))
                    SDHS_PORT.setError("This field cannot be empty");
            }
        } else if (v == btn_cancel) dialog.dismiss();
    }


}
