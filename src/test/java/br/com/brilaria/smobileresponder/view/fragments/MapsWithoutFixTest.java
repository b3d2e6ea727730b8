package br.com.brilaria.smobileresponder.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.WithStandIn;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.host.Host;
import br.com.brilaria.smobileresponder.view.FragmentTag;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Before the device ever had a fix (the app keeps the last fix for the process's life): the "my position" button of both
 * maps, and a status change.
 */
public class MapsWithoutFixTest extends WithStandIn {
    private static Activity logOnWithoutFix(String username, String unit) {
        return Host.logOn(server.getBaseUrl(), username, "1234", "81999990000", unit, screen ->
                shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null));
    }

    @Test
    public void aStatusChangeIsSentWithoutALocation() {
        Activity main = logOnWithoutFix("carlos.lima", "USB-03");
        chooseStatusRow(main, 1);
        Host.confirmAlert();
        assertEquals(UnitStatus.EnRoute.getCode(), server.getState().getUnitStatus("USB-03"));
    }

    @Test
    public void myPositionAlertsOnBothMaps() {
        Activity main = logOnWithoutFix("maria.souza", "USB-02");
        String alert = main.getString(R.string.alert_mapviewfindlocation_title) + ": " + main.getString(R.string.alert_mapviewfindlocation_message);

        Host.drawer(main, 3);
        Host.tap(main, R.id.mapview_mylocaion);
        assertEquals(alert, Host.alert());
        Host.confirmAlert();

        NavigationHelper.showFragment(FragmentTag.MapView, R.id.container_details);
        Host.settle();
        Host.tap(main, R.id.mapview_mylocaion);
        assertEquals(alert, Host.alert());
    }
}
