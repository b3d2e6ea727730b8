/*
 * Checks that the medical forms list shows each stored form by id and victim name, and that a
 * row's enter button opens that form on the form screen.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MedicalFormsFragmentTest extends WithStandIn {

    @Test
    public void theListShowsTheStoredFormsAndOpensOne() {
        Activity main = logOn("carlos.lima", "1234", "USB-03");
        // Entering the dispatched event's form first stores form 1003, so the list then has
        // exactly one row.
        Host.tap(main, R.id.fragment_dispatched_event_form_enter);
        NavigationHelper.showFragment(FragmentTag.MedicalForms, R.id.container_details);
        Host.settle();

        ListView list = main.findViewById(R.id.fragment_medical_forms_list);
        assertEquals(1, list.getChildCount());
        assertEquals("1003", ((TextView) list.getChildAt(0).findViewById(R.id.view_medical_form_item_id)).getText().toString());
        assertEquals("Camila Oliveira", ((TextView) list.getChildAt(0).findViewById(R.id.view_medical_form_item_victim)).getText().toString());
        // The click is made on the row's own enter button. settle then lets the fragment change
        // finish before the form screen is checked.
        list.getChildAt(0).findViewById(R.id.view_medical_form_enter).performClick();
        Host.settle();
        assertTrue(NavigationHelper.getFragment(FragmentTag.MedicalForm).isVisible());
        assertEquals("1003", ((TextView) main.findViewById(R.id.text_field_num1_exam)).getText().toString());
    }
}
