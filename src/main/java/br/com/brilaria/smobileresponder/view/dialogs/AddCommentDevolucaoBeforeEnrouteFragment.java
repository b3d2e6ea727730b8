/*
 * Lets the unit return its event before going en route by picking a reason from the configured
 * close-event disposition codes. onCreateView fills a spinner with only the codes whose key starts
 * with "0". Each code is shown as "key - value", and the labels are sorted as text. onClick takes
 * the selected label and records a comment naming the unit and that label through EventsManager.
 * It then passes the same label to EventsManager.returnEvent and closes the dialog.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.manager.ApplicationManager;
import br.com.brilaria.smobileresponder.manager.EventsManager;
import br.com.brilaria.smobileresponder.manager.UnitsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddCommentDevolucaoBeforeEnrouteFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Bound to the filtered reason list in onCreateView; onClick reads the selection through a
     * fresh lookup in the fragment's view.
     */
    private Spinner commentSpinner;

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_addcommentdevolucao_beforeenroute, container, false);
        result.findViewById(R.id.addCommentDevolucaoEnroute_button).setOnClickListener(this);
        this.commentSpinner = (Spinner) result.findViewById(R.id.addCommentDevolucaoEnroute_spinner);

        Map<String, String> reasons = ApplicationManager.getMobileConfiguration().getCloseEventDispositionCodes();
        List<String> reasonsToShow = new ArrayList<String>();

        if(reasons != null) {
            Set<String> reasonSet = reasons.keySet();
            for(String reason : reasonSet) {
                // Only keys whose first character is '0' are offered: "05" is kept and "15" is
                // skipped. A null map leaves the list empty.
                if(reason.startsWith("0")) {
                    reasonsToShow.add(reason + " - " + reasons.get(reason));
                }
            }
        }

        // Sorting is on the whole "key - value" label, so "01 - ..." comes before "02 - ...".
        Collections.sort(reasonsToShow);

        ArrayAdapter<String> commentSpinnerAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, reasonsToShow);
        commentSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        commentSpinner.setAdapter(commentSpinnerAdapter);
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);

        result.setTitle(R.string.addCommentDevolucao_title);

        return result;
    }

    @Override
    public void onClick(View view) {
        Spinner commentSpinner = (Spinner) this.getView().findViewById(R.id.addCommentDevolucaoEnroute_spinner);
        Object selectedItem = commentSpinner.getSelectedItem();
        String content = selectedItem == null ? null : selectedItem.toString();

        // An empty list leaves the spinner with no selection, so this branch shows an alert and
        // keeps the dialog open.
        if(content == null || content.length() == 0) {
            NavigationHelper.showAlertDialog(R.string.alert_addCommentDevolucao_title, R.string.alert_addCommentDevolucao_invalidContent, null);
            return;
        }

        String finalText = "Ocorrência Devolvida Por " + UnitsManager.getUnitId() + "! Motivo: " + content;

        EventsManager.addComment(finalText);
        EventsManager.returnEvent(content);

        this.dismiss();
    }
}
