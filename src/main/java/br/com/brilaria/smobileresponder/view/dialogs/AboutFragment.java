/*
 * Shows the about dialog: onCreateView inflates the layout and fills its version line, while
 * onCreateDialog sets the title on the dialog that wraps that view.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.SMobileApplication;

import java.text.MessageFormat;

public class AboutFragment extends DialogFragment {
	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.dialog_about, container, false);

		// MessageFormat replaces the mask's {0}-style placeholder with the version name, so a mask
		// "v{0}" yields "v" followed by the version name.
		String version = MessageFormat.format(getString(R.string.about_version_mask), SMobileApplication.getVersionName());
		((TextView)result.findViewById(R.id.fragment_about_version)).setText(version);

		return result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// super builds the default Dialog, which hosts the view returned by onCreateView; only the
		// title is added here.
		Dialog result = super.onCreateDialog(savedInstanceState);

		result.setTitle(R.string.about_title);

		return result;
	}
}
