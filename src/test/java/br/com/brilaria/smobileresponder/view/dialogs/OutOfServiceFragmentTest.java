/*
 * Checks the dialog that takes the unit out of service. Its spinner lists the configuration's
 * out-of-service codes as code, dash and description; choosing one and confirming stores the
 * status and the bare code on the server. Clearing the shared code list leaves nothing to choose,
 * and confirm then asks for a reason without changing the unit.
 */
package br.com.brilaria.smobileresponder.view.dialogs;

import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.manager.ApplicationManager;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OutOfServiceFragmentTest extends WithStandIn {
    @Test
    public void theChosenCodeTakesTheUnitOutOfService() {
        logOn("joao.silva", "1234", "USA-01");
        DialogFragment dialog = (DialogFragment) NavigationHelper.showFragment(FragmentTag.OutOfService, null);
        Host.settle();

        Spinner codes = dialog.getDialog().findViewById(R.id.oos_spinner);
        // Position 1 reads "2 - Abastecimento", and the server receives only the leading "2".
        assertEquals("2 - Abastecimento", codes.getItemAtPosition(1).toString());
        codes.setSelection(1);
        ((EditText) dialog.getDialog().findViewById(R.id.outofservice_comments)).setText("Posto da Av. Norte");
        dialog.getDialog().findViewById(R.id.outofservice_confirm).performClick();
        Host.settle();

        JSONObject unit = server.getState().getUnit("USA-01");
        assertEquals(UnitStatus.OutOfService.getCode(), unit.optInt("Status"));
        assertEquals("2", unit.optString("OutOfServiceCode"));
    }

    @Test
    public void withNoCodesConfirmAsksForAReason() {
        logOn("maria.souza", "1234", "USB-02");
        // The list is cleared in place before the dialog opens, so its spinner is built empty.
        ApplicationManager.getMobileConfiguration().getOutOfServiceCodes().clear();
        DialogFragment dialog = (DialogFragment) NavigationHelper.showFragment(FragmentTag.OutOfService, null);
        Host.settle();

        dialog.getDialog().findViewById(R.id.outofservice_confirm).performClick();
        Host.settle();
        assertEquals("Fora de serviço: Selecione o motivo.", Host.alert());
        // The unit is still Available on the server, so nothing was sent.
        assertEquals(UnitStatus.Available.getCode(), server.getState().getUnitStatus("USB-02"));
    }
}
