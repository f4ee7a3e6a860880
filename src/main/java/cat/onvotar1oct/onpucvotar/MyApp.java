/*
 * Keeps the application context and the resumed activity in static fields; resuming points
 * GpsTracker and AddressFinder at the activity and restarts location updates.
 */
package cat.onvotar1oct.onpucvotar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class MyApp extends Application {

  public static Context appContext;
  public static Activity currentActivity = null;

  public void activityResumed(Activity activity) {
    currentActivity = activity;
    GpsTracker.getInstance().context = activity;
    AddressFinder.getInstance().context = activity;
    GpsTracker.getInstance().startListening();
    AddressFinder.getInstance().updateLocation();
  }

  public void activityPaused(Activity activity) {
    // Clears only when the activity being paused is the current one, so a late pause of an older
    // activity cannot wipe a newer one.
    if (activity.equals(currentActivity))
      currentActivity = null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    MyApp.appContext = getApplicationContext();
  }

}
