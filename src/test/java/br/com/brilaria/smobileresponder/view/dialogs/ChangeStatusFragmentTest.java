/*
 * Checks the dialog that moves the unit from one status to the next. rows finds the list inside
 * the dialog shown under the change-status tag, and labels builds each adapter row to read the
 * text of its button. One test picks a row, confirms, and checks the server's unit status and the
 * status item's title in the menu; the other walks a table of statuses and compares the labels
 * offered with the expected next steps.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.manager.UnitsManager;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;

public class ChangeStatusFragmentTest extends WithStandIn {
    private static ListView rows(Activity main) {
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag(FragmentTag.ChangeStatus.getTag());
        // The list is looked up in the dialog's window, not in the fragment's view.
        return dialog.getDialog().findViewById(R.id.fragment_changestatus_list);
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row, so the text read is what the
            // adapter draws at that position.
            labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.view_changestatus_button)).getText().toString());
        }
        return labels;
    }

    @Test
    public void theStatusItemMovesTheUnitOnAfterConfirmation() {
        Activity main = logOn("carlos.lima", "1234", "USB-03");
        // After logon this unit is Acknowledged, which the table below pairs with a return entry
        // at row 0 and EnRoute at row 1.
        assertEquals(UnitStatus.Acknowledged, UnitsManager.getUnitStatus());

        // Row 1 is therefore EnRoute, and the choice must be confirmed before anything is sent.
        chooseStatusRow(main, 1);
        assertEquals(main.getString(R.string.changestatus_confirmation) + ": " + main.getString(R.string.changestatus_confirm_change_status), Host.alert());
        Host.confirmAlert();

        assertEquals(UnitStatus.EnRoute.getCode(), server.getState().getUnitStatus("USB-03"));
        // A fresh menu is built through onCreateOptionsMenu so the status item's title reflects
        // the status now held.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals(main.getString(UnitStatus.EnRoute.getIconTitleResourceId()), menu.findItem(R.id.action_unitstatus).getTitle().toString());
    }

    @Test
    public void eachStatusOffersItsNextSteps() {
        Activity main = logOn("joao.silva", "1234", "USA-01");
        String back = main.getString(R.string.changeunitstaus_returnevent);
        // Each row gives a starting status and then the expected labels in order; a string is used
        // as it stands and a status becomes its description text. Transport and Redirecting offer
        // no return entry, and Available offers nothing, so its expected list is empty.
        Object[][] steps = {
                {UnitStatus.Dispatched, back, UnitStatus.Acknowledged},
                {UnitStatus.Acknowledged, back, UnitStatus.EnRoute},
                {UnitStatus.EnRoute, back, UnitStatus.Arrived},
                {UnitStatus.Arrived, back, UnitStatus.Transport},
                {UnitStatus.Transport, UnitStatus.TransportArrive},
                {UnitStatus.TransportArrive, back, UnitStatus.Redirecting},
                {UnitStatus.Redirecting, UnitStatus.Transport},
                {UnitStatus.Available},
        };
        for (Object[] step : steps) {
            // Each step sets the status locally and reopens the dialog, whose rows then depend on
            // that status.
            UnitsManager.setUnitStatus((UnitStatus) step[0]);
            UnitsManager.showChangeUnitStatusDialog();
            Host.settle();
            List<String> expected = new ArrayList<>();
            // subList from 1 drops the starting status; for Available it yields an empty list.
            for (Object next : Arrays.asList(step).subList(1, step.length)) {
                expected.add(next instanceof UnitStatus ? main.getString(((UnitStatus) next).getDescriptionResourceId()) : (String) next);
            }
            // The starting status is the assertion message, so a failure names the step.
            assertEquals(step[0].toString(), expected, labels(rows(main)));
            ((DialogFragment) main.getFragmentManager().findFragmentByTag(FragmentTag.ChangeStatus.getTag())).dismiss();
            Host.settle();
        }
    }
}
