/*
 * Tests the dialogs that return a dispatched event: the reasons offered for each unit status, the
 * comment and log entry written on the server, and the state left on both sides. Events are
 * dispatched on the server before logon, so the app starts with one assigned. The shown helper
 * settles the host before the lookup, so the dialog can be found by its tag.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.Spinner;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.manager.EventsManager;
import br.com.brilaria.smobileresponder.manager.UnitsManager;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AddCommentDevolucaoFragmentTest extends WithStandIn {
    private static DialogFragment shown(Activity main, FragmentTag tag) {
        Host.settle();
        return (DialogFragment) main.getFragmentManager().findFragmentByTag(tag.getTag());
    }

    /**
     * Reads every item of the spinner in order as text, so the offered lists can be compared as a
     * whole.
     */
    private static List<String> reasons(Spinner spinner) {
        List<String> reasons = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            reasons.add(spinner.getItemAtPosition(i).toString());
        }
        return reasons;
    }

    @Test
    public void theStatusDialogsReturnRowReturnsTheEvent() {
        server.dispatch("USB-02", "1002");
        Activity main = logOn("maria.souza", "1234", "USB-02");

        // Row 0 of the status choices opens the return dialog that is looked up next.
        chooseStatusRow(main, 0);
        DialogFragment dialog = shown(main, FragmentTag.AddCommentDevolucao);
        // Submitting without picking a reason sends the first one, which then appears in the
        // event's comments.
        dialog.getDialog().findViewById(R.id.addCommentDevolucao_execute).performClick();
        Host.settle();

        String comments = server.getState().getEvent("1002").optJSONArray("Comments").toString();
        assertTrue(comments, comments.contains("\"Ocorrência Devolvida Por USB-02! Motivo: Ocorrência atendida por outra unidade\""));
        // After the return, the server no longer links the unit to an event, and the app is back
        // to Available with no dispatched event.
        assertNull(server.getState().getUnitEventId("USB-02"));
        assertEquals(UnitStatus.Available, UnitsManager.getUnitStatus());
        assertNull(EventsManager.getDispatchedEvent());
    }

    @Test
    public void theReasonsOfferedFollowTheStatus() {
        Activity main = logOn("joao.silva", "1234", "USA-01");
        // Each row holds a status followed by the reasons expected for it, in order. Available has
        // none, so subList(1, 1) yields an empty expected list.
        Object[][] offered = {
                {UnitStatus.Acknowledged, "Ocorrência atendida por outra unidade", "Unidade com defeito mecânico"},
                {UnitStatus.EnRoute, "Endereço não localizado", "Ocorrência atendida por outra unidade"},
                {UnitStatus.Transport, "Solicitação de apoio"},
                {UnitStatus.Available},
        };
        for (Object[] status : offered) {
            // The status is set on the app side only, and the dialog shown next offers reasons
            // that follow it.
            UnitsManager.setUnitStatus((UnitStatus) status[0]);
            DialogFragment dialog = (DialogFragment) NavigationHelper.showFragment(FragmentTag.AddCommentDevolucao, null);
            Host.settle();
            Spinner spinner = dialog.getDialog().findViewById(R.id.addCommentDevolucao_spinner);
            assertEquals(status[0].toString(), Arrays.asList(status).subList(1, status.length), reasons(spinner));
            // Each dialog is dismissed before the next status's dialog is shown.
            dialog.dismiss();
        }

        // The last status set was Available, so this dialog offers no reasons, and executing it
        // raises the invalid-content alert.
        DialogFragment empty = (DialogFragment) NavigationHelper.showFragment(FragmentTag.AddCommentDevolucao, null);
        Host.settle();
        empty.getDialog().findViewById(R.id.addCommentDevolucao_execute).performClick();
        assertEquals(main.getString(R.string.alert_addCommentDevolucao_title) + ": " + main.getString(R.string.alert_addCommentDevolucao_invalidContent), Host.alert());
    }

    @Test
    public void beforeEnRouteTheCloseCodesAreTheReasons() {
        server.dispatch("USA-01", "1001");
        Activity main = logOn("joao.silva", "1234", "USA-01");

        DialogFragment dialog = (DialogFragment) NavigationHelper.showFragment(FragmentTag.AddCommentDevolucaoBeforeEnroute, null);
        Host.settle();
        Spinner spinner = dialog.getDialog().findViewById(R.id.addCommentDevolucaoEnroute_spinner);
        // The first of the six close codes is selected by default, and it is the one the button
        // sends.
        assertEquals("01 - Atendimento concluído no local", spinner.getSelectedItem().toString());
        assertEquals(6, spinner.getCount());
        dialog.getDialog().findViewById(R.id.addCommentDevolucaoEnroute_button).performClick();
        Host.settle();

        assertNull(server.getState().getUnitEventId("USA-01"));
        // The last entry of the event log records the return with that code.
        assertTrue(server.getState().getEventLog("1001").get(server.getState().getEventLog("1001").size() - 1)
                .contains("Devolvida por USA-01: 01 - Atendimento concluído no local"));
    }
}
