/*
 * Lets the unit return its current event by picking one of the configured return reasons allowed
 * for its present status. onCreateView sizes the view to at least half the visible window. It
 * fills a spinner with the reason texts whose keys include the unit's status code. onClick records
 * a comment naming the unit and the chosen text, passes that text to EventsManager.returnEvent and
 * closes the dialog. Unlike the before-en-route dialog, only the map value, not the key, is shown
 * and passed on.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Rect;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddCommentDevolucaoFragment extends DialogFragment implements View.OnClickListener {
    private Spinner commentSpinner;

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_addcommentdevolucao, container, false);

        Rect visibleFrame = new Rect();
        this.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        // Half of the visible frame in each direction: a 1080 by 1920 frame gives a minimum of 540
        // by 960 pixels, truncated by the int cast.
        result.setMinimumWidth((int)(visibleFrame.width() * 0.5f));
        result.setMinimumHeight((int)(visibleFrame.height() * 0.5f));

        result.findViewById(R.id.addCommentDevolucao_execute).setOnClickListener(this);
        this.commentSpinner = (Spinner) result.findViewById(R.id.addCommentDevolucao_spinner);
        Map<String, String> reasons = ApplicationManager.getMobileConfiguration().getReturnEventReasons();
        List<String> reasonsToShow = new ArrayList<String>();

        if(reasons != null) {
            Set<String> reasonSet = reasons.keySet();
            for(String reason : reasonSet) {
                // Keys list the unit status codes, separated by ';', for which the reason applies
                String[] parts = reason.split(";");
                // The length check matters for keys made only of separators, since ";".split(";")
                // yields an empty array. With key "2;3" and status code 3, parts is ["2","3"] and
                // the reason is shown.
                if(parts.length > 0 && Arrays.asList(parts).contains(String.valueOf(UnitsManager.getUnitStatus().getCode()))) {
                    // The value is added, not the key, so two keys mapping to the same text both
                    // appear in the list.
                    reasonsToShow.add(reasons.get(reason));
                }
            }
        }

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
        Spinner commentSpinner = (Spinner) this.getView().findViewById(R.id.addCommentDevolucao_spinner);
        Object selectedItem = commentSpinner.getSelectedItem();
        String content = selectedItem == null ? null : selectedItem.toString();

        // When no reason matches the current status the spinner has no selection, so an alert is
        // shown and the dialog stays open.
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
