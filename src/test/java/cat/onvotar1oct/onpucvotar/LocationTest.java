/*
 * Runs location scenarios: grants or withholds fine-location permission, feeds simulated GPS fixes
 * to the shadow LocationManager and checks the GpsTracker flags and group 1 of the main list,
 * which lists the places nearest the fix with their distances.
 */
package cat.onvotar1oct.onpucvotar;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Robolectric takes GpsStatus listeners up to API 30, as a phone does from an app targeting 23. */
@Config(sdk = 30)
public class LocationTest extends AppTestBase {

  private LocationManager locationManager() {
    return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
  }

  private static void grantLocation() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  private void launchWithPermission() {
    grantLocation();
    launch();
  }

  /**
   * Every fix is at the same point and only the accuracy varies; idling the looper two seconds
   * lets the app's delayed handling of the fix run.
   */
  private void fix(double accuracy) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(41.9300);
    fix.setLongitude(2.2540);
    fix.setAccuracy((float) accuracy);
    fix.setTime(System.currentTimeMillis());
    shadowOf(locationManager()).simulateLocation(fix);
    shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  private String distance(int child) {
    // Builds the row view for a child of group 1 to read the distance text the adapter puts in it.
    View item = list().getExpandableListAdapter().getChildView(1, child, false, null, list());
    return ((TextView) item.findViewById(R.id.goals_distance)).getText().toString();
  }

  @Test
  public void gpsFixListsTheNearestPlacesWithDistances() {
    launchWithPermission();
    // With permission granted at launch the tracker starts listening before any fix arrives.
    assertTrue(GpsTracker.getInstance().started);
    fix(20);
    assertEquals(string(R.string.gps_ready), toast());
    assertEquals(asList("Escola L'Estel", "Institut Jaume Callís", "Escola Puig-Agut"), group(1));
    // A near place shows whole metres and a far one kilometres with one decimal, as these two rows
    // show.
    assertEquals(" a 120 m", distance(0));
    assertEquals(" a 8.0 Km", distance(2));

    // with no activity the refresh loop retries once, then stops listening
    activity.onPause();
    shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertFalse(GpsTracker.getInstance().started);
  }

  @Test
  public void activeSearchNarrowsTheNearestGroup() {
    launchWithPermission();
    // A search text set before the fix limits the nearest group to places matching it.
    AddressFinder.getInstance().searchText = "manlleu";
    fix(20);
    assertEquals(asList("Escola Puig-Agut"), group(1));
  }

  @Test
  public void lastKnownLocationIsAskedOfPlayServicesWhichRobolectricLacks() {
    launchWithPermission();
    activity.onPause();
    activity.onResume();
    // the manifest's Play services version lets the check answer instead of throwing
    assertNotEquals(ConnectionResult.SUCCESS,
      GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity));
    // Play services are unavailable here, so the last-known-location step leaves the tracker
    // disabled.
    assertFalse(GpsTracker.getInstance().enabled);
  }

  @Test
  public void inaccurateFixIsNotReady() {
    launchWithPermission();
    // An accuracy of 500 m is not enough to mark the tracker ready, so nothing is listed by
    // distance.
    fix(500);
    assertFalse(GpsTracker.getInstance().gpsReady);
    assertEquals(0, group(1).size());
  }

  @Test
  public void gpsOffLeadsToLocationSettings() {
    // Disabling the GPS provider before launch makes the app offer location settings; accepting
    // starts that settings screen and the tracker stays stopped.
    shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    launchWithPermission();
    assertEquals(string(R.string.showGPSsettingsTitle), dialogTitle());
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
      shadowOf(activity).getNextStartedActivity().getAction());
    assertFalse(GpsTracker.getInstance().started);
  }

  @Test
  public void permissionGrantedLaterStartsListening() {
    launch();
    assertFalse(GpsTracker.getInstance().started);
    grantLocation();
    // Request code 1 with result 0, which is PackageManager.PERMISSION_GRANTED, stands for the
    // user accepting the prompt.
    activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
      new int[] {0});
    assertTrue(GpsTracker.getInstance().started);
  }
}
