/*
 * Composes a message with an optional subject and required content, and hands it to
 * MessagesManager.sendMessage. The send click reads both fields from the current view, builds a
 * MessageInfo marked as sent, and dismisses the dialog right after handing it over.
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
import br.com.brilaria.smobileresponder.dataContracts.MessageInfo;
import br.com.brilaria.smobileresponder.manager.MessagesManager;

import java.util.Date;

public class NewMessageFragment extends DialogFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_newmessage, container, false);

        Button btnSend = view.findViewById(R.id.newmessage_send);
        btnSend.setOnClickListener(this);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.newmessage_title);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        EditText editSubject = getView().findViewById(R.id.newmessage_subject);
        String subject = editSubject.getText().toString();

        EditText editContent = getView().findViewById(R.id.newmessage_content);
        String content = editContent.getText().toString();

        // Only the content is checked, so an empty subject is accepted and sent as an empty
        // string. Empty content shows an alert and keeps the dialog open.
        if (content == null || content.length() == 0) {
            NavigationHelper.showAlertDialog(R.string.alert_newmessage_title, R.string.alert_newmessage_message_emptycontent, null);
        }
        else {
            MessageInfo newMessage = new MessageInfo(MessageInfo.Direction.Sent);
            newMessage.setSubject(subject);
            newMessage.setContent(content);
            // The date is taken when the send button is pressed, not when the dialog opened.
            newMessage.setDate(new Date());
            // The dialog dismisses right after this call returns, without waiting for any result.
            MessagesManager.sendMessage(newMessage, null);
            dismiss();
        }
    }
}
