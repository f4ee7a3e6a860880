/*
 * Checks data rules below the screen: which rows of the places table load, how map point arrays
 * are built from loaded places, and that the digest check hashes the bundled points file as MD5.
 */
package cat.onvotar1oct.onpucvotar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.junit.Test;

public class DataRulesTest extends AppTestBase {

  @Test
  public void malformedPointRowsAreSkippedAndTheRestLoad() {
    // Of the four data rows, the one with a non-numeric id and the one with only three fields are
    // dropped, leaving ids 1 and 3.
    Place.loadPlaces(new String[] {"id;name;address;municipality;lat lng;placeId",
      "1;Escola A;Carrer Nou, 1;Vic;41.93 2.25;", "x;Sense id;;Vic;;", "2;Curta;Vic",
      "3;Escola B;Plaça Gran, 2;Vic;;ChIJ3"});
    assertEquals(2, Place.places.length);
    assertEquals(41.93, Place.findById(1).coords.getLatitude(), 1e-4);
    // An empty coordinates field leaves coords null while the row still loads.
    assertNull(Place.findById(3).coords);
    assertEquals("ChIJ3", Place.findById(3).placeId);
  }

  @Test
  public void mapPointArraysMarkACollectionsFirstPlaceAndHoldOnlyTheKeptIndexes() {
    Place.loadPlaces(new String[] {"id;name;address;municipality;lat lng;placeId",
      "1;A;Carrer Nou, 1;Vic;41.93 2.25;", "2;B;Plaça Gran, 2;Vic;;", "3;C;Carrer Vell, 3;Vic;41.94 2.26;"});
    Place[] places = {Place.findById(1), Place.findById(2), Place.findById(3)};
    AddressFinder finder = AddressFinder.getInstance();
    // Place 2 has no coordinates, so only indexes 0 and 2 are kept; with the flag true the first
    // kept place gets type 2 and the rest 0.
    finder.fillPointArrays(places, 1, true);
    assertEquals("2,0", finder.pointTypes);
    assertArrayEquals(new Integer[] {0, 2}, finder.selectedIndexes);
    finder.fillPointArrays(new Place[] {places[2]}, 1, false);
    assertEquals("0", finder.pointTypes);
    assertArrayEquals(new Integer[] {0}, finder.selectedIndexes);
  }

  @Test
  public void digestCheckComparesTheBundledFilesMd5() throws Exception {
    byte[] points = Files.readAllBytes(Paths.get("src/main/assets/database/points.csv"));
    // Signum 1 keeps the digest positive and %032x restores leading zeros, giving the 32-digit hex
    // that computeMd5 must match.
    String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(points)));
    assertEquals(md5, AssetReader.getInstance().computeMd5("points.csv"));
    // Pins the bundled file as not matching this fixed digest.
    assertNotEquals("6d0bb94aa9858264d1dbbff2e0a4f237", md5);
  }
}
