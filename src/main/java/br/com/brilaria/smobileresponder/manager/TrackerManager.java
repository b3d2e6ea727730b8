/*
 * Keeps the best location fix from the platform's network and GPS providers and, on a Handler
 * loop, reports that fix to the server and moves the unit's status based on its distance from the
 * dispatched event. initialize registers a listener whose fixes must pass isBetterLocation before
 * they replace currentLocation, then starts the loop; stop unregisters the listener and cancels
 * the loop. Each tick reads the status from UnitsManager and the event from EventsManager, and may
 * call transport, transportArrive or transportArrive2, which change that status for later ticks.
 * UnitsManager sets redirectStartLocation on redirect and clears it on the transport actions.
 */
package br.com.brilaria.smobileresponder.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import br.com.brilaria.smobileresponder.NavigationHelper;
import br.com.brilaria.smobileresponder.PermissionHelper;
import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.dataContracts.entities.AgencyEvent;
import br.com.brilaria.smobileresponder.dataContracts.entities.UnitStatus;
import br.com.brilaria.smobileresponder.network.requests.UpdateTrackerRequest;
import br.com.brilaria.smobileresponder.view.FragmentTag;
import br.com.brilaria.smobileresponder.view.fragments.OfflineCustomLayerFragment;

public class TrackerManager
{
    /**
     * Two minutes in milliseconds; fixes further apart in time than this are judged by age alone.
     */
    private static final int MAX_DELTA = 1000 * 60 * 2; // Two minutes
    private static Boolean isInitialized = false;

    private static Handler updateHandler = new Handler();
    /**
     * Read from the mobile configuration in initialize and used as the postDelayed delay in
     * milliseconds.
     */
    private static long updateFrequency;

    private static LocationManager locationManager;
    private static LocationListener locationListener;
    private static Location currentLocation;

    /**
     * Snapshot of the fix taken when the unit redirected; the Redirecting check below runs only
     * while this is set.
     */
    private static Location redirectStartLocation;

    private static Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            // Returning before the try skips the finally, so no next tick is scheduled.
            if (!CredentialsManager.isLogged()) {
                return;
            }

