/*
 * These tests drive the Zaldetor main activity under Robolectric. Each one first prepares the
 * storage folder, circuit files and shared preferences through Outils, then builds the activity in
 * its free or premium form. It then checks the views, dialogs, files and the intents the activity
 * starts. Screens that the activity opens are built from the intent returned by Outils.suivante,
 * and their results are passed back with receiveResult. So the order is always: act on the main
 * screen, take the next intent, then build that screen or answer it.
 */
package com.zaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ZaldetorTest {

	/**
	 * The cast assumes the id names a TextView; a view of another type fails with
	 * ClassCastException, and an id missing from the layout fails with NullPointerException.
	 */
	private static String texte(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Job 2: zones, the circuit list from the storage folder and the ad banner, without a licence. */
	@Test
	public void ecranPrincipal() throws Exception {
		File dossier = Outils.stockage();
		Outils.circuit(dossier, "Rivieres");
		Outils.circuit(dossier, "Bresse");
		// The log file must not add its own entry, which the count of four below confirms.
		Outils.ecrit(new File(dossier, "Bresse.log.txt"), "");
		Zaldetor z = Outils.zaldetor();
		SpinnerAdapter liste = ((Spinner) z.findViewById(R.id.Listecircuit)).getAdapter();
		// The list holds two fixed entries plus one per circuit. Bresse comes before Rivieres even
		// though it was created second, so the circuits are expected in name order.
		assertEquals(4, liste.getCount());
		assertEquals("<Nouveau circuit en roulant>", liste.getItem(0));
		assertEquals("<Nouveau circuit par coordonnées>", liste.getItem(1));
		assertEquals("Bresse", liste.getItem(2));
		assertEquals("Rivieres", liste.getItem(3));
		assertEquals("Dernier tour", texte(z, R.id.TZ1));
		assertEquals("Vitesse", texte(z, R.id.TZ4));
		// Zone 5 is hidden without a licence; the premium test later finds Z8 visible.
		assertEquals(View.GONE, z.findViewById(R.id.Z5).getVisibility());
		assertEquals("Publicité", texte(z, R.id.adpub));
		assertEquals("Démarrage du GPS interne", texte(z, R.id.StatusBis));
		assertEquals("Définir un circuit", texte(z, R.id.Action));
		// A normal start must raise no dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
	}

	/** Job 2, storage not readable: the storage dialog and the Action button stays off. */
	@Test
	public void stockageIllisible() throws Exception {
		Outils.stockage();
		// No folder named "absent" exists, so the storage check must fail.
		Outils.prefs().edit().putString("RepertoireStockage", "absent").commit();
		Zaldetor z = Outils.zaldetor();
		AlertDialog dialogue = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(z.getString(R.string.msgStockageExterneInvalide), shadowOf(dialogue).getMessage().toString());
		// A GPS fix is delivered, and Action must still stay disabled while storage is unreadable.
		Outils.fix(45.0, 5.0, 0, 0);
		assertFalse(z.findViewById(R.id.Action).isEnabled());
	}

	/** Job 12: a long press on a zone offers its values; the choice is shown and kept. */
	@Test
	public void zonesParametrables() throws Exception {
		Outils.stockage();
		Outils.prefs().edit().putString("LISTPID", "12,5").commit();
		Zaldetor z = Outils.zaldetorPremium();
		assertEquals(View.VISIBLE, z.findViewById(R.id.Z8).getVisibility());
		z.findViewById(R.id.Z5).performLongClick();
		ShadowAlertDialog menu = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		// The long press on Z5 must offer eight values.
		assertEquals(8, menu.getAdapter().getCount());
		// The seventh entry is expected to store 12 under "zone4", the key that backs Z5 and TZ5.
		menu.clickOnItem(6);
		assertEquals("Régime moteur(rpm)", texte(z, R.id.TZ5));
		assertEquals("0", texte(z, R.id.Z5));
		assertEquals(12, Outils.prefs().getInt("zone4", -1));
		// A fresh free activity still shows the label, so the choice is read back from
		// preferences.
		assertEquals("Régime moteur(rpm)", texte(Outils.zaldetor(), R.id.TZ5));
	}

	/** Job 7: the current circuit is deleted after confirmation. */
	@Test
	public void suppressionCircuit() throws Exception {
		File dossier = Outils.stockage();
		Outils.circuit(dossier, "Bresse");
		Outils.ecrit(new File(dossier, "Bresse.log.txt"), "");
		Outils.prefs().edit().putString("circuit", "Bresse").commit();
		Zaldetor z = Outils.zaldetor();
		shadowOf(z).clickMenuItem(Zaldetor.MENU_SUPP);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Supprimer le circuit Bresse ?", shadowOf(question).getMessage().toString());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The main looper is run so that work posted by the confirmation click finishes before the
		// files are checked.
		ShadowLooper.idleMainLooper();
		assertFalse(new File(dossier, "Bresse.resultat.txt").exists());
		assertFalse(new File(dossier, "Bresse.log.txt").exists());
		// The circuit key is expected to be set to an empty string. If the key were removed, the
		// null default would be returned instead.
		assertEquals("", Outils.prefs().getString("circuit", null));
		// Only the two fixed entries remain.
		assertEquals(2, ((Spinner) z.findViewById(R.id.Listecircuit)).getAdapter().getCount());
	}

	/** Job 8: the settings screen, then on return the folder is made and the GPS picker opens. */
	@Test
	public void parametres() throws Exception {
		File dossier = Outils.stockage();
		Zaldetor z = Outils.zaldetorPremium();
		shadowOf(z).clickMenuItem(Zaldetor.MENU_PREF);
		Intent demande = Outils.suivante(z);
		// The settings screen is built from the intent that the menu started.
		PreferenceActivity ecran = Robolectric.buildActivity(Parametres.class, demande).setup().get();
		for (String cle : new String[] {"StockageExterne", "NomSupportExterne", "RepertoireStockage", "EnregistrerTrajet", "Vocalisation",
				"MilesMode", "LogAccel", "GPS5Hz", "InterfaceOBD", "ServeurAltitude"})
			assertTrue(cle, ecran.findPreference(cle) != null);
		// These edits stand in for the user's changes on the settings screen, before the result
		// comes back.
		Outils.prefs().edit().putString("RepertoireStockage", "Zaldetor/Nouveau").putBoolean("GPS5Hz", true).commit();
		// After RESULT_OK, the new folder must exist under storage and a ListeBluetooth picker
		// must be the next intent.
		shadowOf(z).receiveResult(demande, Activity.RESULT_OK, null);
		assertTrue(new File(dossier, "Nouveau").isDirectory());
		Intent choix = Outils.suivante(z);
		assertEquals(ListeBluetooth.class.getName(), choix.getComponent().getClassName());
		assertEquals("Choix du GPS Bluetooth", choix.getCharSequenceExtra("Titre").toString());
	}

	/** Job 9: the About screen with its linked web text, and the licence details with a licence. */
	@Test
	public void aPropos() throws Exception {
		Outils.stockage();
		Zaldetor z = Outils.zaldetorPremium();
		shadowOf(z).clickMenuItem(Zaldetor.MENU_APROPOS);
		APropos apropos = Robolectric.buildActivity(APropos.class, Outils.suivante(z)).setup().get();
		Spanned web = (Spanned) ((TextView) apropos.findViewById(R.id.web)).getText();
		// Exactly one link span is expected in the web text.
		assertEquals(1, web.getSpans(0, web.length(), URLSpan.class).length);
		assertEquals("Licence premium", texte(apropos, R.id.Typelicence));
	}

	/** Job 10: the help page opens in the browser, in French. */
	@Test
	public void aide() throws Exception {
		Outils.stockage();
		Zaldetor z = Outils.zaldetor();
		shadowOf(z).clickMenuItem(Zaldetor.MENU_AIDE);
		Intent page = Outils.suivante(z);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The help page is the French page; it is opened in the free version.
		assertEquals(Uri.parse("http://www.laptimer.example/FR_Android.htm"), page.getData());
	}

	/** Job 11 from the menu, and job 24. */
	@Test
	public void licenceEtFermeture() throws Exception {
		Outils.stockage();
		Zaldetor z = Outils.zaldetor();
		shadowOf(z).clickMenuItem(Zaldetor.MENU_VISU);
		// Without a licence, both VISU and LICENCE lead to infopremium.
		assertEquals(infopremium.class.getName(), Outils.suivante(z).getComponent().getClassName());
		shadowOf(z).clickMenuItem(Zaldetor.MENU_LICENCE);
		assertEquals(infopremium.class.getName(), Outils.suivante(z).getComponent().getClassName());
		shadowOf(z).clickMenuItem(Zaldetor.MENU_FERMER);
		assertTrue(z.isFinishing());
	}

	/** Job 15: the address is asked, then both log files leave as FileProvider uris. */
	@Test
	public void envoiDesLogs() throws Exception {
		File dossier = Outils.stockage();
		Outils.circuit(dossier, "Bresse");
		// A log with one line, so that there is content to send.
		Outils.ecrit(new File(dossier, "Bresse.log.txt"), "45.0;5.0;0.0;12:00:00:00;0;0;0;\r\n");
		Outils.prefs().edit().putString("circuit", "Bresse").commit();
		Zaldetor z = Outils.zaldetorPremium();
		shadowOf(z).clickMenuItem(Zaldetor.MENU_MAIL);
		Intent demande = Outils.suivante(z);
		Envoilog envoi = Robolectric.buildActivity(Envoilog.class, demande).setup().get();
		((TextView) envoi.findViewById(R.id.adressemail)).setText("pilote@club.example");
		envoi.findViewById(R.id.Enregistrer).performClick();
		assertTrue(envoi.isFinishing());
		// The Envoilog result is handed back by hand so that the main activity reacts as it would
		// after the screen closes.
		shadowOf(z).receiveResult(demande, shadowOf(envoi).getResultCode(), shadowOf(envoi).getResultIntent());
		// Two intents are expected in turn, the log file first, then the result file. Each one
		// wraps the mail intent in EXTRA_INTENT, as Intent.createChooser does.
		for (String fichier : new String[] {"Bresse.log.txt", "Bresse.resultat.txt"}) {
			Intent mail = Outils.suivante(z).getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("pilote@club.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			Uri piece = mail.getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals("com.zaldetor.fileprovider", piece.getAuthority());
			// Each attachment must be a FileProvider uri whose path ends with the file's name.
			assertTrue(piece.toString(), piece.getPath().endsWith("/" + fichier));
		}
	}
}
