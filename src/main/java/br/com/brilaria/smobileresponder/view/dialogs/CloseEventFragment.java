/*
 * Lets the user close an event by choosing a disposition code and entering a comment. onCreateView
 * fills the spinner from the disposition-code map in the mobile configuration, showing each entry
 * as "code - description". onClick checks the comment and then the selection, recovers the code
 * from the chosen text and passes it with the comment to EventsManager.closeEvent before
 * dismissing.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.manager.ApplicationManager;
import br.com.brilaria.smobileresponder.manager.EventsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CloseEventFragment extends DialogFragment implements View.OnClickListener {

    private Spinner dispo_spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_closeevent, container, false);

        Button btnClose = view.findViewById(R.id.closeevent_confirm);
        btnClose.setOnClickListener(this);

        this.dispo_spinner = view.findViewById(R.id.dispo_spinner);
        Map<String, String>  map = ApplicationManager.getMobileConfiguration().getCloseEventDispositionCodes();
        List list = new ArrayList<String>();

        // A null map leaves the list empty, so the spinner has no selection and onClick shows the
        // empty-reason alert instead of closing.
        if(map != null) {
            for (String key: map.keySet()) {
                list.add(key + " - " + map.get(key));
            }
        }

        // Sorting compares whole strings, so entries order by code character by character: "10 -
        // A" comes before "2 - B".
        Collections.sort(list);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dispo_spinner.setAdapter(adapter);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.closeevent_title);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        EditText editComments = getView().findViewById(R.id.closeevent_comments);
         String comments = editComments.getText().toString();

        // A comment is required. An empty one shows an alert and leaves the dialog open, and the
        // selection is checked only after the comment passes.
        if (comments == null || comments.length() == 0) {
            NavigationHelper.showAlertDialog(R.string.closeevent_confirm, R.string.closeEvent_alert_commentRequired, null);
        }
        else{
            Spinner spnInterventionCode = getView().findViewById(R.id.dispo_spinner);
            if (spnInterventionCode.getSelectedItem() == null) {
                NavigationHelper.showAlertDialog(R.string.closeevent_confirm, R.string.alert_outofservice_message_emptyreason, null);
                return;
            }
            // the disposition code is the part before the "code - description" separator
            String interventionCode = spnInterventionCode.getSelectedItem().toString().split(" - ")[0];
            // For a selection "A1 - Arrived" the split yields "A1", which is sent with the
            // comments; the dialog then dismisses without waiting for any result.
            EventsManager.closeEvent(interventionCode, comments);
            dismiss();
        }
    }

}
