/*
 * Static switches shared by the whole process; showStreetDetail makes AddressFinder toast the
 * matched street instead of a generic message.
 */
package cat.onvotar1oct.onpucvotar;

public class AppFlags {
  public static boolean showStreetDetail = false;
  public static boolean useLocalDb = true;
  public static boolean enableSync = true;
  public static boolean debugBuild = false;
  public static boolean checkIntegrity = true;
}
