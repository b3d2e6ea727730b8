/*
 * Checks the inquiry screen, which searches vehicles, persons and arrested people and lists each
 * result's named values. The before method logs on and shows the screen, keeping the fragment so a
 * test can hand it results directly. search picks a tab, sets the spinner field where there is
 * one, types the text, taps search and returns the screen text. The second test passes a built
 * result to showResults to see how each kind of value is drawn.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.inquiry.InquiryResult;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InquiryFragmentTest extends WithStandIn {
    /**
     * Set before each test by openInquiry and shared by the helpers.
     */
    private Activity main;
    private InquiryFragment inquiry;

    /** As on a device, bytes that are no picture decode to no bitmap. */
    @Before
    public void openInquiry() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        main = logOn("joao.silva", "1234", "USA-01");
        inquiry = (InquiryFragment) NavigationHelper.showFragment(FragmentTag.Inquiry, R.id.container_details);
        Host.settle();
    }

    /** Searches on this tab by the spinner's field (the vehicle tab has no spinner). */
    private String search(int tab, int field, String text) {
        Host.tap(main, tab);
        // Callers pass -1 as the field on the vehicle tab, where it is never used.
        if (tab != R.id.inquiry_tab_vehicle) {
            ((Spinner) main.findViewById(R.id.inquiry_label_spinner)).setSelection(field);
        }
        Host.type(main, R.id.inquiry_search_content, text);
        Host.tap(main, R.id.inquiry_search_button);
        return Host.screen(main);
    }

    @Test
    public void vehiclesPersonsAndArrestedAreFound() {
        // Typed in lower case without a dash, the plate is found and shown upper case with a dash.
        assertTrue(search(R.id.inquiry_tab_vehicle, -1, "kga1234").contains("Placa\nKGA-1234\nModelo\nVW Gol 1.0\n"));
        String person = search(R.id.inquiry_tab_person, 1, "987.654.321-00");
        assertTrue(person.contains("Nome\nJosé Ferreira\nCPF\n987.654.321-00\n"));
        assertTrue(person.contains("Mandado Aberto: \nSim\n"));
        String arrested = search(R.id.inquiry_tab_arrested, 1, "chico");
        assertTrue(arrested.contains("Alcunha\nChico Bala\n"));
        // The arrested search on field 1 finds the nickname and leaves out the record that does
        // not match.
        assertTrue(!arrested.contains("Toninho"));
        // A search with no match shows the no-result text.
        assertTrue(search(R.id.inquiry_tab_arrested, 0, "ninguém").contains("Nenhum resultado"));
    }

    @Test
    public void valuesAreShownAsTextPicturesOrWarnings() throws Exception {
        // The result holds four values: "False", the text "null", "true", and an encoded value the
        // test expects drawn as a picture.
        inquiry.showResults(new InquiryResult(new JSONObject("{\"Results\":[{\"Data\":["
                + "{\"Name\":\"Roubado\",\"Value\":\"False\"},{\"Name\":\"Obs\",\"Value\":\"null\"},"
                + "{\"Name\":\"Mandado Aberto: \",\"Value\":\"true\"},{\"Name\":\"Foto\",\"Value\":"
                + "\"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==\"}]}]}")));
        ListView results = main.findViewById(R.id.inquiry_results);
        // Row 0 is built fresh, and its data group holds one child per value in input order.
        ViewGroup rows = results.getAdapter().getView(0, null, results).findViewById(R.id.view_inquiry_result_data);

        // False shows as Não, the text null as a dash, and true as Sim in red.
        assertEquals("Não", value(rows.getChildAt(0)).getText().toString());
        assertEquals("-", value(rows.getChildAt(1)).getText().toString());
        TextView warrant = value(rows.getChildAt(2));
        assertEquals("Sim", warrant.getText().toString());
        assertEquals(Color.RED, warrant.getCurrentTextColor());
        // The encoded value shows the image view and hides the text view, which stays in the
        // layout as INVISIBLE.
        assertEquals(View.VISIBLE, rows.getChildAt(3).findViewById(R.id.view_inquiry_result_item_image).getVisibility());
        assertEquals(View.INVISIBLE, value(rows.getChildAt(3)).getVisibility());
    }

    private static TextView value(View row) {
        return row.findViewById(R.id.view_inquiry_result_item_value);
    }
}
