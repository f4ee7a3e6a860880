/*
 * Finds the place a user is assigned to from a home address. searchStreet loads the rows of the
 * bundled streets.csv that match a postal code on a background task. findSummits then narrows
 * those rows by street name, via type and house number, and turns each row's masked code into a
 * Place through applyMask and Place.findById. The class is a single process-wide instance whose
 * fields (context, streetRows, streetRowNumbers, point strings, saved preferences) are shared
 * between these steps, so init must run first and a search must finish before findSummits reads
 * streetRows. It also recomputes place distances from the GPS position every second, compares each
 * CSV asset's checksum with a fixed value, and loads and saves user fields in the "database"
 * preferences.
 */
package cat.onvotar1oct.onpucvotar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;

public class AddressFinder {

  /**
   * Only SUMMITS is handled by getGroupNames and getSummitGroups; the other values make both
   * return null.
   */
  public static enum SummitCategory {
    SUMMITS, SUMMITS_COLLECTION, TRAILS
  }

  /**
   * Set when the wrong-clock dialog is shown. It stops the warning from repeating while the clock
   * stays wrong, and it lets the "clock now correct" dialog appear only after a warning.
   */
  boolean clockWarningShown = false;

  public Integer selectedIds[] = new Integer[0];
  public Integer selectedIndexes[] = new Integer[0];

  /**
   * These four strings are parallel and rebuilt by fillPointArrays: one entry per Place that has
   * coordinates, with coordinates separated by spaces and the other three by commas. reloadPoints
   * resets pointCoords to null.
   */
  public String pointCoords = null;
  public String pointNames = null;
  public String pointTypes = null;
  public String pointNumbers = null;

  boolean loaded = false;

  public Context context;

  public Location lastLocation = null;

  public Boolean clockValid = false;
  public String searchText = "";

  ArrayList<String> streetRows;
  ArrayList<Integer> streetRowNumbers;

  /**
   * Has 31 entries, but applyMask only reads indexes 0 to 29.
   */
  private static int[] xorTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  /**
   * Walks bits 0 to 29 of mask and, for each set bit, XORs the table entry for that bit into mask
   * itself. Later bit tests therefore see the already-changed mask. The final mask is XORed into
   * value. Bits 30 and 31 of the original mask are never tested.
   */
  private int applyMask(int value, int mask) {
    for (int i = 0; i < 30; i++)
      if ((mask & (1 << i)) > 0)
        mask ^= xorTable[i];
    return value ^ mask;
  }

  /**
   * Private so that the eagerly built instance below is the only one; every caller goes through
   * getInstance.
   */
  private AddressFinder() {
  }

  private static AddressFinder instance = new AddressFinder();

  public static AddressFinder getInstance() {
    return instance;
  }

  /**
   * Collects distinct "viaType streetName" pairs in first-seen order, keeping three parallel lists
   * so the dialog's clicked index maps back to the via type and name. For example, rows "C;Major",
   * "C;Major", "Av;Major" give two choices, "C Major" and "Av Major". Each row needs at least
   * fields 0 and 1.
   */
  private void showStreetChooser(ArrayList<String> rows) {
    // Recollir carrers diferents
    ArrayList<String> viaTypeList = new ArrayList<String>();
    ArrayList<String> streetNameList = new ArrayList<String>();
    ArrayList<String> fullStreetList = new ArrayList<String>();
    for (int i = 0; i < rows.size(); i++) {
      String[] fields = rows.get(i).split(";");
      String viaType = fields[0].trim();
      String streetName = fields[1].trim();
      String fullStreet = viaType + " " + streetName;
      if (!fullStreetList.contains(fullStreet)) {
        viaTypeList.add(viaType);
        streetNameList.add(streetName);
        fullStreetList.add(fullStreet);
      }
    }

    AlertDialog.Builder builderSingle = new AlertDialog.Builder(
      MyApp.currentActivity);
    builderSingle.setIcon(android.R.drawable.ic_dialog_info);
    builderSingle.setTitle(MyApp.appContext
      .getString(R.string.choose_street_title));

    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
      MyApp.currentActivity,
      android.R.layout.select_dialog_singlechoice);
    for (String s : fullStreetList)
      arrayAdapter.add(s);

