/*
 * Asks for a mileage value on logoff. On confirm it parses the entered text, then either alerts
 * about an invalid mileage or passes the value to CredentialsManager.logoff and dismisses.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;

public class LogoffFragment extends DialogFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_logout, container, false);

        Button btnLogout = view.findViewById(R.id.logout_confirm);
        btnLogout.setOnClickListener(this);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.logout_title);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        EditText editMileage = getView().findViewById(R.id.logout_mileage);
        String s = editMileage.getText().toString();
        // Starting at 0 means empty or non-numeric text, which makes Integer.valueOf throw
        // NumberFormatException, falls through to the invalid-mileage alert.
        int mileage = 0;
        try {
            mileage = Integer.valueOf(s);
        }
        catch (NumberFormatException e) { }

        // Only positive whole numbers pass: "abc" and "" become 0 and "-5" stays negative, so all
        // three are rejected, while "1200" logs off with 1200.
        if (mileage <= 0) {
            NavigationHelper.showAlertDialog(R.string.alert_logout_title, R.string.alert_logout_message_invalidmileage,  null);
        }
        else {
            CredentialsManager.logoff(mileage);
            dismiss();
        }
    }
}
