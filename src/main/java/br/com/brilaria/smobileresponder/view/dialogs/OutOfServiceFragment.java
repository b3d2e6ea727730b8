/*
 * Sends an out-of-service request with a reason picked from a spinner and optional comments.
 * onCreateView fills the spinner from the out-of-service code map in the mobile configuration, one
 * "code - description" entry per key, sorted as strings. onClick takes the code part of the
 * selection and passes it with the comments to UnitsManager.outOfService, then dismisses.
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
import br.com.brilaria.smobileresponder.manager.UnitsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OutOfServiceFragment extends DialogFragment implements View.OnClickListener {

    private Spinner oos_spinner;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_outofservice, container, false);

        Button btnConfirm = view.findViewById(R.id.outofservice_confirm);
        btnConfirm.setOnClickListener(this);

        this.oos_spinner = view.findViewById(R.id.oos_spinner);
        Map<String, String>  map = ApplicationManager.getMobileConfiguration().getOutOfServiceCodes();
        List list = new ArrayList<String>();

        // A null map leaves the spinner empty, which makes onClick show the empty-reason alert.
        if(map != null) {
            for (String key: map.keySet()) {
                list.add(key + " - " + map.get(key));
            }
        }

        // This is a string sort, so "10 - X" is listed before "2 - Y".
        Collections.sort(list);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
            android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        oos_spinner.setAdapter(adapter);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.outofservice_title);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        Spinner spnReason = getView().findViewById(R.id.oos_spinner);
        Object selectedItem = spnReason.getSelectedItem();
        // getSelectedItem returns null on an empty spinner, so the null check avoids calling
        // toString on it.
        String oosReason = selectedItem == null ? null : selectedItem.toString();

        if (oosReason == null || oosReason.length() == 0) {
            NavigationHelper.showAlertDialog(R.string.alert_outofservice_title, R.string.alert_outofservice_message_emptyreason, null);
        }
        else {
            // Comments are optional here, and an empty string is passed on. For a selection "OS1 -
            // Lunch", the code sent below is "OS1": the text before the first "-" with spaces
            // trimmed.
            EditText editComments = getView().findViewById(R.id.outofservice_comments);
            String comments = editComments.getText().toString();
            // the reason code is the part before the "code - description" separator
            UnitsManager.outOfService(oosReason.split("-")[0].trim(), comments);
            dismiss();
        }
    }
}