    // Cancel reopens the address form; this cast requires the current activity to be a
    // MainActivity.
    builderSingle.setNegativeButton(
      MyApp.appContext.getString(R.string.buscarcasa_cancel),
      new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          ((MainActivity) MyApp.currentActivity).showAddressDialog();
        }
      });

    builderSingle.setAdapter(arrayAdapter,
      new DialogInterface.OnClickListener() {
        // Saves the chosen name and via-type text before rerunning the search, so the next
        // findSummits pass filters by both. commit writes synchronously, so the new values are
        // readable when the search finishes.
        @Override
        public void onClick(DialogInterface dialog, int which) {
          String streetName = streetNameList.get(which);
          String viaType = viaTypeList.get(which);
          SharedPreferences prefs = MyApp.appContext
            .getSharedPreferences("homeAddress", Context.MODE_PRIVATE);
          SharedPreferences.Editor edit = prefs.edit();
          edit.putString("homeStreetName", streetName);
          edit.putString("homeViaTypeStr", viaType);
          edit.commit();
          Toast.makeText(MyApp.appContext,
            MyApp.appContext.getString(R.string.searching_msg),
            Toast.LENGTH_SHORT).show();
          String postalCode = prefs.getString("homePostalCode", "");
          searchStreet(postalCode);
        }

      });

    builderSingle.show();
  }

  /**
   * Compares only against the saved text homeViaTypeStr, ignoring case; when no via type was saved
   * (empty string), every row matches.
   */
  private boolean matchesViaType(int viaType, String viaTypeStr) {
    SharedPreferences prefs = MyApp.appContext
      .getSharedPreferences("homeAddress", Context.MODE_PRIVATE);
    String homeViaTypeStr = prefs.getString("homeViaTypeStr", "");
    if (!homeViaTypeStr.isEmpty()
      && !homeViaTypeStr.equalsIgnoreCase(viaTypeStr))
      return false;
    return true;
  }

  /**
   * Unmasks field 4 of each row with that row's line number and reports whether all results agree.
   * It returns false at the first unparsable code, and true for an empty list or a single row.
   */
  private boolean allSameCode(ArrayList<String> rows,
                              ArrayList<Integer> rowNumbers) {
    int prevCode = -1;
    for (int i = 0; i < rows.size(); i++) {
      String[] fields = rows.get(i).split(";");
      int code;
      try {
        code = Integer.parseInt(fields[4].trim());
      } catch (NumberFormatException ex) {
        return false;
      }
      int realCode = applyMask(code, rowNumbers.get(i));
      if (prevCode == -1)
        prevCode = realCode;
      else if (realCode != prevCode) // differents
        return false;
    }
    return true; // same code
  }

  /**
   * Shows a toast first (with the street from row 0 when showStreetDetail is on, so rows must not
   * be empty then). It then maps each row's unmasked code to a Place, skipping duplicates. With
   * collection set, only the first row is used. Returns null if any visited code is not a number.
   */
  private Place[] toSummits(ArrayList<String> rows,
                            ArrayList<Integer> rowNumbers, boolean collection) {
    if (AppFlags.showStreetDetail) {
      String[] fields = rows.get(0).split(";");
      SharedPreferences prefs = MyApp.appContext
        .getSharedPreferences("homeAddress", Context.MODE_PRIVATE);
      String strAddress = MyApp.appContext.getString(R.string.resultat_adreça);
      strAddress += " " + fields[0] + " " + fields[1] + " "
        + prefs.getString("homeStreetNumber", "");
      Toast.makeText(MyApp.appContext, strAddress, Toast.LENGTH_LONG)
        .show();
    } else {
      Toast.makeText(MyApp.appContext,
        MyApp.appContext.getString(R.string.found_msg), Toast.LENGTH_LONG)
        .show();
    }
    ArrayList<Place> summitList = new ArrayList<Place>();
    for (int i = 0; i < rows.size(); i++) {
      String[] fields = rows.get(i).split(";");
      int code;
      try {
        code = Integer.parseInt(fields[4].trim());
      } catch (NumberFormatException ex) {
        return null;
      }
      int realCode = applyMask(code, rowNumbers.get(i));
      Place summit = Place.findById(realCode);
      if (!summitList.contains(summit))
        summitList.add(summit);
      if (collection)
        break;
    }
    return summitList.toArray(new Place[summitList.size()]);
  }

  /**
   * Returns whatever AssetReader.computeMd5 gives for the asset name; callers compare it with a
   * fixed string.
   */
  private String readAsset(String name) {
    return assetStore.computeMd5(name);
  }

  /**
   * Relies on GpsTracker.fresh. While it is false, the method returns false and shows the warning
   * at most once. Once it turns true after a warning, the method shows a recovery dialog and
   * clears the flag. If no activity exists at that moment, it returns false and keeps the flag, so
   * the recovery dialog appears on a later call.
   */
  private boolean checkDeviceClock() {
    if (!GpsTracker.getInstance().fresh) { // error de hora
      if (MyApp.currentActivity != null && !clockWarningShown) {
        new AlertDialog.Builder(MyApp.currentActivity)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle("La hora del mòbil és incorrecte!")
          .setMessage(
            "La hora és diferent de la hora del GPS. No es poden fer fites.")
          .setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog,
                                  int which) {
              }

            }).show();
        clockWarningShown = true;
      }
      return false;
    } else {
      if (clockWarningShown) {
        if (MyApp.currentActivity == null)
          return false;
        new AlertDialog.Builder(MyApp.currentActivity)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle("La hora del mòbil és ara correcte!")
          .setMessage("Ara ja es poden fer fites.")
          .setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog,
                                  int which) {
              }

            }).show();
        clockWarningShown = false;
      }
      return true;
    }
  }

  private class StreetSearchTask extends AsyncTask<Object, Object, Object> {

    /**
     * Runs off the UI thread. The checksum is taken before reading, and streetsFileText is
     * assigned only after the whole file has been read without error. Any exception, including a
     * row with fewer than four fields, makes the result null.
     */
    protected Object doInBackground(Object... postalCode) {
      try {
        String checksum = readAsset("streets.csv");
        BufferedReader br = new BufferedReader(
          new InputStreamReader(
            context.getAssets().open(
              "database/streets.csv")));
        streetRows = new ArrayList<String>();
        streetRowNumbers = new ArrayList<Integer>();
        String row = br.readLine(); // skip headers
        // Counts every line read, so the header is 1 and the first data row is 2; these numbers
        // must match those used when the codes were masked.
        int numRows = 1;
        while ((row = br.readLine()) != null) {
          numRows++;
          String[] fields = row.split(";");
          String postcode = fields[3].trim();
          if (postcode.equalsIgnoreCase((String) postalCode[0])) {
            streetRows.add(row);
            streetRowNumbers.add(numRows);
          }
        }
        br.close();
        streetsFileText = checksum;
      } catch (Exception ex) {
        Log.e("tag", ex.getMessage());
        return null;
      }
      return "";
    }

    /**
     * Runs on the UI thread, which is why showResult can build dialogs and call into MainActivity.
     */
    protected void onPostExecute(Object result) {
      showResult((String) result);
    }

    protected void showResult(String result) {
      // On a mismatch, shows a dialog whose button ends the process and skips the address search
      // entirely.
      if (!streetsFileText.contentEquals("d0a31aac208b123130515ca0a51e59b2")) { // Integritat de dades
        new AlertDialog.Builder((Context) context)
          .setIcon(android.R.drawable.ic_dialog_info)
          .setTitle("Error d'integritat de la base de dades")
          .setMessage(
            "La base de dades ha estat manipulada. L'app no és l'autèntica")
          .setPositiveButton("Tanca",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog,
                                  int which) {
                System.exit(1);
              }
            }).show();
        return;
      }
      SharedPreferences prefs = MyApp.appContext
        .getSharedPreferences("homeAddress", Context.MODE_PRIVATE);
      int viaType = prefs.getInt("homeViaType", 0);
      String streetName = prefs.getString("homeStreetName", "");
      String streetNumber = prefs.getString("homeStreetNumber", "");
      // findSummits may return null (no match, or a dialog is pending), and that null is passed to
      // onAddressResults as is.
      Place[] summits = findSummits(viaType, streetName, streetNumber);
      ((MainActivity) context).onAddressResults(summits);
    }
  }

  /**
   * Returns at once; results arrive later through MainActivity.onAddressResults.
   */
  public void searchStreet(String postalCode) {
    new StreetSearchTask().execute(postalCode);
  }

  /**
   * Places without coordinates are skipped, and separators are added only once something has been
   * appended. selectedIndexes keeps the positions of the included places in summits. Example: [A,
   * B without coords, C], flag 3, collection true gives names "A,C", types "2,0", numbers "3,3"
   * and indexes [0,2]. Type "2" goes only to index 0, so it is lost if that first place has no
   * coordinates.
   */
  public void fillPointArrays(Place[] summits, int flag, boolean collection) {
    StringBuffer sbCoords = new StringBuffer();
    StringBuffer sbNames = new StringBuffer();
    StringBuffer sbTypes = new StringBuffer();
    StringBuffer sbNumbers = new StringBuffer();
    ArrayList<Integer> auxIndexes = new ArrayList<Integer>();
    for (int it = 0; it < summits.length; it++) {
      Place s = summits[it];
      if (s.coords == null)
        continue;
      if (sbCoords.length() != 0) {
        sbCoords.append(" ");
        sbNames.append(",");
        sbTypes.append(",");
        sbNumbers.append(",");
      }
      sbCoords.append(s.coords.getLatitude() + ","
        + s.coords.getLongitude());
      sbNames.append(s.name);
      if (it == 0 && collection)
        sbTypes.append("2");
      else
        sbTypes.append("0");
      sbNumbers.append(String.valueOf(flag));
      auxIndexes.add(it);
    }
    pointCoords = sbCoords.toString();
    pointNames = sbNames.toString();
    pointTypes = sbTypes.toString();
    pointNumbers = sbNumbers.toString();
    selectedIndexes = auxIndexes.toArray(new Integer[0]);
  }

  String streetsFileText;

  /**
   * Places and preferences are loaded before the checksum test, so they are in memory even when it
   * fails. On a mismatch, the method shows a dialog that ends the process and returns false.
   */
  public boolean init(Context context) {
    this.context = context;
    locationTracker = GpsTracker.getInstance();
    assetStore = AssetReader.getInstance();
    String[] placeRows = assetStore.readDatabaseLines("points.csv");
    Place.loadPlaces(placeRows);
    String foldersFileText = readAsset("points.csv");
    loadPreferences();
    if (!foldersFileText.contentEquals("6d0bb94aa9858264d1dbbff2e0a4f237")) { // Integritat de dades
      new AlertDialog.Builder(context)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle("Error d'integritat de la base de dades")
        .setMessage(
          "La base de dades ha estat manipulada. L'app no és l'autèntica")
        .setPositiveButton("Tanca",
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
              System.exit(1);
            }
          }).show();
      return false;
    }
    return true;
  }

  private GpsTracker locationTracker;
  private AssetReader assetStore;

  /**
   * NFD splits accented letters into a base letter plus combining marks; removing the marks and
   * comparing ignoring case makes "Plaça" equal "placa".
   */
  public boolean equalsIgnoreAccents(String s, String substring) {
    String str = Normalizer.normalize(s, Normalizer.Form.NFD);
    str = str.replaceAll(
      "[\\p{InCombiningDiacriticalMarks}]", "");
    String str2 = Normalizer.normalize(substring,
      Normalizer.Form.NFD);
    str2 = str2.replaceAll("[\\p{InCombiningDiacriticalMarks}]",
      "");
    return str.equalsIgnoreCase(str2);
  }

  /**
   * Tries looser matches in turn: whole postal code, exact name with via type, normalized name,
   * then single words. It stops as soon as the remaining rows resolve to one place or one row. It
   * returns null on no match, on a pending dialog, or on any exception.
   */
  public Place[] findSummits(int viaType, String streetName, String streetNumber) {
    try {
      if (streetRows.isEmpty())
        return null;
      // If every row in the postal code unmasks to the same code, the street does not matter and
      // that one place is returned.
      if (allSameCode(streetRows, streetRowNumbers)) {
        return toSummits(streetRows, streetRowNumbers, true);
      } // Collection
      if (streetRows.size() == 1) {
        return toSummits(streetRows, streetRowNumbers, false);
      }

      // Filtrar per carrer
      ArrayList<String> filteredRows = new ArrayList<String>();
      ArrayList<Integer> filteredRowNumbers = new ArrayList<Integer>();
      for (int i = 0; i < streetRows.size(); i++) {
        String[] fields = streetRows.get(i).split(";");
        String curStreetName = fields[1].trim();
        if (equalsIgnoreAccents(curStreetName, streetName)
          && matchesViaType(viaType, fields[0].trim())) {
          filteredRows.add(streetRows.get(i));
          filteredRowNumbers.add(streetRowNumbers.get(i));
        }
      }

      // Second try: the name is compared after normalizing, with no via-type check.
      if (filteredRows.isEmpty()) {
        // Provem amb mala normalització del nom del carrer
        for (int i = 0; i < streetRows.size(); i++) {
          String[] fields = streetRows.get(i).split(";");
          String curStreetName = fields[1].trim();
          if (matchesNormalized(streetName, curStreetName)) {
            filteredRows.add(streetRows.get(i));
            filteredRowNumbers.add(streetRowNumbers.get(i));
          }
        }
      }

      // Last try: each word of the entered name, from the last word back, matched on its own,
      // without adding a line twice. Short words such as "de" can match many streets.
      if (filteredRows.isEmpty()) {
        // Intentar amb cada paraula del nom per separat
        String[] streetParts = streetName.split(" ");
        if (streetParts.length > 1) {
          // Bucle iniciando con la ultima parte del nombre
          for (int part = streetParts.length - 1; part >= 0; part--) {
            String streetPart = streetParts[part];
            for (int i = 0; i < streetRows.size(); i++) {
              String[] fields = streetRows.get(i).split(
                ";");
              String curStreetName = fields[1].trim();
              if (matchesNormalized(streetPart,
                curStreetName)) {
                int lineNumber = streetRowNumbers.get(i);
                if (!filteredRowNumbers.contains(lineNumber)) {
                  filteredRows.add(streetRows.get(i));
                  filteredRowNumbers.add(lineNumber);
                }
              }
            }
          }
        }
      }

      if (filteredRows.isEmpty()) { // ya hemos probado todas las
        // posibilidades...
        return null;
      }
      if (allSameCode(filteredRows, filteredRowNumbers)) {
        return toSummits(filteredRows, filteredRowNumbers, true);
      } // Collection

      // Comprobar que todas las filas son de la misma calle
      String prevStreet = "";
      for (int i = 0; i < filteredRows.size(); i++) {
        String[] fields = filteredRows.get(i).split(";");
        String curStreet = fields[0].trim() + fields[1].trim();
        if (prevStreet.isEmpty())
          prevStreet = curStreet;
        else {
          if (!equalsIgnoreAccents(curStreet, prevStreet)) {
            // varios carrers diferents!
            showStreetChooser(filteredRows);
            ((MainActivity) context).dialogPending = true;
            return null;
          }
          curStreet = prevStreet;
        }
      }

      if (filteredRows.size() == 1) { // si solo hay 1,
        return toSummits(filteredRows, filteredRowNumbers, false);
      } // no necesitamos resto

      ArrayList<String> twoRows = new ArrayList<String>();
      ArrayList<Integer> twoRowNumbers = new ArrayList<Integer>();

      // A non-numeric house number first looks for a row marked with an empty number or "S/N" and
      // returns the first one found. Otherwise, it asks the user for a number.
      int number;
      try {
        number = Integer.parseInt(streetNumber);
      } catch (NumberFormatException numberEx) {
        // Buscar sin número
        for (int i = 0; i < filteredRows.size(); i++) {
          String row = filteredRows.get(i);
          String fields[] = row.split(";");
          String rowNumber = fields[2].trim();
          if (rowNumber.isEmpty() || rowNumber.equalsIgnoreCase("S/N")) {
            twoRows.add(filteredRows.get(i));
            twoRowNumbers.add(filteredRowNumbers.get(i));
            return toSummits(twoRows, twoRowNumbers, false);
          }
        }

        final MainActivity mainActivity = (MainActivity) context;

        // L'usuari no ha entrat número
        mainActivity.dialogPending = true;
        new AlertDialog.Builder(MyApp.currentActivity)
          .setIcon(android.R.drawable.ic_dialog_info)
          .setTitle(
            MyApp.currentActivity.getString(R.string.number_required_title))
          .setMessage(
            MyApp.currentActivity.getString(R.string.number_required_msg))
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              mainActivity.dialogPending = false;
              mainActivity.showAddressDialog();
            }
          }).show();
        return null;
      }

      // Buscar el tram que conté el número
      int prevRowNumber = -1;
      // Walks rows in file order, so rows must be sorted by number; prevRow ends as the last row
      // whose number is not above the target. prevRowNumber holds that row's line number.
      // Numbers 1, 20, 40 with target 25 choose the row at 20; a target below 1 still gets the
      // first row, since prevRow is seeded before comparing.
      int prevNumber = -1;
      String prevRow = "";
      for (int i = 0; i < filteredRows.size(); i++) {
        String row = filteredRows.get(i);
        if (prevRow.isEmpty()) {
          prevRowNumber = filteredRowNumbers.get(i);
          prevRow = row;
        }
        String fields[] = row.split(";");
        int curNumber;
        try {
          curNumber = Integer.parseInt(fields[2].trim());
        } catch (NumberFormatException ex) {
          // rows without a number keep the previous one
          continue;
        }
        // Consecutive rows that both carry exactly the target number are all collected. With
        // numbers 10, 10 and target 10, the second row is added here, and prevRow stays on the
        // first, which is appended after the loop, so both rows are returned.
        if (curNumber == prevNumber && curNumber == number) {
          twoRows.add(row);
          twoRowNumbers.add(filteredRowNumbers.get(i));
          row = prevRow;
        } else {
          // Stops at the first number above the target; later rows are not read.
          if (curNumber > number)
            break;
          prevRowNumber = filteredRowNumbers.get(i);
        }
        prevRow = row;
        prevNumber = curNumber;
      }
      // The chosen section row is added last. If all collected rows share a code, one place is
      // returned; otherwise each distinct place is returned.
      twoRows.add(prevRow);
      twoRowNumbers.add(prevRowNumber);
      return allSameCode(twoRows, twoRowNumbers)
        ? toSummits(twoRows, twoRowNumbers, true)
        : toSummits(twoRows, twoRowNumbers, false);

    } catch (Exception ex) {
      Log.e("tag", ex.getMessage());
      return null;
    }
  }

  /**
   * Returns the string array goalsGroupsSummits. When homePlaces has been loaded and holds at most
   * one place, its first entry is replaced by title_group_0.
   */
  public Object[] getGroupNames(AddressFinder.SummitCategory category) {
    Object ret[] = null;
    String[] localRet;
    switch (category) {
      case SUMMITS:
        localRet = MyApp.appContext.getResources().getStringArray(
          R.array.goalsGroupsSummits);
        if (Place.homePlaces != null && Place.homePlaces.length <= 1)
          localRet[0] = MyApp.appContext.getResources().getString(
            R.string.title_group_0);
        ret = localRet;
        break;
      default:
        break;
    }
    return ret;
  }

  /**
   * Reloads places and preferences without the checksum test of init. Clearing pointCoords leaves
   * it null until fillPointArrays runs again.
   */
  public void reloadPoints() {
    pointCoords = null;
    String[] placeRows = assetStore.readDatabaseLines("points.csv");
    Place.loadPlaces(placeRows);
    loadPreferences();
  }

  /**
   * Both strings lose accents and case. A match is equality, or the candidate containing s
   * followed by a space or preceded by a space. So "jo" matches "Sant Joan" through " jo", but
   * "an" does not.
   */
  public boolean matchesNormalized(String s, String curStreetName) {
    String str = Normalizer.normalize(s, Normalizer.Form.NFD);
    str = str.replaceAll(
      "[\\p{InCombiningDiacriticalMarks}]", "").toLowerCase();
    String str2 = Normalizer.normalize(curStreetName,
      Normalizer.Form.NFD);
    str2 = str2.replaceAll("[\\p{InCombiningDiacriticalMarks}]",
      "").toLowerCase();
    return ((str2.equalsIgnoreCase(str))
      || str2.contains(str + " ") || str2
      .contains(" " + str));
  }

  /**
   * The three Place calls run in this order before the groups are read, and the groups are
   * returned as homePlaces, nearest, searchResults.
   */
  public Object[][] getSummitGroups(AddressFinder.SummitCategory category) {
    Object[][] ret = null;
    switch (category) {
      case SUMMITS:
        Place.selectNearest();
        Place.loadHomePlaces();
        Place.filterPlaces();
        ret = new Place[][]{Place.homePlaces, Place.nearest,
          Place.searchResults};
        break;
      default:
        break;
    }
    return ret;
  }

  /**
   * Each field maps to a differently named key (pendingLocIds is stored as "pendingCertLocIDs");
   * the keys here and in savePreferences must stay identical.
   */
  public void loadPreferences() {
    SharedPreferences prefs = MyApp.appContext
      .getSharedPreferences("database", Context.MODE_PRIVATE);
    pendingLocIds = prefs.getString("pendingCertLocIDs", "");
    pendingLocTimestamps = prefs.getString("pendingCertLocTSs", "");
    pendingLocAuthKey = prefs.getString("pendingCertLocAuthKey", "");
    pendingLocIsSummit = prefs.getString("pendingCertLocIsSummit", "");
    pendingSetIds = prefs.getString("pendingCertSetIDs", "");
    pendingSetTimestamps = prefs.getString("pendingCertSetTSs", "");
    pendingSetAuthKey = prefs.getString("pendingCertSetAuthKey", "");
    pendingSetIsTrail = prefs.getString("pendingCertSetIsTrail", "");
    email = prefs.getString("email", "");
    nickname = prefs.getString("nickname", "");
    hikerKey = prefs.getString("hikerKey", "");
    deviceId = prefs.getInt("deviceID", 0);
    score = prefs.getInt("score", 0);
    info = prefs.getString("info", "");
    certLocIds = prefs.getString("certLocIDs", "");
    certLocTimestamps = prefs.getString("certLocTSs", "");
    certSetIds = prefs.getString("certSetIDs", "");
    certSetTimestamps = prefs.getString("certSetTSs", "");
  }

  public void savePreferences() {
    SharedPreferences prefs = MyApp.appContext
      .getSharedPreferences("database", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putString("pendingCertLocIDs", pendingLocIds);
    edit.putString("pendingCertLocTSs", pendingLocTimestamps);
    edit.putString("pendingCertLocAuthKey", pendingLocAuthKey);
    edit.putString("pendingCertLocIsSummit", pendingLocIsSummit);
    edit.putString("pendingCertSetIDs", pendingSetIds);
    edit.putString("pendingCertSetTSs", pendingSetTimestamps);
    edit.putString("pendingCertSetAuthKey", pendingSetAuthKey);
    edit.putString("pendingCertSetIsTrail", pendingSetIsTrail);
    edit.putString("email", email);
    edit.putString("nickname", nickname);
    edit.putString("hikerKey", hikerKey);
    edit.putInt("deviceID", deviceId);
    edit.putInt("score", score);
    edit.putString("info", info);
    edit.putString("certLocIDs", certLocIds);
    edit.putString("certLocTSs", certLocTimestamps);
    edit.putString("certSetIDs", certSetIds);
    edit.putString("certSetTSs", certSetTimestamps);
    edit.commit();
  }

  String pendingLocIds;
  String pendingLocTimestamps;
  String pendingSetIds;
  String pendingSetTimestamps;
  String certLocIds;
  String certLocTimestamps;
  String certSetIds;
  String certSetTimestamps;
  public String email;
  public String nickname;
  public String hikerKey;
  Integer deviceId;
  public int score;
  public String info;
  String pendingLocAuthKey;
  String pendingLocIsSummit;
  String pendingSetAuthKey;
  String pendingSetIsTrail;

  /**
   * refreshRunnable calls updateLocation, which reposts it, so one pending callback drives the
   * periodic refresh.
   */
  private Handler uiHandler = new Handler();
  private Runnable refreshRunnable = new Runnable() {
    @Override
    public void run() {
      updateLocation();
    }
  };
  boolean retryPending = false;

  /**
   * Removing callbacks first keeps only one refresh queued, even when activityResumed also calls
   * this. With no activity, it retries once after 2 seconds; if there is still none, it stops GPS
   * listening and stops rescheduling. Otherwise it reposts every second.
   */
  public void updateLocation() {
    uiHandler.removeCallbacks(refreshRunnable);
    if (MyApp.currentActivity == null) {
      if (!retryPending) {
        retryPending = true;
        uiHandler.postDelayed(refreshRunnable, 2000);
      } else
        GpsTracker.getInstance().stopListening();
      return;
    }
    retryPending = false;
    uiHandler.postDelayed(refreshRunnable, 1000);

    // Called for its dialogs; the result is not used here.
    checkDeviceClock();

    if (locationTracker.enabled || locationTracker.gpsReady) {
      Location locationA = new Location("gps");
      locationA.setLatitude(locationTracker.latitude);
      locationA.setLongitude(locationTracker.longitude);
      Place[] places = Place.places;
      for (Place place : places) {
        if (place.coords == null) {
          // Places without coordinates get -1; the others get the distance from the current
          // position, rounded to whole meters.
          place.distance = -1;
        } else {
          place.distance = Math.round(locationA
            .distanceTo(place.coords));
        }
      }
      hasFix = true;
      if (locationTracker.gpsReady && checkDeviceClock()) {
      }
    }
  }

  public boolean hasFix = false;

}
