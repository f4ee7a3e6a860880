package cat.onvotar1oct.onpucvotar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

public class WebActivityTest extends AppTestBase {

  @Test
  public void showsTheBundledPageAndUpReturnsToMain() {
    // the toolbar menu of MainActivity is its one way in
    launch();
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    toolbar.getMenu().performIdentifierAction(R.id.action_showInfo, 0);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
    WebActivity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
    assertNotEquals(0, web.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    ShadowWebView.LoadDataWithBaseURL page = shadowOf(web.webView).getLastLoadDataWithBaseURL();
    assertTrue(page.data.contains("<h1>On puc votar?</h1>"));
    assertEquals("file:///android_asset/web/", page.baseUrl);
    assertEquals(web, MyApp.currentActivity);

    // Robolectric's task manager does not follow navigateUpTo: the item is handled and the parent
    // that it goes up to is MainActivity, from the manifest
    assertTrue(web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(web));
  }
}
