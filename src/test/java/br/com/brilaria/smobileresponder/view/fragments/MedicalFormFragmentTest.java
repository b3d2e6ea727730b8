/*
 * Checks the medical form screen for the event dispatched to the logged-on unit. Right after logon
 * the hospital, region, refusal, disposition and action lists are already filled. The enter button
 * opens the form for event 1003 with the server's data, and exams and actions added on screen go
 * into the shown form and into its tables. The retrieve test first stores a local form for the
 * same event, then checks that retrieving leaves a single form holding the server's data.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.entities.MedicalForm;
import br.com.brilaria.smobileresponder.dataContracts.entities.MedicalFormAction;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.manager.MedicalFormManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class MedicalFormFragmentTest extends WithStandIn {
    /**
     * The form on screen is read from the tag the screen keeps on its disposition spinner.
     */
    private static MedicalForm shownForm(Activity main) {
        return (MedicalForm) main.findViewById(R.id.spinner_field_disposition_exam).getTag();
    }

    @Test
    public void theDispatchedEventsFormOpensWithTheListsAndTakesRows() {
        Activity main = logOn("carlos.lima", "1234", "USB-03");
        // The counts are 4 hospitals, 2 regions, 3 refusal reasons, 4 dispositions and 5 actions.
        assertEquals(4, MedicalFormManager.getHospitals().size());
        assertEquals(2, MedicalFormManager.getHospitalRegions().size());
        assertEquals(3, MedicalFormManager.getRefuseReasons().size());
        assertEquals(4, MedicalFormManager.getDispositions().size());
        assertEquals(5, MedicalFormManager.getActionsTaken().size());

        Host.tap(main, R.id.fragment_dispatched_event_form_enter);
        assertEquals("Camila Oliveira", MedicalFormManager.getMedicalFormById("1003").getGeneralInfo().getVictimName());
        assertEquals("1003", ((TextView) main.findViewById(R.id.text_field_num1_exam)).getText().toString());
        MedicalForm form = shownForm(main);
        assertEquals("1 - Removido ao hospital", form.getGeneralInfo().getFormattedOutcome());

        Host.type(main, R.id.text_field_pa_exam, "120x80");
        Host.tap(main, R.id.btn_include_fisical_exam);
        ((Spinner) main.findViewById(R.id.spinner_field_action_exam)).setSelection(2);
        Host.type(main, R.id.text_field_action_description_exam, "soro fisiológico");
        Host.tap(main, R.id.btn_include_action_exam);

        assertEquals("120x80", form.getExams().get(0).getPA());
        MedicalFormAction action = form.getActions().get(0);
        // Action id, description, typed text and creation user are joined with spaces and checked
        // as one string.
        assertEquals("3 Acesso venoso soro fisiológico carlos.lima", action.getIdAction() + " " + action.getDsAction() + " " + action.getMedical() + " " + action.getCreationUser());
        // Each table gains one row per included exam or action.
        assertEquals(1, ((TableLayout) main.findViewById(R.id.table_fisical_exam)).getChildCount());
        assertEquals(1, ((TableLayout) main.findViewById(R.id.table_action)).getChildCount());
    }

    @Test
    public void retrieveReplacesTheStoredFormWithTheServersAndOpensIt() {
        Activity main = logOn("carlos.lima", "1234", "USB-03");
        MedicalForm stale = new MedicalForm();
        stale.setNum1("1003");
        stale.getGeneralInfo().setVictimName("antigo");
        // The stale form shares num1 1003 with the dispatched event, so retrieval must replace it
        // rather than add a second form.
        MedicalFormManager.addMedicalForm(stale);

        Host.tap(main, R.id.fragment_dispatched_event_form_retrieve);
        // Retrieval waits on a confirmation alert before the stored form is replaced.
        Host.confirmAlert();
        assertEquals(1, MedicalFormManager.getAllMedicalForms().size());
        assertEquals("Camila Oliveira", MedicalFormManager.getMedicalFormById("1003").getGeneralInfo().getVictimName());
        assertNotNull(shownForm(main));
    }
}