            try {
                Location location = getCurrentLocation();

                // The request carries the current fix, which is null until the first one arrives.
                NetworkManager.sendRequest(new UpdateTrackerRequest(location));

                AgencyEvent currentEvent = EventsManager.getDispatchedEvent();
                UnitStatus currentUnitStatus = UnitsManager.getUnitStatus();

                //verifica se a viatura se afastou do local do evento
                if (currentUnitStatus == UnitStatus.Arrived) {

                    // Arrived: once the unit is at least 100 m from the event location and the
                    // event names a hospital, it is switched to Transport.
                    if (currentEvent.getLocation() != null &&
                            location != null &&
                            !currentEvent.getHospital().isEmpty()) {

                        //calcula a distancia em metros
                        Double distance = TrackerManager.calcDistanceInMeters(location.getLatitude(), location.getLongitude(), currentEvent.getLocation().getLatitude(), currentEvent.getLocation().getLongitude());

                        // For example, a move of 0.001 degree of latitude is about 111 m (0.001 ×
                        // π/180 × 6371000), which passes this threshold.
                        if (distance >= 100) //distancia minima para alterar o status para transporte
                        {
                            UnitsManager.transport();
                        }
                    }
                }//verifica se a viatura esta proxima ao destino de transporte (mesmo local ou outro associado ao evento)
                else if (currentUnitStatus == UnitStatus.Transport) {

                    if (currentEvent.getLatLon() != null &&
                            !currentEvent.getLatLon().isEmpty() &&
                            !currentEvent.getHospital().isEmpty() &&
                            location != null) {
                        String[] locationArray;

                        // LatLon is a prefix, two comma-separated numbers and one closing
                        // character; with "LL2(" four characters are cut, so "LL2(-23.5,-46.6)"
                        // gives "-23.5" and "-46.6", otherwise three leading characters are cut.
                        if (currentEvent.getLatLon().contains("LL2(")) {
                            locationArray = currentEvent.getLatLon().substring(4, currentEvent.getLatLon().length() - 1).split(",");
                        } else {
                            locationArray = currentEvent.getLatLon().substring(3, currentEvent.getLatLon().length() - 1).split(",");
                        }

                        //calcula a distancia em metros
                        Double distance = TrackerManager.calcDistanceInMeters(location.getLatitude(), location.getLongitude(),
                                Double.parseDouble(locationArray[0]), Double.parseDouble(locationArray[1]));

                        // Transport: within 100 m of the parsed LatLon destination, the unit is
                        // marked as arrived there.
                        if (distance < 100) //distancia minima para alterar o status para transporte2 (chegou)
                        {
                            UnitsManager.transportArrive();
                        }
                    }
                } else if (currentUnitStatus == UnitStatus.Redirecting) {

                    // Redirecting uses the same destination parsing; redirectStartLocation only
                    // gates the check, and the distance is measured from the current fix.
                    if (currentEvent.getLatLon() != null &&
                            !currentEvent.getLatLon().isEmpty() &&
                            !currentEvent.getHospital().isEmpty() &&
                            redirectStartLocation != null) {
                        String[] locationArray;

                        if (currentEvent.getLatLon().contains("LL2(")) {
                            locationArray = currentEvent.getLatLon().substring(4, currentEvent.getLatLon().length() - 1).split(",");
                        } else {
                            locationArray = currentEvent.getLatLon().substring(3, currentEvent.getLatLon().length() - 1).split(",");
                        }

                        //calcula a distancia em metros
                        Double distance = TrackerManager.calcDistanceInMeters(location.getLatitude(), location.getLongitude(),
                                Double.parseDouble(locationArray[0]), Double.parseDouble(locationArray[1]));

                        if (distance < 100) //distancia minima para alterar o status para transporte2 (chegou)
                        {
                            UnitsManager.transportArrive2();
                        }
                    }
                }
            } catch (Exception ex) {
            } finally {
                // The finally reschedules after any outcome, so an exception in the checks,
                // swallowed by the empty catch, does not end the loop.
                updateHandler.postDelayed(this, updateFrequency);
            }
        }
    };

    public static void initialize()
    {
        // The permission check comes before the isInitialized guard, so a denied call leaves the
        // manager uninitialized and a later call can try again.
        if(!PermissionHelper.checkAccessFineLocationPermission(NavigationHelper.getCurrentActivity()))
        {
            return;
        }

        if(isInitialized)
            return;

        isInitialized = true;

        updateFrequency = ApplicationManager.getMobileConfiguration().getTrackerInterval();

        locationManager = (LocationManager) SMobileApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);

        // Only onLocationChanged acts; the provider callbacks do nothing.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                TrackerManager.UpdateLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        {
            if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            {
                // A zero minimum time and distance asks for every update the provider produces;
                // the last known fix seeds currentLocation so the first tick may already have a
                // position.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                UpdateLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            }
            if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                UpdateLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            }
            updateHandler.post(updateTask);
        }
    }

    public static void stop()
    {
        if(!isInitialized)
            return;

        isInitialized = false;
        // currentLocation and redirectStartLocation are left as they are, so getCurrentLocation
        // still returns the last fix after stopping.
        locationManager.removeUpdates(locationListener);

        updateHandler.removeCallbacks(updateTask);
    }

    public static Location getCurrentLocation()
    {
        return currentLocation;
    }

    /**
     * Called from the listener and from initialize with getLastKnownLocation, which may be null. A
     * rejected fix changes nothing; an accepted one is stored and, when the MapsForge fragment is
     * found, triggers its updateCurrentLocation(false).
     */
    private static void UpdateLocation(Location location)
    {

        if (!isBetterLocation(location, currentLocation)) {
            return;
        }

        currentLocation = location;

        OfflineCustomLayerFragment mapFragment = (OfflineCustomLayerFragment) NavigationHelper.getFragment(FragmentTag.MapsForge);
        if (mapFragment != null) {
            mapFragment.updateCurrentLocation(false);
        }
    }

    /**
     * Age decides first, then accuracy. With a current fix at 40 m accuracy: a fix 3 minutes newer
     * wins, one 3 minutes older loses, one within two minutes at 15 m wins (delta -25), and a
     * newer one at 150 m from the same provider wins (delta 110), but at 300 m it loses (delta
     * 260).
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // This is checked before the null check on location, so a null fix is accepted while there
        // is no current one, and currentLocation stays null.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        if (location == null){
            return false;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > MAX_DELTA) {
            return true;
        }

        if (timeDelta < -MAX_DELTA) {
            return false;
        }

        boolean isNewer = timeDelta > 0;

        // A negative accuracy delta means the new location is more accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isMoreAccurate = accuracyDelta < 0;
        if (isMoreAccurate) {
            return true;
        }else if(isNewer && accuracyDelta <=0){
            return true;
        }

        // We want to filter out data with less accuracy then 200 meters
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check that this data is from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        boolean isBetterLocation = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
        return isBetterLocation;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public static void setRedirectStartLocation() {
        // Without a fix, any earlier start location is kept.
        if (currentLocation != null) {
            redirectStartLocation = currentLocation;
        }
    }

    public static void resetRedirectStartLocation() {
        redirectStartLocation = null;
    }


    /**
     * Haversine great-circle distance on a sphere of radius 6371000 m; all inputs are in degrees.
     */
    private static double calcDistanceInMeters(double originLat,double originLon,double destinationLat,double destinationLon){
        //conversao de graus para radianos
        double originLatRad =  Math.toRadians(originLat);
        double destinationLatRad = Math.toRadians(destinationLat);
        double difLatRad = Math.toRadians(destinationLat - originLat);
        double difLonRad = Math.toRadians(destinationLon - originLon);

        //equacao de haversine para obter a distancia em radianos
        double a = Math.pow(Math.sin(difLatRad/2),2) + Math.cos(originLatRad) * Math.cos(destinationLatRad) * Math.pow(Math.sin(difLonRad/2),2);
        // c is the central angle in radians, so multiplying it by the radius below gives metres.
        double c = 2 * Math.atan2(Math.sqrt(a),Math.sqrt(1-a));

        //converte a distancia de radianos para metros
        return 6371000 * c;
    }


}
