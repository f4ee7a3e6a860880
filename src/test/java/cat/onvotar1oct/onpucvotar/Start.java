package cat.onvotar1oct.onpucvotar;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app: launches MainActivity under Robolectric as the launcher does and prints what the
 * screen then shows. Run with `mvn -B test -Dtest=Start`; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    shadowOf(activity.getMainLooper()).idle();
    System.out.println(screen(activity));
  }

  /** The title, each list group with its items, the open dialog and the last toast. */
  static String screen(MainActivity activity) {
    StringBuilder out = new StringBuilder("== " + activity.getTitle() + " ==\n");
    ExpandableListView list = activity.findViewById(R.id.goals_expandableListView);
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    for (int g = 0; g < adapter.getGroupCount(); g++) {
      out.append(list.isGroupExpanded(g) ? "[-] " : "[+] ").append(adapter.getGroup(g)).append('\n');
      for (int c = 0; c < adapter.getChildrenCount(g); c++) {
        View item = adapter.getChildView(g, c, false, null, list);
        out.append("    ").append(text(item, R.id.goals_name)).append(text(item, R.id.goals_distance))
          .append(" — ").append(text(item, R.id.goals_region).replace('\n', ',')).append('\n');
      }
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing())
      out.append("Dialog: ").append(shadowOf(dialog).getTitle()).append(" / ")
        .append(shadowOf(dialog).getMessage()).append('\n');
    out.append("Toast: ").append(ShadowToast.getTextOfLatestToast());
    return out.toString();
  }

  private static String text(View item, int id) {
    return ((TextView) item.findViewById(id)).getText().toString();
  }
}
