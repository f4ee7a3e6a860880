/*
 * Drives the home-address dialog as a user does and checks which polling places a postal code,
 * street and number lead to. Each search opens the dialog and submits it, then, since the digest
 * check halts the app's own search, runs findSummits with what the dialog saved and feeds the
 * result back to the activity. Results are read from the returned places, group 0 of the main
 * list, the saved homeLocsIds and the dialogs and toasts that follow.
 */
package cat.onvotar1oct.onpucvotar;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HomeAddressTest extends AppTestBase {

  /** The names of the places found, or null where findSummits found none or left a dialog. */
  private List<String> search(String postalCode, String street, String number) {
    activity.showAddressDialog();
    submitAddress(postalCode, street, number);
    Place[] found = findBehindCheck();
    if (found == null) return null;
    List<String> names = new ArrayList<>();
    for (Place place : found) names.add(place.name);
    return names;
  }

  @Test
  public void homeAddressFromMenuListsItsPollingPlace() {
    launch();
    shadowOf(activity).clickMenuItem(R.id.action_setHome);
    assertEquals(string(R.string.buscarcasa_title), dialogTitle());
    submitAddress("08500", "Major", "25");
    // Submitting stops at the digest check's dialog; the lookup itself only happens in
    // findBehindCheck below.
    assertEquals("Error d'integritat de la base de dades", dialogTitle());

    findBehindCheck();
    assertEquals("El teu col·legi electoral", groupTitle(0));
    assertEquals(asList("Institut Jaume Callís"), group(0));
    assertEquals("102", prefs("homeAddress").getString("homeLocsIds", ""));
    assertEquals(string(R.string.foundHelpMsg), toast());
  }

  @Test
  public void missingPostalCodeOrStreetAsksAgain() {
    launch();
    activity.showAddressDialog();
    AlertDialog first = dialog();
    submitAddress("", "Major", "1");
    assertEquals(string(R.string.addressNotValid), toast());
    assertEquals(string(R.string.buscarcasa_title), dialogTitle());
    // The address dialog is shown anew rather than left open.
    assertNotSame(first, dialog());
  }

  @Test
  public void postalCodeWithOneCodeNeedsNoStreet() {
    launch();
    // The street name given is not one the other tests find, yet a place comes back for this
    // postal code.
    assertEquals(asList("Escola Puig-Agut"), search("08560", "Qualsevol", ""));
  }

  @Test
  public void streetIsFoundIgnoringAccentsByLooseNameAndByOneWord() {
    launch();
    assertEquals(asList("Escola L'Estel"), search("08500", "Estacio", ""));
    assertEquals(asList("Escola L'Estel"), search("08500", "Verdaguer", "10"));
    assertEquals(asList("Escola L'Estel"), search("08500", "Ronda Estació", ""));
  }

  @Test
  public void numberChoosesItsSection() {
    launch();
    // An empty number and 0 give the same place, while 45 falls in a section served by the other
    // place.
    assertEquals(asList("Institut Jaume Callís"), search("08500", "Major", ""));
    assertEquals(asList("Escola L'Estel"), search("08500", "Major", "45"));
    assertEquals(asList("Institut Jaume Callís"), search("08500", "Major", "0"));
  }

  @Test
  public void sharedBoundaryGivesBothPlacesAndTheMultipleResultsDialog() {
    launch();
    // Number 30 belongs to sections of both places, so both are listed in that order, both ids are
    // saved and the group title turns plural.
    assertEquals(asList("Escola L'Estel", "Institut Jaume Callís"), search("08500", "Major", "30"));
    assertEquals(string(R.string.multiple_results_title), dialogTitle());
    assertEquals("101,102", prefs("homeAddress").getString("homeLocsIds", ""));
    assertEquals(2, group(0).size());
    assertEquals("Els teus col·legis electorals", groupTitle(0));
  }

  @Test
  public void sectionsWithoutUsableNumberAskForTheNumber() {
    launch();
    // No place is found and a dialog asks for the number; its OK brings the address dialog back.
    assertNull(search("08500", "Jacint Verdaguer", ""));
    assertEquals(string(R.string.number_required_title), dialogTitle());
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals(string(R.string.buscarcasa_title), dialogTitle());
  }

  @Test
  public void streetChooserPickRerunsTheSearchAndCancelRestartsIt() {
    launch();
    // "Sant Pere" matches more than one street, so a chooser opens; picking one saves its via type
    // and reruns the search, which stops at the digest check again.
    assertNull(search("08500", "Sant Pere", ""));
    assertEquals(string(R.string.choose_street_title), dialogTitle());
    AlertDialog chooser = dialog();
    assertEquals("Plaça Sant Pere", chooser.getListView().getAdapter().getItem(1));
    shadowOf(chooser).clickOnItem(1);
    idle();
    assertEquals("Plaça", prefs("homeAddress").getString("homeViaTypeStr", ""));
    assertEquals("Error d'integritat de la base de dades", dialogTitle());
    assertEquals("Institut Jaume Callís", findBehindCheck()[0].name);

    // Cancelling the chooser goes back to the address dialog instead.
    assertNull(search("08500", "Sant Pere", ""));
    click(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(string(R.string.buscarcasa_title), dialogTitle());

    // once a chooser has closed, an unknown street is reported again
    assertNull(search("08500", "Inexistent", "3"));
    assertEquals(string(R.string.adressNotFound), toast());
    assertEquals(string(R.string.buscarcasa_title), dialogTitle());
    // The default "x" tells an absent key from the empty string that the failed search leaves.
    assertEquals("", prefs("homeAddress").getString("homeLocsIds", "x"));
  }

  @Test
  public void unassignedStreetShowsNoAssignatAndKeepsNoHome() {
    launch();
    // A street with no assigned place yields a NO_ASSIGNAT entry that is explained in a dialog but
    // neither saved nor listed.
    assertEquals(asList("NO_ASSIGNAT"), search("08500", "Polígon Industrial", ""));
    assertEquals(string(R.string.noAssignatMsgTitle), dialogTitle());
    assertEquals("", prefs("homeAddress").getString("homeLocsIds", "x"));
    assertEquals(0, group(0).size());
  }
}
