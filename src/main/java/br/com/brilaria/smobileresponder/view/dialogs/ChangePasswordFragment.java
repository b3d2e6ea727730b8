/*
 * Changes the password through CredentialsManager from a three-field form. onClick reads the
 * current, new and confirmation fields and checks them in order. For the first failing check it
 * shows that check's alert and leaves the dialog open. Only when all checks pass does it hand the
 * current and new passwords on and close.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;

public class ChangePasswordFragment extends DialogFragment implements View.OnClickListener {

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.dialog_changepassword, container, false);
		
		result.findViewById(R.id.changepassword_send).setOnClickListener(this);
		
		return result;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = super.onCreateDialog(savedInstanceState);

		result.setTitle(R.string.changepassword_title);

		return result;
	}

	@Override
	public void onClick(View view) {
		String password = 
				((EditText)this
				.getView()
				.findViewById(R.id.changepassword_password))
				.getText()
				.toString();
		String newPassword = 
				((EditText)this
				.getView()
				.findViewById(R.id.changepassword_newpassword))
				.getText()
				.toString();
		String confirmPassword = 
				((EditText)this
				.getView()
				.findViewById(R.id.changepassword_confirmpassword))
				.getText()
				.toString();
		
		// Checks run current, then new, then match, so with every field empty the user sees only
		// the empty-password alert.
		if (password == null || password.length() == 0) {
			NavigationHelper.showAlertDialog(R.string.alert_changepassword_title, R.string.alert_changepassword_message_emptypassword, null);
			return;
		}
		
		if (newPassword == null || newPassword.length() == 0) {
			NavigationHelper.showAlertDialog(R.string.alert_changepassword_title, R.string.alert_changepassword_message_emptynewpassword, null);
			return;
		}
		
		// The match test is an exact, case-sensitive equals against the new password, which is
		// already known to be non-empty here.
		if (confirmPassword == null || !newPassword.equals(confirmPassword)) {
			NavigationHelper.showAlertDialog(R.string.alert_changepassword_title, R.string.alert_changepassword_message_passwordnotmatch, null);
			return;
		}
		
		CredentialsManager.changePassword(password, newPassword);
		
		// The dialog closes right after changePassword returns; this method shows no result of its
		// own.
		dismiss();
	}
}
