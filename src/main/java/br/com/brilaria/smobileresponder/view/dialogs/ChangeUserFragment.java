/*
 * Shows a dialog where the user enters a new username, password and phone. On confirm it either
 * warns that a field is empty or hands the three values to CredentialsManager.logonChangeUser.
 * onCreateView must run before the confirm button can call validationAuth, because that method
 * reads the fields stored there.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;

public class ChangeUserFragment extends DialogFragment {
    /**
     * Input views captured in onCreateView and read again on each confirm click; they are null
     * before the view is created.
     */
    private EditText editUser;
    private EditText editPassword;
    private EditText editPhone;
    private Button btConfirm;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_user, container, false);

        editUser = (EditText) view.findViewById(R.id.change_user_username);
        editPassword = (EditText) view.findViewById(R.id.change_user_password);
        editPhone = (EditText) view.findViewById(R.id.change_user_phone);
        btConfirm = (Button) view.findViewById(R.id.change_user_confirm);
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validationAuth();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.change_user);
        return dialog;
    }

    /**
     * Reads all three fields on each click. An empty user, password or phone shows the
     * required-fields alert, whose only action dismisses that alert, and this dialog stays open
     * for correction. When all are filled, the logged unit and the remember-me flag are taken from
     * CredentialsManager as they stand, so only the user, password and phone change. This dialog
     * does not dismiss itself after the call.
     */
    private void validationAuth(){
        String user = editUser.getText().toString();
        String password = editPassword.getText().toString();
        String phone = editPhone.getText().toString();

        if(TextUtils.isEmpty(password) || TextUtils.isEmpty(user) || TextUtils.isEmpty(phone)){
            NavigationHelper.showAlertDialog(R.string.change_user_alert, R.string.change_user_fields_required,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
        }else{
            CredentialsManager.logonChangeUser(user, password, phone, CredentialsManager.getLoggedUnit(), CredentialsManager.isRememberMeActive());
        }
    }
}
