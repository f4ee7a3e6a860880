/*
 * Main screen that lists voting places from the AddressFinder singleton in an expandable list and
 * can swap it for a WebView map loaded from a copied asset page. onCreate wires the singletons,
 * checks the stored version, copies map assets in the background and builds the list and map;
 * refresh then polls every 500 ms, rebuilding the adapter from AddressFinder and, once the page
 * has reported readiness through MapBridge, pushing the points to it as javascript: URLs. A
 * home-address dialog saves its fields to the "homeAddress" preferences and starts a street
 * search, and onAddressResults stores the found place ids there. The map flags mapReady,
 * mapNeedsRefresh, needsReload and lastMapFlag are shared between refresh, the page callbacks and
 * the bridge, all on the UI thread.
 */
package cat.onvotar1oct.onpucvotar;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    public WebView mapView;
    public GpsTracker locationTracker;
    public Handler uiHandler;
    public FloatingActionButton fab;
    /**
     * Compared with the "version_code" kept in the "data_general" preferences; a stored non-empty
     * value that differs makes onCreate show the updated dialog.
     */
    public final String versionCode = "10";
    /**
     * False between onPause and onResume.
     */
    public boolean active = true;
    MenuItem setHomeItem;
    EditText postalCodeField;
    Spinner viaTypeSpinner;
    EditText streetNameField;
    EditText streetNumberField;
    ExpandableListView goalsList;
    /**
     * When true, the next null result in onAddressResults skips the not-found toast and the
     * reopened dialog; that call always resets it to false.
     */
    boolean dialogPending = false;
    /**
     * Set when onCreate shows the updated dialog, so onResume does not stack the share dialog on
     * top of it in the same session.
     */
    boolean updatedDialogShown = false;
    /**
     * Persisted in the "map" preferences; flipped only by toggleMapList and read by refresh to
     * decide whether to move the GPS marker.
     */
    boolean mapVisible = false;
    /**
     * Set by a forced refresh, by a page reload and by mapInitialised; refresh clears it only
     * after it has run with mapReady true, so a push requested while the page is loading waits for
     * a later tick.
     */
    boolean mapNeedsRefresh = false;
    /**
     * Set once Place.reloadPending has been consumed and cleared together with mapNeedsRefresh.
     */
    boolean needsReload = false;
    /**
     * True only after the page calls mapInitialised through the bridge; refresh sets it back to
     * false while it reloads map.html, and pushDataToMap does nothing while it is false.
     */
    boolean mapReady = false;
    /**
     * The AddressFinder.clockValid value captured when the page last finished loading; refresh
     * reloads the page when the live value no longer matches it.
     */
    boolean lastMapFlag = false;
    /**
     * Created on the UI thread with the activity, so refreshRunnable always runs there.
     */
    private Handler handler = new Handler();
    /**
     * Each run makes an unforced refresh, which posts this runnable again after 500 ms; the cycle
     * ends only when savePreferences removes the pending callbacks.
     */
    private Runnable refreshRunnable = (new Runnable() {
        public void run() {
            refresh(false);
        }
    });
    /**
     * getChildView binds rows only while this equals SUMMITS; the constructor and refresh both set
     * it to that value.
     */
    AddressFinder.SummitCategory category;
    private SummitGroups adapter;
    private String mapType;
    private AssetReader assetReader;
    private FusedLocationProviderClient locationClient;
    /**
     * Persisted as "goalsTypePos"; refresh rebuilds the list only for 0 and ignores any other
     * value.
     */
    int goalsType = 0;

    public MainActivity() {
        category = AddressFinder.SummitCategory.SUMMITS;
    }

    /**
     * Builds a Google Maps search URL. Without coordinates the place name leads the query; with
     * them only address and municipality are used. For name "Escola", address "Major 1",
     * municipality "Vic" the query is "Escola, Major 1, Vic", which Uri.encode turns into
     * "Escola%2C%20Major%201%2C%20Vic" before it is added to the URL and opened with ACTION_VIEW.
     */
    private void openInMaps(Place place) {
        String  URL = "https://www.google.com/maps/search/?api=1";

        if( place.coords == null ) {
            String query = place.name + ", " + place.address + ", " + place.municipality;
            URL += "&query=" + Uri.encode(query);
        }
        else {
            String query = place.address + ", " + place.municipality;
            URL += "&query=" + Uri.encode(query);
        }

        Intent intentUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        startActivity(intentUrl);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
     * caller owns both.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            os.write(buffer, 0, length);
        }
    }

    /**
     * Normalises the query by stripping accents and lower-casing it, e.g. "Vic Estel" becomes "vic
     * estel", and stores it on AddressFinder; passing "" clears it, as the search close listener
     * does. Group 2 is the one getChildView binds as SortMode.ALL, so the adapter must have at
     * least three groups.
     */
    private void showSearchResults(String filterString) {
        AddressFinder a = AddressFinder.getInstance();
        a.searchText = AssetReader.getInstance().stripAccents(filterString).toLowerCase();
        goalsList.expandGroup(2);
    }

    /**
     * Sends the page's mapInit function as a javascript: URL; it is called from onPageFinished,
     * after map.html and its functions have loaded.
     */
    private void initMapView(boolean mapOnly, String layer) {
        String action = "mapInit(false, 2, null, true)";
        String javaScriptCall = "javascript:" + action;
        mapView.loadUrl(javaScriptCall);
    }

    /**
     * Builds the same style of search URL as openInMaps but encodes with URLEncoder, which turns
     * spaces into '+', and shares it as plain text with the place name as subject through a
     * chooser.
     */
    private void shareGoal(Place summit) {
        String  text = "";
        String  URL = "https://www.google.com/maps/search/?api=1";
        // falls back to the coordinates when the address can't be encoded
        boolean oldMapsFormat = false;

        if( summit.coords == null ) {
            String query = summit.name + ", " + summit.address + ", " + summit.municipality;

            try {
                URL += "&query=" + URLEncoder.encode(query, "UTF-8");
            }
            catch( Exception ex ) {
                URL += "&query=";
                oldMapsFormat = true;
            }
        }
        else {
            String query = summit.address + ", " + summit.municipality;

            try {
                URL += "&query=" + URLEncoder.encode(query, "UTF-8");
            }
            catch( Exception ex ) {
                URL += "&query=";
                oldMapsFormat = true;
            }
        }

        // With an empty query left by the encoding fallback, the coordinates become the query,
        // e.g. latitude 41.93 and longitude 2.25 give "&query=41.93,2.25", plus "&query_place_id="
        // and the id when placeId is not empty. Without coordinates the URL keeps an empty query.
        if( oldMapsFormat && summit.coords != null ) {
            if( summit.placeId.isEmpty() )
                URL += summit.coords.getLatitude() + "," + summit.coords.getLongitude();
            else
                URL += summit.coords.getLatitude() + "," + summit.coords.getLongitude() + "&query_place_id=" + summit.placeId;
        }

        Uri uri = Uri.parse(URL);
        text = uri.toString();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, summit.name );
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.compartir)));
    }

    /**
     * Clears both page layers with empty strings, flattens every child group of the adapter into
     * one Place array, and lets AddressFinder fill its pointCoords, pointNames, pointTypes and
     * pointNumbers strings. Those four are then passed to setCheckpoints inside double quotes, so
     * they must not contain an unescaped double quote or backslash.
     */
    private void pushDataToMap(boolean clear) {
        String js;

        if( !mapReady )
            return;

        mapView.loadUrl("javascript:setSummits(\"\");");
        mapView.loadUrl("javascript:setCheckpoints(\"\");");

        AddressFinder a = AddressFinder.getInstance();
        AssetReader r = AssetReader.getInstance();
        ArrayList<Object> places = r.flatten(adapter.children);
        a.fillPointArrays(places.toArray(new Place[places.size()]), 1, false);

        js = "javascript:setCheckpoints(\"" + a.pointCoords + "\",";
        js += "\"" + a.pointNames + "\",";
        js += "\"" + a.pointTypes + "\",";
        js += "\"" + a.pointNumbers  + "\");";
        mapView.loadUrl(js);
    }

    /**
     * Fields are persisted before validation so that the reopened dialog, which refills itself
     * from these preferences, shows what was typed. Postal code and street name are required, the
     * number is optional, and only the postal code is handed to searchStreet.
     */
    private void saveAddressAndSearch() {
        String  postalCode = postalCodeField.getText().toString().trim();
        int     viaType = viaTypeSpinner.getSelectedItemPosition();
        String  streetName = streetNameField.getText().toString().trim();
        String  streetNumber = streetNumberField.getText().toString().trim();

        SharedPreferences prefs = MyApp.appContext.getSharedPreferences("homeAddress", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("homePostalCode", postalCode);
        ed.putInt("homeViaType", viaType);
        ed.putString("homeStreetName", streetName);
        ed.putString("homeStreetNumber", streetNumber);
        // commit writes synchronously, so showAddressDialog below reads the values just saved.
        ed.commit();

        if( postalCode.isEmpty() || streetName.isEmpty() ) {
            String text = getString(R.string.addressNotValid);
            Toast toast = Toast.makeText(MyApp.appContext, text, Toast.LENGTH_LONG);
            toast.show();
            showAddressDialog();
        }
        else {
            String text = getString(R.string.searching_msg);
            Toast toast = Toast.makeText(MyApp.appContext, text, Toast.LENGTH_SHORT);
            toast.show();

            AddressFinder a = AddressFinder.getInstance();
            a.searchStreet(postalCode);
        }
    }

    /**
     * Asks at most once per install: the "share_asked" flag is written before the dialog appears,
     * so dismissing it without an answer still counts as asked.
     */
    private void showShareDialog() {
        SharedPreferences   prefs = getSharedPreferences("data_general", Context.MODE_PRIVATE);
        boolean askedToShare = prefs.getBoolean("share_asked", false);

        if( !askedToShare ) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("share_asked", true);
            edit.commit();

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getString(R.string.ask_share_title))
                    .setMessage(getString(R.string.ask_share_msg))
                    .setPositiveButton(getString(R.string.ask_share_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareApp();
                        }
                    })
                    .setNegativeButton(getString(R.string.ask_share_no), null)
                    .show();
        }
    }

    /**
     * Copies the installed package file from sourceDir into the external cache under ExtractedApk,
     * named from the app label with spaces removed and lower-cased, e.g. label "On Pucvotar" gives
     * "onpucvotar.apk", then shares it with ACTION_SEND and a file URI. An existing copy is
     * overwritten; if the folder cannot be made nothing is shared, and an IOException only prints
     * its stack trace.
     */
    private void shareApp() {
        ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
        String apkPath = appInfo.sourceDir;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");

        File originalApk = new File(apkPath);

        try {
            File tempFile = new File(getExternalCacheDir() + "/ExtractedApk");

            if( tempFile.isDirectory() || tempFile.mkdirs() ) {
                tempFile = new File(tempFile.getPath() + "/" + getString(appInfo.labelRes).replace(" ", "").toLowerCase() + ".apk");

                if (tempFile.exists() || tempFile.createNewFile()) {
                    InputStream is = new FileInputStream(originalApk);
                    OutputStream os = new FileOutputStream(tempFile);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) > 0) {
                        os.write(buf, 0, len);
                    }
                    is.close();
                    os.close();
                    System.out.println("File copied.");

                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempFile));
                    startActivity(Intent.createChooser(intent, getString(R.string.share_intent_msg)));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Restores mapVisible and goalsType from preferences, builds the adapter from the SUMMITS
     * groups of AddressFinder, and sets up the WebView map. fab must already be assigned, since
     * toggleMapList sets its icon. With AppFlags.checkIntegrity it returns before the map part,
     * leaving mapView and uiHandler unset.
     */
    private void setupGoalsView() {
        SharedPreferences prefs = getSharedPreferences("map", Context.MODE_PRIVATE);

        mapVisible = prefs.getBoolean("mapVisible", false);

        SharedPreferences goalsFragmentPrefs = this.getSharedPreferences("GoalsFragment", Context.MODE_PRIVATE);
        goalsType = goalsFragmentPrefs.getInt("goalsTypePos", 0);

        goalsList = (ExpandableListView)MainActivity.this.findViewById(R.id.goals_expandableListView);

        Object[] groupNames = AddressFinder.getInstance().getGroupNames(AddressFinder.SummitCategory.SUMMITS);
        Object[][] groupItems = AddressFinder.getInstance().getSummitGroups(AddressFinder.SummitCategory.SUMMITS);

        adapter = new SummitGroups(groupNames, groupItems);
        goalsList.setAdapter(adapter);

        //expand all groups but the last one
        for( int position = 0; position < (adapter.getGroupCount()-1); position++ )
            goalsList.expandGroup(position);

        // Tapping a place offers two actions: the positive button opens it in Maps and the
        // negative one shares it. Returning true marks the click as handled.
        goalsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos, long id) {
                final Place summit = (Place)parent.getExpandableListAdapter().getChild(groupPos, childPos);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setCancelable(true);
                builder.setTitle(MainActivity.this.getString(R.string.accioColegi_title));
                builder.setMessage(MainActivity.this.getString(R.string.accioColegi_msg));

                builder.setPositiveButton(MainActivity.this.getString(R.string.accioColegi_dreta),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openInMaps(summit);
                            }
                        });

                builder.setNegativeButton(MainActivity.this.getString(R.string.accioColegi_esquerra),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                shareGoal(summit);
                            }
                        });

                builder.show();

                return true;
            }
        });

        if( AppFlags.checkIntegrity )
            return;

        mapView = (WebView)findViewById(R.id.webViewGoalsMap);
        WebSettings webSettings = mapView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
            webSettings.setAllowUniversalAccessFromFileURLs(true);

        // map.html is read from the app's files folder, where AssetCopyTask copies it, not
        // straight from the assets.
        File file = new File(this.getFilesDir(), "map.html");
        String url = "file://" + file.getAbsolutePath();
        mapView.loadUrl(url);

        mapView.setWebViewClient(new WebViewClient() {
            public void onLoadResource (WebView view, String url) {
            }
            // Reads the saved map type (default "topo") and records clockValid in lastMapFlag
            // before initialising the page, so that refresh can later notice a change of that flag
            // and reload.
            public void onPageFinished(WebView view, String url) {
                SharedPreferences prefs = getSharedPreferences("map", Context.MODE_PRIVATE);
                mapType = prefs.getString("mapType", "topo");
                lastMapFlag = AddressFinder.getInstance().clockValid;

                initMapView( !lastMapFlag, mapType);
            }
        });

        // Created before the bridge is added because MapBridge posts to it: JavascriptInterface
        // methods run on a WebView background thread, not the UI thread.
        uiHandler = new Handler();
        mapView.addJavascriptInterface(new MapBridge(this), "Android");

        //NOTE: the map itself is initialised by the javascript mapInit() call once the page is loaded; toggling twice just applies the saved visibility
        toggleMapList();
        toggleMapList();
    }

    /**
     * Persists map type, visibility and goalsType, then removes pending refreshRunnable posts,
     * which stops the polling loop; onResume's refresh(false) starts it again.
     */
    private void savePreferences() {
        SharedPreferences prefs = getSharedPreferences("map", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("mapType", mapType);
        edit.putBoolean("mapVisible", mapVisible);
        edit.commit();

        SharedPreferences goalsFragmentPrefs = this.getSharedPreferences("GoalsFragment", Context.MODE_PRIVATE);
        edit = goalsFragmentPrefs.edit();
        edit.putInt("goalsTypePos", goalsType);
        edit.commit();

        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * A result named "NO_ASSIGNAT" (any case) is checked before anything is stored: it clears the
     * saved ids, shows a dialog and stops. Otherwise the ids are joined with commas, e.g. ids 12
     * and 40 give "12,40", saved as "homeLocsIds", and the list is refreshed. A null array clears
     * the ids and reopens the address dialog unless dialogPending was set; an empty array stores
     * "", the same value used for no home address.
     */
    public void onAddressResults(Place locations[]) {
        SharedPreferences prefs = MyApp.appContext.getSharedPreferences("homeAddress", MODE_PRIVATE);

        if( locations != null ) {
            for( Place loc : locations ) {
                if( loc.name.equalsIgnoreCase("NO_ASSIGNAT") ) {
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString("homeLocsIds", "");
                    ed.commit();

                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(getString(R.string.noAssignatMsgTitle))
                            .setMessage(getString(R.string.noAssignatMsg))
                            .setPositiveButton("Ok", null)
                            .show();

                    return;
                }
            }

            String text = getString(R.string.foundHelpMsg);
            Toast toast = Toast.makeText(MyApp.appContext, text, Toast.LENGTH_SHORT);
            toast.show();

            SharedPreferences.Editor ed = prefs.edit();
            String idsString = "";

            for (Place location : locations) {
                if (idsString.isEmpty())
                    idsString += location.id;
                else
                    idsString += "," + location.id;
            }

            ed.putString("homeLocsIds", idsString);
            ed.commit();

            refresh(false);

            if (locations.length > 1) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getString(R.string.multiple_results_title))
                        .setMessage(getString(R.string.multiple_results_msg))
                        .setPositiveButton("Ok", null)
                        .show();
            }
        }
        else {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("homeLocsIds", "");
            ed.commit();

            if (!dialogPending) {
                String text = getString(R.string.adressNotFound);
                Toast toast = Toast.makeText(MyApp.appContext, text, Toast.LENGTH_LONG);
                toast.show();
                showAddressDialog();
            }
            dialogPending = false;
        }
    }

    // reschedules itself every 500 ms unless called with force
    public void refresh(boolean force) {
        // The result is used only by a forced call, which expands every group.
        int position;

        // When clockValid has changed since the page loaded, e.g. from false to true, map.html is
        // reloaded and mapReady dropped; onPageFinished then initialises the page again and the
        // bridge's mapInitialised sets mapReady back.
        if( mapReady ) {
            boolean newMapFlag = AddressFinder.getInstance().clockValid;

            if( newMapFlag != lastMapFlag ) {
                mapNeedsRefresh = true;
                mapReady = false;

                File file = new File( this.getFilesDir(), "map.html" );
                String url = "file://" + file.getAbsolutePath();
                mapView.loadUrl(url);
            }
        }

        if( force )
            mapNeedsRefresh = true;

        // The reload flag is consumed once: points are reloaded and needsReload records that the
        // next push follows a reload.
        if( Place.reloadPending ) {
            AddressFinder a = AddressFinder.getInstance();
            a.reloadPoints();

            Place.reloadPending = false;
            needsReload = true;
        }

        // For type 0 the groups and children are fetched from AddressFinder on every tick and
        // replaced wholesale before notifyDataSetChanged; the map push happens only when requested
        // and ready.
        switch(goalsType) {
            case 0:
                category = AddressFinder.SummitCategory.SUMMITS;
                adapter.children = AddressFinder.getInstance().getSummitGroups(category);
                adapter.groups = AddressFinder.getInstance().getGroupNames(category);
                adapter.notifyDataSetChanged();

                if( mapNeedsRefresh && mapReady )
                    pushDataToMap(needsReload);

                break;
            default:
                break;
        }

        // Cleared only after a ready map has been updated, so a request made while the page loads
        // survives until mapInitialised.
        if( mapNeedsRefresh && mapReady ) {
            mapNeedsRefresh = false;
            needsReload = false;
        }

        // updateGpsMarker takes longitude first, then latitude.
        if( AddressFinder.getInstance().hasFix && mapVisible ) {
            String js = "javascript:updateGpsMarker(" + locationTracker.longitude + "," + locationTracker.latitude + ");";
            mapView.loadUrl(js);
        }

        // Unlike setupGoalsView, which leaves the last group collapsed, a forced refresh expands
        // every group.
        if( force )
            for(position = 0; position < adapter.getGroupCount(); position++)
                goalsList.expandGroup(position);

        // Forced calls do not post, so they never start a second polling chain.
        if( !force)
            handler.postDelayed(refreshRunnable, 500);
    }

    /**
     * Runs only with Google Play services available, and asks once for the last known location. It
     * fills the tracker only when the tracker has no fix of its own; any exception, such as a
     * missing location permission, is ignored and leaves the tracker unchanged.
     */
    public void startLocationUpdates() {
        try {
            if( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS ) {
                locationClient = LocationServices.getFusedLocationProviderClient(this);

                locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            if( !locationTracker.gpsReady ) {
                                locationTracker.latitude = location.getLatitude();
                                locationTracker.longitude = location.getLongitude();
                                locationTracker.enabled = true;
                            }
                        }
                    }
                });
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Inflates a fresh layout each time and rebinds the four field members, so
     * saveAddressAndSearch always reads the dialog on screen. Fields are prefilled from the
     * "homeAddress" preferences; a street type never saved reads as -1 and falls back to position
     * 6 of the tipusVia array. Cancel does nothing.
     */
    public void showAddressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.home_address, null);
        builder.setView(dialogView);

        postalCodeField = (EditText)dialogView.findViewById(R.id.home_codiPostal);

        viaTypeSpinner = (Spinner)dialogView.findViewById(R.id.home_tipusVia);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tipusVia, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        viaTypeSpinner.setAdapter(adapter);

        streetNameField = (EditText)dialogView.findViewById(R.id.home_streetName);
        streetNumberField = (EditText)dialogView.findViewById(R.id.home_streetNumber);

        SharedPreferences prefs = MyApp.appContext.getSharedPreferences("homeAddress", MODE_PRIVATE);

        String postalCode = prefs.getString("homePostalCode", "");
        postalCodeField.setText(postalCode);
        int viaType = prefs.getInt("homeViaType", -1);
        int defType = 6;

        if (viaType == -1)
            viaType = defType;

        viaTypeSpinner.setSelection(viaType);
        String streetName = prefs.getString("homeStreetName", "");
        streetNameField.setText(streetName);
        String streetNumber = prefs.getString("homeStreetNumber", "");
        streetNumberField.setText(streetNumber);

        // Clears the stored street type string each time the dialog opens.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("homeViaTypeStr", "");
        ed.commit();

        builder.setCancelable(true);
        builder.setTitle(getString(R.string.buscarcasa_title));

        builder.setPositiveButton(getString(R.string.buscarcasa_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveAddressAndSearch();
                    }
                });

        builder.setNegativeButton(getString(R.string.buscarcasa_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.show();
    }

    /**
     * Swaps list and map and sets the fab icon to the view the user can switch to. When the map is
     * hidden while ready, selectedIds is reset to null before updateSummitsOnMap runs on the page;
     * the bridge method of that name fills it again from point indexes.
     */
    public void toggleMapList() {
        if( mapVisible ) {
            if( mapReady ) {
                AddressFinder a = AddressFinder.getInstance();
                a.selectedIds = null;
                mapView.loadUrl("javascript:updateSummitsOnMap();");
            }

            mapView.setVisibility(View.GONE);
            goalsList.setVisibility(View.VISIBLE);
            mapVisible = false;
            fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.map_icon));
        }
        else {
            mapView.setVisibility(View.VISIBLE);
            goalsList.setVisibility(View.GONE);
            mapVisible = true;
            fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.list_items_icon));
        }
    }

    /**
     * Order matters: AssetReader gets its context first, fab is assigned before setupGoalsView
     * uses it, and AddressFinder.init runs before the list is built from its groups. The address
     * dialog opens only when init succeeded and no home ids are stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assetReader = AssetReader.getInstance();
        assetReader.setContext(this);

        setContentView(R.layout.activity_main);
        setTitle(getString(R.string.app_title));

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = (FloatingActionButton)findViewById(R.id.fab);
        if( AppFlags.checkIntegrity )
            fab.hide();
        else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        locationTracker = GpsTracker.getInstance();
        locationTracker.start(this);

        AddressFinder a = AddressFinder.getInstance();
        boolean loadedOk = a.init(this);

        SharedPreferences prefs = getSharedPreferences("data_general", Context.MODE_PRIVATE);
        String oldVersionCode = prefs.getString("version_code", "");

        // On a changed version the new code is stored only when OK is pressed, which also clears
        // "assets_copied" so that the next onResume copies the map files again; the share question
        // follows.
        if( !oldVersionCode.isEmpty() && !oldVersionCode.equalsIgnoreCase(versionCode) ) {
            updatedDialogShown = true;

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.updated_title))
                    .setMessage(getString(R.string.updated_msg)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = MainActivity.this.getSharedPreferences("data_general", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("version_code", versionCode);
                    edit.putBoolean("assets_copied", false);
                    edit.commit();

                    showShareDialog();
                }
            }).show();
        }

        // On first run the current version is stored with no dialog, so only later upgrades show
        // it.
        if( oldVersionCode.isEmpty() ) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("version_code", versionCode);
            edit.commit();
        }

        if( AppFlags.enableSync )
            new AssetCopyTask().execute(new String[] { "" });

        setupGoalsView();

        prefs = MyApp.appContext.getSharedPreferences("homeAddress", MODE_PRIVATE);
        boolean noLocs = prefs.getString("homeLocsIds", "").isEmpty();

        if( loadedOk && noLocs )
            showAddressDialog();

        // check for "ACCESS_FINE_LOCATION" permission
        if( ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 1);

        Toast.makeText(this, getString(R.string.versioStr) + "1.4", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so the search listeners can hide this item while the search field is open and show
        // it again on close.
        setHomeItem = menu.findItem(R.id.action_setHome);

        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView)menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint("p. ex. Vic Estel");

        // Returning false from both callbacks leaves SearchView's own handling in place; only a
        // submit filters the list.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                showSearchResults(query);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setHomeItem.setVisible(true);
                showSearchResults("");
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHomeItem.setVisible(false);
            }
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        ((MyApp)getApplicationContext()).activityPaused(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_setHome: {
                showAddressDialog();
                break;
            }
            case R.id.action_share: {
                shareApp();
                break;
            }
            case R.id.action_showWeb: {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://ipfs.io/ipns/QmZxWEBJBVkGDGaKdYPQUXX4KC5TCWbvuR4iYZrTML8XCR/"));
                startActivity(i);
                break;
            }
            case R.id.action_showInfo: {
                startActivity(new Intent(this, WebActivity.class));
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        ((MyApp)getApplicationContext()).activityPaused(this);

        active = false;
        AddressFinder a = AddressFinder.getInstance();
        a.savePreferences();

        locationTracker.enabled = false;
        savePreferences();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // "ACCESS_FINE_LOCATION" permission request
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    locationTracker.startListening();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MyApp)getApplicationContext()).activityResumed(this);

        // Reloads AddressFinder preferences saved in onPause before anything reads them.
        active = true;
        AddressFinder a = AddressFinder.getInstance();
        a.loadPreferences();

        SharedPreferences prefs = getSharedPreferences("data_general", Context.MODE_PRIVATE);
        boolean assets_copied = prefs.getBoolean("assets_copied", false);

        // Assets are copied again when the flag is unset or map.html is missing from the files
        // folder.
        if( !assets_copied || !new File(getFilesDir(), "map.html").exists() )
            new AssetCopyTask().execute(new String[] { "" });

        // Falls back to Play services' last location when the tracker started but has neither been
        // enabled nor got a GPS fix.
        if( locationTracker.started && !locationTracker.enabled && !locationTracker.gpsReady )
            startLocationUpdates();

        // Restarts the polling loop that savePreferences stopped.
        refresh(false);

        Long time1 = System.currentTimeMillis();
        Long time2 = prefs.getLong("time_last_update_reminder", 0L);
        Long timeDiff = time1 - time2;

        // The first resume only records a timestamp; later, a toast appears when more than a day
        // has passed, e.g. last reminder at hour 0 and resume at hour 25, and the timestamp is
        // reset.
        if( time2 == 0 ) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("time_last_update_reminder", time1);
            edit.commit();
        }
        else if( timeDiff > DateUtils.DAY_IN_MILLIS ) {
            String text = getString(R.string.update_reminder_msg);
            Toast toast = Toast.makeText(MyApp.appContext, text, Toast.LENGTH_LONG);
            toast.show();

            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("time_last_update_reminder", time1);
            edit.commit();
        }

        SharedPreferences homePrefs = getSharedPreferences("homeAddress", Context.MODE_PRIVATE);
        String homeAddress = homePrefs.getString("homeLocsIds", "");
        boolean shareAsked = prefs.getBoolean("share_asked", false);

        // The share question waits until a home address is stored, the update dialog is not
        // showing this session, and it has not been asked before.
        if( !updatedDialogShown && !homeAddress.isEmpty() && !shareAsked )
            showShareDialog();
    }

    /**
     * A child's group index selects the mode through its ordinal: group 0 is FAVOURITES, 1 NEAR, 2
     * ALL. Group counts above three would index past the end in getChildView.
     */
    public enum SortMode {
        FAVOURITES, NEAR, ALL
    }

    // bridge exposed to the map page's javascript as "Android"
    public class MapBridge {
        /**
         * Must be the MainActivity, since every bridge method casts it to reach uiHandler.
         */
        Context context;

        MapBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void mapInitialised() {
            ((MainActivity)context).uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mapReady = true;
                    mapNeedsRefresh = true;

                    refresh(false);
                }
            });
        }

        @JavascriptInterface
        public void showPoint(String name) {
            ((MainActivity)context).uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Place s = Place.findByName(name);

                    if( s != null ) {
                    }
                }
            });
        }

        // receives the map's point indexes and maps them back to ids
        @JavascriptInterface
        public void updateSummitsOnMap(String idsStr) {
            // Runs on the bridge thread without posting. An empty string stores an empty array,
            // unlike the null set by toggleMapList. Otherwise each comma-separated index is mapped
            // through selectedIndexes: "0,3" with selectedIndexes [7, 9, 11, 15] gives [7, 15]. A
            // non-numeric entry throws NumberFormatException and an index past the array's end
            // throws ArrayIndexOutOfBoundsException.
            int i, v;

            if( idsStr.length() == 0 ) {
                AddressFinder a = AddressFinder.getInstance();
                a.selectedIds = new Integer[0];
            }
            else {
                String[] indexStrings = idsStr.split(",");
                Integer[] ids = new Integer[indexStrings.length];

                for (i = 0; i < ids.length; i++)
                    ids[i] = Integer.parseInt(indexStrings[i]);

                for (i = 0; i < ids.length; i++) {
                    v = ids[i];
                    ids[i] = AddressFinder.getInstance().selectedIndexes[v];
                }

                AddressFinder a = AddressFinder.getInstance();
                a.selectedIds = ids;
            }
        }
    }

    public class SummitGroups extends BaseExpandableListAdapter  {
        /**
         * Public so refresh can replace both arrays directly before notifyDataSetChanged;
         * children[g] holds the entries of groups[g].
         */
        public  Object[] groups;
        public  Object[][] children;
        private final LayoutInflater inflater;

        public SummitGroups(Object[] grp, Object[][] chld) {
            this.groups = grp;
            this.children = chld;
            this.inflater = LayoutInflater.from(MainActivity.this);
        }

        public Object getChild(int groupPosition, int childPosition) {
            return children[groupPosition][childPosition];
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ItemHolder holder;

            // Rows are inflated once and reuse the holder stored in the view tag, so findViewById
            // runs only for new views.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.list_item_points, parent, false );

                holder = new ItemHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.goals_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.goals_name);
                holder.regionView = (TextView) convertView.findViewById(R.id.goals_region);
                holder.distanceView = (TextView) convertView.findViewById(R.id.goals_distance);

                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            if( category == AddressFinder.SummitCategory.SUMMITS ) {
                holder.bind((Place) getChild(groupPosition, childPosition), SortMode.values()[groupPosition]);
            }

            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            return children[groupPosition].length;
        }

        public Object getGroup(int groupPosition) {
            return groups[groupPosition];
        }

        public int getGroupCount() {
            return groups.length;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ItemHolder holder;

            // Group headers use a separate layout; their holder only sets groupTitle.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.list_group_points, parent, false);

                holder = new ItemHolder();
                holder.groupTitle = (TextView) convertView.findViewById(R.id.goals_expandedListItemGroup);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            String text = getGroup(groupPosition).toString();
            holder.groupTitle.setText(text);

            return convertView;
        }

        public boolean hasStableIds() {
            return true;
        }

        private class ItemHolder {
            ImageView iconView;
            TextView nameView;
            TextView regionView;
            TextView distanceView;
            TextView groupTitle;

            /**
             * Shows name and an address line with municipality. For NEAR and FAVOURITES a distance
             * of -1 means unknown and leaves the text blank; any other value is shown after " a "
             * in AssetReader's format. ALL always clears it, so a recycled row never keeps an old
             * distance.
             */
            public void bind(Place goal, SortMode sortMode) {
                nameView.setText( goal.name );

                String text = goal.address + "\n" + goal.municipality;
                regionView.setText(text );

                switch( sortMode ) {
                    case NEAR: {
                        if( goal.distance != -1 )
                            distanceView.setText(" a " + AssetReader.formatDistance( goal.distance ));
                        else
                            distanceView.setText("");
                        break;
                    }
                    case FAVOURITES: {
                        if( goal.distance != -1 )
                            distanceView.setText(" a " + AssetReader.formatDistance( goal.distance ));
                        else
                            distanceView.setText("");
                        break;
                    }
                    case ALL: {
                        distanceView.setText("");
                        break;
                    }
                }
            }
        }
    }

    private class AssetCopyTask extends AsyncTask {
        /**
         * Copies every entry of the "map" asset folder flat into the files folder, overwriting
         * existing files. The first failure stops the copy and returns null, so "assets_copied"
         * stays unset and onResume tries again; with AppFlags.checkIntegrity nothing is copied.
         */
        protected String copyAssets(String... strings) {
            String result = null;

            if( AppFlags.checkIntegrity )
                return result;

            AssetManager assetManager = getAssets();
            String files[];

            try {
                files = assetManager.list("map");
            }
            catch(IOException ex) {
                return result;
            }

            for (String filename : files) {
                InputStream in;
                OutputStream out;

                try {
                    in = assetManager.open("map/"+filename);
                    File outFile = new File(MainActivity.this.getFilesDir(), filename);
                    out = new FileOutputStream(outFile);
                    copyStream(in, out);
                    in.close();
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                    return result;
                }
            }

            result = "OK";

            return result;
        }

        /**
         * Only the "OK" result sets the flag; null leaves it untouched.
         */
        protected void markAssetsCopied(String result) {
            if (result != null) {
                if (result.equalsIgnoreCase("OK")) {
                    SharedPreferences prefs = MainActivity.this.getSharedPreferences("data_general", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("assets_copied", true);
                    edit.commit();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because every execute call here passes a String array, which becomes
            // the params array.
            return copyAssets((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread after the background copy, where it can touch the preferences
            // and the WebView.
            markAssetsCopied((String)result);

            // the map page may have been loaded before it was copied
            if( result != null && mapView != null && !mapReady )
                mapView.loadUrl("file://" + new File(getFilesDir(), "map.html").getAbsolutePath());
        }
    }
}
