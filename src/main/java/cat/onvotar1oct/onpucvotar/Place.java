/*
 * Models a place parsed from semicolon-separated database rows and keeps shared lists in static
 * arrays: every loaded place, the user's home places, up to three nearest places, and search
 * results. loadPlaces must run first, because findById, findByName, loadHomePlaces, selectNearest
 * and filterPlaces all iterate over places. Searching compares AddressFinder's searchText against
 * lower-case, accent-stripped copies of each place's text fields. Nearest selection depends on
 * AddressFinder.hasFix and on the distance value stored in each place. compareTo orders places by
 * that distance.
 */
package cat.onvotar1oct.onpucvotar;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class Place implements Comparable
{
    public static Place[] places;

    public static Place[] homePlaces;

    public static Place[] nearest;

    public static Place[] searchResults;

    public static boolean reloadPending = true;

    public String name;
    public String nameLower;
    public String address;
    public String addressLower;
    public String placeId;
    public String municipality;
    public String municipalityLower;
    public String note;
    public Location coords;
    public int id;
    /**
     * -1 means no distance is known; selectNearest skips such places.
     */
    public int distance;
    public int sortWeight;

    /**
     * Each constant's ordinal is its field index in a row, so a row needs at least six fields.
     */
    public enum Column {ID, NOM, ADDRESS, MUNICIPI, COORDS, PLACE_ID}
                      // 0   1      2      3          4         5

    public Place ()
    {
        distance = -1;
        sortWeight = 25;
        note = "";
    }

    /**
     * Linear scan that returns the first place with that id, or null if none matches.
     */
    public static Place findById (int id)
    {
        for (Place p : places)
        {
            if (p.id == id) return p;
        }
        return null;
    }

    public static Place findByName (String name)
    {
        for (Place p : places)
        {
            // The match ignores case but not accents, since it compares the original name rather
            // than nameLower.
            if (p.name.equalsIgnoreCase (name)) return p;
        }
        return null;
    }

    public static void selectNearest ()
    {
        AddressFinder af = AddressFinder.getInstance ();
        if (af.hasFix)
        {
            ArrayList<Place> availablePlaces = new ArrayList<> ();
            for (Place p : places)
            {
                if (p.isHiddenBySearch ()) continue;
                // Only places with a known distance under 10000 are candidates.
                if (p.distance != -1 && p.distance < 10000)
                {
                    availablePlaces.add (p);
                }
            }
            Collections.sort (availablePlaces);
            ArrayList<Place> result = new ArrayList<> ();
            for (Place p : availablePlaces)
            {
                result.add (p);
                // The loop breaks once the third place is added. Candidates at distances 120, 40,
                // 900, 300 and 15 sort to 15, 40, 120, which is the result.
                if (result.size () > 2) break; // 3 nearest places
            }
            nearest = new Place[result.size ()];
            nearest = result.toArray (nearest);
        }
        else
        {
            nearest = new Place[0];
        }
    }

    public static void loadPlaces (String[] rows)
    {
        ArrayList<Place> result = new ArrayList<> ();
        // Index 0 is skipped, so the first row is treated as a header.
        for (int i = 1; i < rows.length; i++)
        {
            Place p = new Place ();
            // A limit of -1 keeps trailing empty fields: "1;Name;Addr;Town;;" still gives six
            // fields, with empty coordinates and place id.
            String[] fields = rows[i].split (";", -1);
            if (fields.length < Column.values ().length) continue;
            try
            {
                p.id = Integer.parseInt (fields[Column.ID.ordinal ()]);
                p.name = fields[Column.NOM.ordinal ()].trim ();
                p.nameLower = AssetReader.getInstance ().stripAccents (p.name).toLowerCase ();
                p.municipality = fields[Column.MUNICIPI.ordinal ()].trim ();
                p.municipalityLower = AssetReader.getInstance ().stripAccents (p.municipality).toLowerCase ();
                p.address = fields[Column.ADDRESS.ordinal ()].trim ();
                p.addressLower = AssetReader.getInstance ().stripAccents (p.address).toLowerCase ();
                p.placeId = fields[Column.PLACE_ID.ordinal ()].trim ();
                if (fields[Column.COORDS.ordinal ()].trim ().isEmpty ()) p.coords = null;
                else
                {
                    // Coordinates are stored as "lat lng" separated by a single space and are
                    // parsed as float, so they lose precision compared with double.
                    String[] latlng = fields[Column.COORDS.ordinal ()].trim ().split (" ");
                    Location l = new Location ("points");
                    l.setLatitude (Float.parseFloat (latlng[0]));
                    l.setLongitude (Float.parseFloat (latlng[1]));
                    p.coords = l;
                }
                result.add (p);
            }
            catch (Exception ex)
            {
                // A row that fails to parse is logged and left out of places.
                Log.e ("tag", ex.getMessage ());
            }
        }
        places = new Place[result.size ()];
        places = result.toArray (places);
    }

    public static void loadHomePlaces ()
    {
        if (AppFlags.debugBuild)
        {
            homePlaces = new Place[1];
            // Debug builds skip the preferences and always use one fixed entry of places.
            homePlaces[0] = places[ 363 ];
            return;
        }

        SharedPreferences prefs = MyApp.appContext.getSharedPreferences ("homeAddress", Context.MODE_PRIVATE);

        String s = prefs.getString ("homeLocsIds", "");

        if (s.isEmpty ())
        {
            homePlaces = new Place[0];
            return;
        }

        // Ids are stored comma-separated: "12,40" gives two entries. An id with no matching place
        // leaves a null element.
        String[] ids = s.split (",");

        homePlaces = new Place[ids.length];

        for (int i = 0; i < ids.length; i++)
        {
            homePlaces[ i ] = findById (Integer.parseInt (ids[ i ]));
        }
    }

    public static void filterPlaces ()
    {
        ArrayList<Place> result = new ArrayList<> ();
        String text = AddressFinder.getInstance ().searchText.trim ();
        for (Place p : places)
        {
            // First pass: an exact match between the trimmed text and the municipality. Empty text
            // matches every place. Places with an empty municipality are always excluded.
            if ((text.isEmpty () || p.municipalityLower.equalsIgnoreCase (text)) && ! p.municipalityLower.isEmpty ()) result.add (p);
        }
        // Only when the exact pass finds nothing does each space-separated word have to occur
        // somewhere in the municipality, address or name. The check is case-sensitive against the
        // lower-case, accent-stripped fields.
        if (result.size () == 0)
        {
            for (Place p : places)
            {
                String addr = p.municipalityLower + " " + p.addressLower + " " + p.nameLower;
                boolean matchesAll = true;
                for (String s : text.split (" "))
                {
                    if (! addr.contains (s)) matchesAll = false;
                }
                if (matchesAll && ! p.municipalityLower.isEmpty ()) result.add (p);
            }
        }
        searchResults = new Place[result.size ()];
        searchResults = result.toArray (searchResults);
    }

    /**
     * Returns false when searchText is empty or occurs in the municipality, name or address, and
     * true otherwise. selectNearest skips places for which this is true.
     */
    private boolean isHiddenBySearch ()
    {
        // The search text is used untrimmed here, unlike in filterPlaces.
        String s = AddressFinder.getInstance ().searchText;
        if (s.isEmpty ()) return false;
        boolean r = true;
        if (municipalityLower.contains (s)) r = false;
        if (nameLower.contains (s)) r = false;
        if (addressLower.contains (s)) r = false;
        return r;
    }

    public int compareDistance (Place another)
    {
        // Subtraction gives a negative value when this place is closer: 120 against 300 gives
        // -180.
        return this.distance - another.distance;
    }

    @Override
    public int compareTo (Object another)
    {
        return this.compareDistance ((Place) another);
    }
}
