/*
 * Checks the dialog that creates a field event from drawer entry 2. open shows it and returns its
 * view, fill sets age, months and comment, and create presses create, settles and returns the
 * alert text, confirming it so the next check starts with no alert open. The first test creates an
 * event and lets later scheduled work list it among the active events; the second walks the local
 * checks one by one; the third cancels before the event types arrive and checks the reopened
 * dialog has them.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.entities.AgencyEvent;
import br.com.brilaria.smobileresponder.dataContracts.entities.EventType;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.manager.EventsManager;
import br.com.brilaria.smobileresponder.manager.TrackerManager;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateEventFragmentTest extends WithStandIn {
    /** Opens the dialog from the drawer and returns its view. */
    private static View open(Activity main) {
        Host.drawer(main, 2);
        // The view comes from the fragment found by its tag, and callers keep using it across
        // several checks.
        return NavigationHelper.getFragment(FragmentTag.CreateEvent).getView();
    }

    private static void fill(View dialog, String age, String months, String comment) {
        ((EditText) dialog.findViewById(R.id.createEvent_age)).setText(age);
        ((EditText) dialog.findViewById(R.id.createEvent_months)).setText(months);
        ((EditText) dialog.findViewById(R.id.createEvent_comments)).setText(comment);
    }

    private static String create(View dialog) {
        dialog.findViewById(R.id.createEvent_create).performClick();
        Host.settle();
        String alert = Host.alert();
        // A null alert means none was raised, so there is nothing to confirm.
        if (alert != null) {
            Host.confirmAlert();
        }
        return alert;
    }

    @Test
    public void aFieldEventIsCreatedAndShowsAmongTheActiveEvents() {
        Activity main = logOn("joao.silva", "1234", "USA-01");
        View dialog = open(main);
        Spinner type = dialog.findViewById(R.id.createEvent_type);
        // The type list must hold TRAUMA at position 1 before it is chosen.
        assertEquals("TRAUMA", type.getItemAtPosition(1));
        type.setSelection(1);
        ((Spinner) dialog.findViewById(R.id.createEvent_origin)).setSelection(2);
        ((EditText) dialog.findViewById(R.id.createEvent_patient_name)).setText("Rita Lima");
        RadioGroup sex = dialog.findViewById(R.id.createEvent_group_sex);
        // Checking child 1 of the sex group picks the second option, which the server stores as
        // Feminino.
        sex.check(sex.getChildAt(1).getId());
        fill(dialog, "40", "", "Queda de moto na via.");

        assertEquals("Criar ocorrência: Ocorrência criada com sucesso.", create(dialog));
        // The server gives this new event the id 1004.
        JSONObject created = server.getState().getEvent("1004");
        // Origin position 2 arrives as VIA PUBLICA, and the caller phone is filled in although
        // this dialog never types one.
        assertEquals("TRAUMA|Rita Lima|40|Feminino|VIA PUBLICA|81999990000",
                String.join("|", created.optString("Type"), created.optString("VictimName"), created.optString("VictimAge"),
                        created.optString("VictimSex"), created.optString("CallSource"), created.optString("CallerPhone")));
        // Advancing the main looper by 15 seconds runs the work due in that time, after which the
        // new id must be among the active events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Host.settle();
        List<String> ids = new ArrayList<>();
        for (AgencyEvent e : EventsManager.getActiveEvents()) {
            ids.add(e.getEventId());
        }
        assertTrue(ids.toString(), ids.contains("1004"));
    }

    @Test
    public void eachCheckStopsTheEventBeforeItIsSent() {
        Activity main = logOn("maria.souza", "1234", "USB-02");
        View dialog = open(main);
        fill(dialog, "30", "2", "Comentário");
        // Clearing the held position makes creation fail on it even though the fields are valid.
        ReflectionHelpers.setStaticField(TrackerManager.class, "currentLocation", null);
        assertEquals("Criar ocorrência: Posição atual não disponível. Aguarde o GPS e tente novamente.", create(dialog));
        // A granted permission and a new fix restore the position so the later checks can be
        // reached.
        Host.allowPermissionsAndFix(-8.05, -34.9);
        Host.settle();

        // Each fill replaces all three fields and each case breaks one rule: age 121 exceeds 120,
        // months 12 exceeds 11, and age 120 with 11 months passes until the empty comment stops
        // it.
        fill(dialog, "121", "", "Comentário");
        assertEquals("Idade: A idade não pode ser maior que 120 anos.", create(dialog));
        fill(dialog, "", "12", "Comentário");
        assertEquals("Meses: O número de meses não pode ser maior que 11.", create(dialog));
        fill(dialog, "120", "11", "");
        assertEquals("Criar ocorrência: Informe o comentário da ocorrência.", create(dialog));

        // The loaded types are kept to be restored at the end, since the manager holds them
        // statically.
        List<EventType> types = EventsManager.getEventTypes();
        dialog.findViewById(R.id.createEvent_cancel).performClick();
        // The old dialog is cancelled first; with an empty type list the reopened one has no type
        // to select.
        EventsManager.setEventTypes(new ArrayList<>());
        dialog = open(main);
        fill(dialog, "", "", "Comentário");
        assertEquals("Criar ocorrência: Selecione o tipo da ocorrência.", create(dialog));
        EventsManager.setEventTypes(types);
    }

    @Test
    public void cancelledBeforeTheTypesArriveItOpensAgainWithThem() {
        Activity main = logOn("carlos.lima", "1234", "USB-03");
        // With no types held, the dialog must wait for the server's answer to get them.
        ReflectionHelpers.setStaticField(EventsManager.class, "eventTypes", null);
        // The server answers only after the user has cancelled.
        beforeTheServerAnswers(() -> NavigationHelper.showFragment(FragmentTag.CreateEvent, null),
                () -> NavigationHelper.getFragment(FragmentTag.CreateEvent).getView().findViewById(R.id.createEvent_cancel).performClick());

        // The reopened dialog lists the types brought by the late answer.
        assertEquals("TRAUMA", ((Spinner) open(main).findViewById(R.id.createEvent_type)).getItemAtPosition(1));
    }
}
