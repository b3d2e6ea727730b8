/*
 * Adds a free-text comment to the current event. The view wires its button to onClick, which reads
 * the text box: when it is empty it shows an alert and stays open, otherwise it passes the text to
 * EventsManager and closes.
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
import br.com.brilaria.smobileresponder.manager.EventsManager;

public class AddCommentFragment extends DialogFragment implements View.OnClickListener {
	
	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.dialog_addcomment, container, false);
		
		result.findViewById(R.id.addComment_execute).setOnClickListener(this);
		
		return result;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = super.onCreateDialog(savedInstanceState);
		
		result.setTitle(R.string.addComment_title);
		
		return result;
	}

	@Override
	public void onClick(View view) {
		String text = 
				((EditText)this
				.getView()
				.findViewById(R.id.addComment_content))
				.getText()
				.toString();
		
		// Only zero length is refused; text made only of spaces is not trimmed and is sent as
		// typed.
		if (text == null || text.length() == 0) { 
			NavigationHelper.showAlertDialog(R.string.alert_addComment_title, R.string.alert_addComment_invalidContent, null);
			return;
		}
		
		EventsManager.addComment(text);
		
		// Dismissal comes after the comment call, so the dialog closes only on accepted input.
		dismiss();
	}
}
