/*
 * Tests the main screen from launch through its menu, search, list taps and lifecycle. Launch
 * shows the integrity-check dialog yet still fills a three-group list; later tests read group 2
 * for search results, tap its rows to reach the map or share actions, and seed SharedPreferences
 * before launch to steer which dialog the app opens. Pausing and resuming are checked to save and
 * restore the finder's account fields and to keep an open prompt.
 */
package cat.onvotar1oct.onpucvotar;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

  @Test
  public void launchListsThePlacesBehindThePointsCheck() {
    launch();
    assertEquals("On puc votar?", activity.getTitle());
    assertEquals("Error d'integritat de la base de dades", dialogTitle());
    // Groups 0 and 1 start expanded and group 2 collapsed, with group 2 holding all five places in
    // this order.
    assertEquals(3, list().getExpandableListAdapter().getGroupCount());
    assertEquals("El teu col·legi electoral", groupTitle(0));
    assertTrue(list().isGroupExpanded(0) && list().isGroupExpanded(1));
    assertFalse(list().isGroupExpanded(2));
    assertEquals(asList("Escola L'Estel", "Institut Jaume Callís", "Escola Puig-Agut",
      "Biblioteca del Ter", "Escola Rocaprevera"), group(2));
    // Launch also asks for fine location and toasts the version.
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
      shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals("Versió 1.4", toast());
  }

  private SearchView searchView() {
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    return (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
  }

  @Test
  public void searchFillsTheResultsGroupAndClosingListsAll() {
    launch();
    SearchView search = searchView();
    search.setIconified(false);
    // Query words narrow group 2 and expand it: "vic estel" keeps one place and uppercase "VIC"
    // keeps two; the one-second idle lets the looper's delayed work for each query run.
    search.setQuery("vic estel", true);
    shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(list().isGroupExpanded(2));
    assertEquals(asList("Escola L'Estel"), group(2));

    search.setQuery("VIC", true);
    shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(asList("Escola L'Estel", "Institut Jaume Callís"), group(2));

    // Clearing the query and collapsing the search view lists all five again.
    search.setQuery("", false);
    search.setIconified(true);
    shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(5, group(2).size());
  }

  /**
   * Group 2 is expanded first because flat list positions count only visible rows; clicking a
   * child's position opens the place action dialog.
   */
  private void tapResult(int child) {
    list().expandGroup(2);
    int position = list().getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, child));
    list().performItemClick(null, position, child);
    assertEquals(string(R.string.accioColegi_title), dialogTitle());
  }

  @Test
  public void tappedPlaceOpensInMapsOrIsShared() {
    launch();
    tapResult(0);
    // The positive button opens a view intent whose query is the place's address and municipality.
    click(AlertDialog.BUTTON_POSITIVE);
    Intent maps = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, maps.getAction());
    assertEquals("Carrer de l'Estel, 5, Vic", maps.getData().getQueryParameter("query"));

    tapResult(3);
    // The negative button wraps a send intent in a chooser; its text is a link whose query puts
    // the place name before the address.
    click(AlertDialog.BUTTON_NEGATIVE);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Biblioteca del Ter", share.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Biblioteca del Ter, Carrer del Pont, 2, Manlleu",
      Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT)).getQueryParameter("query"));
  }

  @Test
  public void menuSharesTheInstalledApkAndOpensTheWebAddress() {
    launch();
    // Robolectric's installed APK is the resource apk that aapt made
    File apk = new File(activity.getApplicationInfo().sourceDir);
    // Sharing copies the installed APK into the external cache under ExtractedApk and sends that
    // copy; equal lengths show the whole file was copied.
    shadowOf(activity).clickMenuItem(R.id.action_share);
    Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    File copy = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    assertEquals(new File(activity.getExternalCacheDir(), "ExtractedApk/onpucvotar.apk"), copy);
    assertEquals(apk.length(), copy.length());

    // The web menu item opens a view intent for the project's web host.
    shadowOf(activity).clickMenuItem(R.id.action_showWeb);
    Intent web = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    assertEquals("ipfs.io", web.getData().getHost());
  }

  @Test
  public void updatedVersionDialogLeadsToTheSharePrompt() {
    // A stored version code of 9 marks an update: the updated dialog shows, and its OK stores 10
    // and goes on to the share prompt, recording that it was asked.
    prefs("data_general").edit().putString("version_code", "9").commit();
    launch();
    assertEquals(string(R.string.updated_title), dialogTitle());
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals("10", prefs("data_general").getString("version_code", ""));
    assertEquals(string(R.string.ask_share_title), dialogTitle());
    assertTrue(prefs("data_general").getBoolean("share_asked", false));
  }

  @Test
  public void sharePromptAfterHomeAddressAndDailyReminder() {
    prefs("homeAddress").edit().putString("homeLocsIds", "102").commit();
    // A saved home place, the current version and a last reminder 2 × 86400000 ms, two days, ago
    // give the share prompt, the reminder toast and a home group filled from the saved id.
    prefs("data_general").edit().putString("version_code", "10")
      .putLong("time_last_update_reminder", System.currentTimeMillis() - 2 * 86400000L).commit();
    launch();
    assertEquals(string(R.string.ask_share_title), dialogTitle());
    assertEquals(string(R.string.update_reminder_msg), toast());
    assertEquals(asList("Institut Jaume Callís"), group(0));

    AlertDialog prompt = dialog();
    // Pause and resume leave the same prompt showing rather than opening a new one.
    activity.onPause();
    activity.onResume();
    idle();
    assertEquals(prompt, dialog());
  }

  @Test
  public void pauseAndResumeKeepAccountStateAndMapPreferences() {
    launch();
    AddressFinder finder = AddressFinder.getInstance();
    finder.email = "votant@example.cat";
    finder.score = 7;
    // Pausing saves the email along with map and list preferences; resuming restores email and
    // score after they were cleared in memory.
    activity.onPause();
    assertEquals("votant@example.cat", prefs("database").getString("email", ""));
    assertTrue(prefs("map").contains("mapVisible"));
    assertEquals(0, prefs("GoalsFragment").getInt("goalsTypePos", -1));

    finder.email = "";
    finder.score = 0;
    activity.onResume();
    assertEquals("votant@example.cat", finder.email);
    assertEquals(7, finder.score);
  }
}
