/*
 * Attaches a media stream to the current event with a required comment. The caller hands the
 * stream and its MIME type to setMedia before the user confirms. onClick then checks the comment,
 * closes the dialog and adds a comment naming the logged-in user and the current time. It sends
 * the media with the same comment and then drops its references to the stream and type.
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
import br.com.brilaria.smobileresponder.manager.EventsManager;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AttachMediaFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Set by setMedia and cleared after each accepted confirm, so each attach needs a new setMedia
	 * call.
	 */
	private InputStream fileData;
	private String mimeType;
	
	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.dialog_attachmedia, container, false);
		
		result.findViewById(R.id.attachMedia_execute).setOnClickListener(this);
		
		return result;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = super.onCreateDialog(savedInstanceState);
		
		result.setTitle(R.string.attachMedia_title);
		
		return result;
	}

	@Override
	public void onClick(View view) {
		String comment = 
				((EditText)this
				.getView()
				.findViewById(R.id.attachMedia_comment))
				.getText()
				.toString();
		
		if (comment == null || comment.length() == 0) {
			NavigationHelper.showAlertDialog(R.string.alert_attachMedia_title, R.string.alert_attachMedia_invalidContent, null);
			return;
		}
		
		dismiss();
		
		// The timestamp pattern gives day/month/year and 24-hour time with seconds, using the
		// device's default locale.
		EventsManager.addComment((String.format("Anexo adicionado por %s em %s. Comentário: %s",
				CredentialsManager.getLoggedUsername(),
				new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date()),				
				comment)));
		
		EventsManager.attatchMedia(fileData, mimeType, comment);
		
		fileData = null;
		mimeType = null;
	}

	public void setMedia(InputStream fileData, String mimeType) {
		this.fileData = fileData;
		this.mimeType = mimeType;
	}
}
