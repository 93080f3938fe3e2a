/*
 * Robolectric tests of the three circuit forms: Definitioncircuit (typed coordinates),
 * DefinitioncircuitEnRoulant (filled in while driving) and DefinitioncircuitGooglemap (map). Each
 * test fills fields with saisit and taps Enregistrer. It then either reads the circuit file
 * written to the storage folder, split on ';', or reads the latest alert dialog's message through
 * erreur. The map tests go through carte, which points the elevation preference at a local port
 * and enables the network location provider, and touche, which sends taps straight to the map's
 * click listener. Expected X and Y values are computed with Coordonnees from the same latitude,
 * longitude and altitude.
 */
package com.zaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import serveur.ServeurAltitude;

@RunWith(RobolectricTestRunner.class)
public class DefinitioncircuitTest {

	private static void saisit(Activity a, int id, String texte) {
		((TextView) a.findViewById(id)).setText(texte);
	}

	/**
	 * Reads the message of the most recent alert dialog, so each check sees the dialog opened by
	 * the click just before it.
	 */
	private static String erreur() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Job 5: four points, one from the last GPS fix, written as one line of 20 fields. */
	@Test
	public void circuitParCoordonnees() throws Exception {
		File dossier = Outils.stockage();
		Zaldetor z = Outils.zaldetor();
		((Spinner) z.findViewById(R.id.Listecircuit)).setSelection(1);
		// Runs the spinner's selection callback, which is queued on the main looper; after it the
		// main screen has started the coordinate form, whose intent suivante returns.
		ShadowLooper.idleMainLooper();
		Intent demande = Outils.suivante(z);
		Definitioncircuit d = Robolectric.buildActivity(Definitioncircuit.class, demande).setup().get();
		// A fix at 45.25, 5.5 is fed before GPS1 is tapped, so the button copies that position
		// into point 1, shown with six decimals.
		Outils.fix(45.25, 5.5, 0, 0);
		d.findViewById(R.id.GPS1).performClick();
		assertEquals("45.250000", ((TextView) d.findViewById(R.id.latitude1)).getText().toString());
		saisit(d, R.id.altitude1, "210");
		saisit(d, R.id.latitude2, "45.2501");
		saisit(d, R.id.longitude2, "5.5");
		((CheckBox) d.findViewById(R.id.ArriveeDifferente)).setChecked(true);
		// With ArriveeDifferente checked, points 3 and 4 give the finish line; point 4 comes back
		// in fields 6 and 7.
		saisit(d, R.id.latitude3, "45.3");
		saisit(d, R.id.longitude3, "5.6");
		saisit(d, R.id.latitude4, "45.3001");
		saisit(d, R.id.longitude4, "5.6");
		saisit(d, R.id.altitude2, "180");
		saisit(d, R.id.nomcircuit, "Col");
		d.findViewById(R.id.Enregistrer).performClick();
		assertTrue(d.isFinishing());

		String[] champs = Outils.lit(new File(dossier, "Col.resultat.txt")).split(";");
		// The line has 20 fields, each ending with ';', so the split leaves the line end as a 21st
		// piece.
		assertEquals(21, champs.length);
		Coordonnees fin = new Coordonnees(45.3001, 5.6, 180, 0, 0, 0, 0, null);
		assertEquals(fin.X, Double.parseDouble(champs[6]), 1e-6);
		assertEquals(fin.Y, Double.parseDouble(champs[7]), 1e-6);
		// The altitude typed as 210 is stored as a double, hence "210.0".
		assertEquals("210.0", champs[13]);
		// Saving also records the new circuit as the current one in the preferences.
		assertEquals("Col", Outils.prefs().getString("circuit", ""));

		// Even a cancelled result leaves the main screen with Col selected and Action ready to
		// start timing.
		shadowOf(z).receiveResult(demande, Activity.RESULT_CANCELED, null);
		assertEquals("Col", ((Spinner) z.findViewById(R.id.Listecircuit)).getSelectedItem());
		assertEquals("Démarrer le chrono", ((TextView) z.findViewById(R.id.Action)).getText().toString());
	}

	/** Both forms refuse an empty name and a name in use, and write nothing. */
	@Test
	public void nomsRefuses() throws Exception {
		File dossier = Outils.stockage();
		Outils.circuit(dossier, "Col");
		// Both forms are built without an intent, straight from their class.
		for (Class<? extends Activity> ecran : java.util.Arrays.asList(Definitioncircuit.class, DefinitioncircuitEnRoulant.class)) {
			Activity d = Robolectric.buildActivity(ecran).setup().get();
			saisit(d, R.id.nomcircuit, "");
			d.findViewById(R.id.Enregistrer).performClick();
			assertEquals("Le nom du circuit est vide", erreur());
			saisit(d, R.id.nomcircuit, "Col");
			d.findViewById(R.id.Enregistrer).performClick();
			assertEquals("Ce nom de circuit existe déjà", erreur());
			assertFalse(d.isFinishing());
		}
		// Only the file made by Outils.circuit is present and no current circuit was recorded, so
		// neither refusal wrote anything.
		assertEquals(1, dossier.list().length);
		assertEquals("", Outils.prefs().getString("circuit", ""));
	}

