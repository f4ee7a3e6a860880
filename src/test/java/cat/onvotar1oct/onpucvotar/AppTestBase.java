package cat.onvotar1oct.onpucvotar;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Launches the app as a user does and reads its screen; the app's singletons outlive a test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  MainActivity activity;

  @Before
  public void resetAppState() {
    MyApp.currentActivity = null;
    GpsTracker gps = GpsTracker.getInstance();
    gps.started = false;
    gps.gpsReady = false;
    gps.enabled = false;
    AddressFinder finder = AddressFinder.getInstance();
    finder.hasFix = false;
    finder.searchText = "";
    finder.retryPending = false;
    // AsyncTasks run at once; their results still wait for the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  MainActivity launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    return activity;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static SharedPreferences prefs(String name) {
    return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String dialogTitle() {
    return shadowOf(dialog()).getTitle().toString();
  }

  static void click(int button) {
    dialog().getButton(button).performClick();
    idle();
  }

  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  String string(int id) {
    return activity.getString(id);
  }

  ExpandableListView list() {
    return activity.findViewById(R.id.goals_expandableListView);
  }

  String groupTitle(int position) {
    return list().getExpandableListAdapter().getGroup(position).toString();
  }

  /** The names listed in one group of the main list. */
  List<String> group(int position) {
    ExpandableListAdapter adapter = list().getExpandableListAdapter();
    List<String> names = new ArrayList<>();
    for (int c = 0; c < adapter.getChildrenCount(position); c++)
      names.add(((Place) adapter.getChild(position, c)).name);
    return names;
  }

  /**
   * Types an address into the open home_address dialog and presses its OK button, which runs the
   * street search up to its digest check.
   */
  void submitAddress(String postalCode, String street, String number) {
    AlertDialog d = dialog();
    ((EditText) d.findViewById(R.id.home_codiPostal)).setText(postalCode);
    ((EditText) d.findViewById(R.id.home_streetName)).setText(street);
    ((EditText) d.findViewById(R.id.home_streetNumber)).setText(number);
    click(AlertDialog.BUTTON_POSITIVE);
  }

  /**
   * The streets digest check stays in force and stops the search with the project's data; this
   * takes the next step of StreetSearchTask.showResult, with what the dialog saved.
   */
  Place[] findBehindCheck() {
    SharedPreferences home = prefs("homeAddress");
    Place[] found = AddressFinder.getInstance().findSummits(home.getInt("homeViaType", 0),
      home.getString("homeStreetName", ""), home.getString("homeStreetNumber", ""));
    activity.onAddressResults(found);
    idle();
    return found;
  }
}
