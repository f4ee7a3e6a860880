/*
 * Tracks the device's GPS position as a shared instance whose public fields other code reads.
 * start(context) must come first, because it stores the context and LocationManager that
 * startListening and stopListening use. startListening registers a location listener and a GPS
 * status listener only when fine-location permission is granted and the GPS provider is enabled;
 * otherwise it returns, or shows a dialog that opens location settings. The location callback
 * refreshes latitude, longitude, accuracy, lastFixTime, fresh and gpsReady. The status callback
 * recounts the satellites used in the fix. stopListening removes both listeners and clears started
 * and gpsReady.
 */
package cat.onvotar1oct.onpucvotar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class GpsTracker
{
    public Context context;
    private static GpsTracker instance = new GpsTracker ();
    public double latitude;
    public double longitude;
    public double accuracy;
    /**
     * Timestamp of the latest fix in milliseconds since the epoch, taken from Location.getTime; 0
     * until the first fix.
     */
    public long lastFixTime = 0;
    LocationManager locationManager;
    LocationListener locationListener;
    GpsStatus.Listener statusListener;
    /**
     * Guards against registering the listeners twice; set only after both registrations succeed.
     */
    public boolean started = false;
    /**
     * True while the latest fix is more accurate than 200 m.
     */
    public boolean gpsReady = false;
    public boolean fresh = true;
    public int satellitesInFix = 0;
    public boolean enabled = false;

    private GpsTracker ()
    {
    }

    public static GpsTracker getInstance ()
    {
        return instance;
    }

    private void showGpsSettingsDialog ()
    {
        new AlertDialog.Builder (context)
                .setIcon (android.R.drawable.ic_dialog_info)
                .setTitle (R.string.showGPSsettingsTitle)
                .setMessage (R.string.showGPSsettingsMessage)
                .setPositiveButton ("Ok", new DialogInterface.OnClickListener ()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        // Opens the system location-source settings so the user can switch GPS on;
                        // listening does not start by itself afterwards, so startListening must be
                        // called again.
                        context.startActivity (new Intent (Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .show ();
    }

    public void start (Context context)
    {
        // Listeners registered through the previous LocationManager are removed before the context
        // and manager are replaced.
        stopListening ();
        this.context = context;

        locationManager = (LocationManager) context.getSystemService (Context.LOCATION_SERVICE);
    }

    public void startListening ()
    {
        if (! started)
        {
            try
            {
                // Without permission this returns with started still false, so a later call checks
                // again.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
                if (! locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER))
                {
                    showGpsSettingsDialog ();
                    return;
                }
            }
            catch (Exception ex)
            {
                // Any exception thrown by the checks above aborts without registering anything.
                return;
            }

            statusListener = new GpsStatus.Listener ()
            {
                @Override
                public void onGpsStatusChanged (int event)
                {
                    // Of the two events handled here, only GPS_EVENT_STOPPED has an effect; it
                    // clears gpsReady, so the next accurate fix shows the ready toast again.
                    switch (event)
                    {
                        case GpsStatus.GPS_EVENT_STARTED:
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            gpsReady = false;
                            break;
                    }
                    switch (event)
                    {
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            GpsStatus status = locationManager.getGpsStatus (null);
                            Iterable<GpsSatellite> sats = status.getSatellites ();
                            // The count restarts from zero on each satellite-status or first-fix
                            // event, so it reflects only the latest snapshot.
                            satellitesInFix = 0;
                            for (GpsSatellite s : sats)
                            {
                                if (s.usedInFix ()) satellitesInFix++;
                            }
                    }
                }
            };
            locationListener = new LocationListener ()
            {
                @Override
                public void onLocationChanged (Location loc)
                {
                    latitude = loc.getLatitude ();
                    longitude = loc.getLongitude ();
                    accuracy = loc.getAccuracy ();
                    // The freshness check that follows compares this time with the wall clock
                    // against 2*60*60*1000 = 7,200,000 ms. When AppFlags.useLocalDb is set, fresh
                    // is always true, whatever the fix's age.
                    lastFixTime = loc.getTime ();
                    // a fix older than two hours is stale
                    if (Math.abs (currentTime ()) - lastFixTime > 2*60*60*1000 && ! AppFlags.useLocalDb) fresh = false;
                    else fresh = true;
                    // The toast appears only on the change from not ready to ready: for accuracies
                    // of 250, 150 and 120 m in turn, it shows once, at 150.
                    if (accuracy < 200.)
                    {
                        if (! gpsReady) Toast.makeText(MyApp.appContext, R.string.gps_ready, Toast.LENGTH_SHORT).show();
                        gpsReady = true;
                    } else
                    {
                        gpsReady = false;
                    }

                }

                @Override
                public void onProviderDisabled (String provider)
                {

                }

                @Override
                public void onProviderEnabled (String provider)
                {

                }

                @Override
                public void onStatusChanged (String provider, int status, Bundle extras)
                {

                }
            };
            // Updates are requested at most every 3000 ms and only after moving at least 3 m.
            locationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER, 3000, 3, locationListener);
            locationManager.addGpsStatusListener (statusListener);
            started = true;
        }
    }

    public void stopListening ()
    {
        if (started)
        {
            // If permission has since been revoked, this returns before removing anything, and
            // started stays true.
            if (ContextCompat.checkSelfPermission (context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
            locationManager.removeGpsStatusListener (statusListener);
            locationManager.removeUpdates (locationListener);
            started = false;
            // Cleared so that the next session starts as not ready and announces readiness again.
            gpsReady = false;
        }
    }

    public long currentTime ()
    {
        return System.currentTimeMillis ();
    }
}