	private ActivityController<DefinitioncircuitGooglemap> carte(int port) {
		// The network provider is enabled so the map form can register its location request, which
		// carteErreurs counts.
		shadowOf((LocationManager) Outils.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The elevation server URL is built from the given port and ServeurAltitude.CHEMIN; the
		// controller is returned after setup so a test can pause it.
		Outils.prefs().edit().putString("ServeurAltitude", "http://127.0.0.1:" + port + ServeurAltitude.CHEMIN).commit();
		return Robolectric.buildActivity(DefinitioncircuitGooglemap.class).setup();
	}

	private static void touche(DefinitioncircuitGooglemap d, double lat, double lon) {
		// Calls the map's click listener directly with the position, as a tap on the map would.
		d.gmap.ecouteurClic.onMapClick(new LatLng(lat, lon));
	}

	/** Job 6: taps on the map give the points, each with the elevation served. */
	@Test
	public void circuitSurCarte() throws Exception {
		File dossier = Outils.stockage();
		// The port actually used is read back from the server's address when carte is called.
		HttpServer serveur = ServeurAltitude.demarre(0);
		try {
			DefinitioncircuitGooglemap d = carte(serveur.getAddress().getPort()).get();
			TextView etape = d.findViewById(R.id.instruction);
			assertEquals(d.getString(R.string.instruction1), etape.getText().toString());
			// Checking the separate-finish box makes four points expected: two for the start line
			// and two for the finish line.
			d.findViewById(R.id.ArriveeDifferente).performClick();
			double[][] points = {{45.1, 5.1}, {45.1001, 5.1}, {45.2, 5.2}, {45.2001, 5.2}};
			for (double[] p : points)
				touche(d, p[0], p[1]);
			touche(d, 45.3, 5.3);		// a fifth tap is ignored
			assertEquals(d.getString(R.string.instruction5), etape.getText().toString());
			assertEquals(4, d.gmap.marqueurs.size());
			saisit(d, R.id.nomcircuit, "Plateau");
			d.findViewById(R.id.Enregistrer).performClick();
			assertTrue(d.isFinishing());
			String[] champs = Outils.lit(new File(dossier, "Plateau.resultat.txt")).split(";");
			for (int i = 0; i < 4; i++) {
				// Each expected position is projected with ServeurAltitude.ALTITUDE, the elevation
				// the test server returns for every tap.
				Coordonnees c = new Coordonnees(points[i][0], points[i][1], ServeurAltitude.ALTITUDE, 0, 0, 0, 0, null);
				assertEquals(c.X, Double.parseDouble(champs[2 * i]), 1e-6);
				assertEquals(c.Y, Double.parseDouble(champs[2 * i + 1]), 1e-6);
			}
			assertEquals("Plateau", Outils.prefs().getString("circuit", ""));
		} finally {
			// Stopped with no delay, even when an assertion fails.
			serveur.stop(0);
		}
	}

	/** Wrong point count, empty name, name in use; with no elevation server the failure value is kept; leaving stops the location updates. */
	@Test
	public void carteErreurs() throws Exception {
		File dossier = Outils.stockage();
		Outils.circuit(dossier, "Plateau");
		ActivityController<DefinitioncircuitGooglemap> ecran = carte(9);	// nothing answers there
		DefinitioncircuitGooglemap d = ecran.get();
		touche(d, 45.1, 5.1);
		// After one tap, the form asks for the second point.
		assertEquals(d.getString(R.string.instruction2), ((TextView) d.findViewById(R.id.instruction)).getText().toString());
		saisit(d, R.id.nomcircuit, "Neuf");
		d.findViewById(R.id.Enregistrer).performClick();
		// One point is too few for a save, even without a separate finish.
		assertEquals("Nombre de points incorrect", erreur());
		saisit(d, R.id.nomcircuit, "");
		touche(d, 45.1001, 5.1);
		// With two points, the save goes on to the name checks.
		d.findViewById(R.id.Enregistrer).performClick();
		assertEquals("Le nom du circuit est vide", erreur());
		saisit(d, R.id.nomcircuit, "Plateau");
		d.findViewById(R.id.Enregistrer).performClick();
		assertEquals("Ce nom de circuit existe déjà", erreur());
		saisit(d, R.id.nomcircuit, "Neuf");
		d.findViewById(R.id.Enregistrer).performClick();
		String[] champs = Outils.lit(new File(dossier, "Neuf.resultat.txt")).split(";");
		// With no elevation server answering, field 10 keeps the failure value.
		assertEquals("-9.9999999E7", champs[10]);
		LocationManager localisation = (LocationManager) Outils.app().getSystemService(LocationManager.class);
		// While the form is resumed it holds one network location request; pausing it removes that
		// request.
		assertEquals(1, shadowOf(localisation).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
		ecran.pause();
		assertTrue(shadowOf(localisation).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	/** A save that fails keeps the form open and tells why: a coordinate that is no number, a storage folder that is missing. */
	@Test
	public void enregistrementImpossible() throws Exception {
		File dossier = Outils.stockage();
		Definitioncircuit d = Robolectric.buildActivity(Definitioncircuit.class).setup().get();
		// A lone minus sign is not a number, so the save is refused before any file is written.
		saisit(d, R.id.latitude1, "-");
		d.findViewById(R.id.Enregistrer).performClick();
		assertEquals("Coordonnée invalide", erreur());
		assertFalse(d.isFinishing());
		assertEquals(0, dossier.list().length);
		saisit(d, R.id.latitude1, "45.1");
		d.findViewById(R.id.Enregistrer).performClick();
		assertTrue(d.isFinishing());

		// Names a storage folder that does not exist; both the coordinate form and the map form
		// with its two points refuse to save and stay open.
		Outils.prefs().edit().putString("RepertoireStockage", "Absent").commit();
		DefinitioncircuitGooglemap c = carte(9).get();
		touche(c, 45.1, 5.1);
		touche(c, 45.1001, 5.1);
		for (Activity a : new Activity[] {Robolectric.buildActivity(Definitioncircuit.class).setup().get(), c}) {
			a.findViewById(R.id.Enregistrer).performClick();
			assertEquals(a.getString(R.string.msgStockageExterneInvalide), erreur());
			assertFalse(a.isFinishing());
		}
	}
}
