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

import com.renvinor.MapView;
import com.renvinor.layers.Layers;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Before the device ever had a fix (the app keeps the last fix for the process's life): logon acknowledges the held
 * dispatch without a location, and the "my position" button of both maps alerts; then the first fix.
 */
public class MapsWithoutFixTest extends WithStandIn {
    @Test
    public void myPositionAlertsOnBothMaps() {
        server.dispatch("USB-02", "1002");
        Activity main = Host.logOn(server.getBaseUrl(), "maria.souza", "1234", "81999990000", "USB-02", screen ->
                shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null));
        assertEquals(UnitStatus.Acknowledged.getCode(), server.getState().getUnitStatus("USB-02"));
        String alert = main.getString(R.string.alert_mapviewfindlocation_title) + ": " + main.getString(R.string.alert_mapviewfindlocation_message);

        Host.drawer(main, 3);
        Host.tap(main, R.id.mapview_mylocaion);
        assertEquals(alert, Host.alert());
        Host.confirmAlert();

        NavigationHelper.showFragment(FragmentTag.MapView, R.id.container_details);
        Host.settle();
        Host.tap(main, R.id.mapview_mylocaion);
        assertEquals(alert, Host.alert());
        Host.confirmAlert();

        // The event is marked before the first fix, and stays marked beside the position.
        Host.tap(main, R.id.mapview_eventplace);
        Host.fix(-8.06, -34.88);
        Host.settle();
        Host.tap(main, R.id.mapview_mylocaion);
        Layers layers = ((MapView) main.findViewById(R.id.mapView)).getLayers();
        MapViewFragmentTest.surface(layers.getBaseLayer().getComponents());
        MapViewFragmentTest.assertShown(MapViewFragmentTest.marks(layers.getBaseProjection(), R.drawable.map_marker_unit, -8.06, -34.88,
                R.drawable.map_marker_event_medium, -8.0472, -34.9120), layers.getVectorLayers().get(2));
    }
}
