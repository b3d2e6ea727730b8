/*
 * Checks that MedicalFormDataSource, reached through the SQLiteHelper instance under Robolectric,
 * stores medical forms, reads them back by event id, deletes and re-adds them, and clears the
 * table.
 */
package br.com.brilaria.smobileresponder.database;

import br.com.brilaria.smobileresponder.dataContracts.entities.MedicalForm;
import br.com.brilaria.smobileresponder.dataContracts.entities.MedicalFormExam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MedicalFormDataSourceTest {
    /**
     * Builds a form whose event id is held in num1, with the victim's name, the sent flag and one
     * exam with PA 120x80; nested parts are filled through their getters, so getGeneralInfo and
     * getExams must return existing objects.
     */
    private static MedicalForm form(String eventId, String victim, String sent) {
        MedicalForm form = new MedicalForm();
        form.setNum1(eventId);
        form.setSent(sent);
        form.getGeneralInfo().setVictimName(victim);
        MedicalFormExam exam = new MedicalFormExam();
        exam.setPA("120x80");
        form.getExams().add(exam);
        return form;
    }

    @Test
    public void formsAreStoredReplacedAndReadByEventId() {
        MedicalFormDataSource forms = SQLiteHelper.getInstance().getDataSource(MedicalFormDataSource.class);
        // The table starts without event 1003, so the read below can only see what was stored
        // here.
        assertNull(forms.getMedicalFormById("1003"));
        assertTrue(forms.addMedicalForm(form("1003", "Camila", "F")) > 0);
        forms.addMedicalForm(form("1001", "Lucas", null));

        MedicalForm read = forms.getMedicalFormById("1003");
        assertEquals("Camila F 120x80", read.getGeneralInfo().getVictimName() + " " + read.getSent() + " " + read.getExams().get(0).getPA());

        // Only num1 is set on this form, and exactly one row is expected to go, so deletion
        // matches on the event id.
        assertEquals(1, forms.deleteMedicalForm(form("1003", null, null)));
        forms.addMedicalForm(form("1003", "Camila Oliveira", null));
        assertEquals("Camila Oliveira", forms.getMedicalFormById("1003").getGeneralInfo().getVictimName());
        assertEquals(2, forms.getAllMedicalForms().size());
        // 1001 is expected first; it was stored before 1003 was re-added.
        assertEquals("1001", forms.getAllMedicalForms().get(0).getNum1());

        // cleanMedicalForm returns how many rows it removed, here the two forms.
        assertEquals(2, forms.cleanMedicalForm());
        assertTrue(forms.getAllMedicalForms().isEmpty());
    }
}
