package com.zaldetor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

/** What the phone and its user do around the app in the tests. */
class Outils {
	static final double LAT = 45.001, LON = 5.0;	// Milieu de la ligne de départ des circuits de test
	static ActivityController<Zaldetor> ecran;		// Le dernier écran principal ouvert

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** The storage settings point at a fresh folder, as a user sets them in the settings screen. */
	static File stockage() throws IOException {
		File dossier = Files.createTempDirectory("zaldetor").toFile();
		new File(dossier, "Zaldetor").mkdirs();
		prefs().edit().putBoolean("StockageExterne", true).putString("NomSupportExterne", dossier.getAbsolutePath())
				.putString("RepertoireStockage", "Zaldetor").putBoolean("EnregistrerTrajet", true).commit();
		return new File(dossier, "Zaldetor");
	}

	/** A saved circuit whose start and finish line crosses the meridian LON at latitude LAT. */
	static void circuit(File dossier, String nom) throws IOException {
		Coordonnees a = new Coordonnees(LAT, LON - 0.0005, 0, 0, 0, 0, 0, null);
		Coordonnees b = new Coordonnees(LAT, LON + 0.0005, 0, 0, 0, 0, 0, null);
		ecrit(new File(dossier, nom + ".resultat.txt"), a.X + ";" + a.Y + ";" + b.X + ";" + b.Y + ";" + a.X + ";" + a.Y + ";" + b.X + ";" + b.Y + ";\r\n");
	}

	/** The user picks the saved circuit in the main screen's list, after its two fixed entries. */
	static void choisitCircuit(Zaldetor z) {
		((android.widget.Spinner) z.findViewById(R.id.Listecircuit)).setSelection(2);
		ShadowLooper.idleMainLooper();
	}

	static void ecrit(File fichier, String texte) throws IOException {
		try (FileWriter f = new FileWriter(fichier)) {
			f.write(texte);
		}
	}

	static String lit(File fichier) throws IOException {
		return new String(Files.readAllBytes(fichier.toPath()), "UTF-8");
	}

	/** Opens the main screen as Splash does once every permission is granted, and answers the voice check. */
	static Zaldetor zaldetor() {
		return zaldetor(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
	}

	/** The same, with the phone's answer to the voice check. */
	static Zaldetor zaldetor(int controleVoix) {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ecran = Robolectric.buildActivity(Zaldetor.class).setup();
		Zaldetor z = ecran.get();
		Intent voix = shadowOf(z).getNextStartedActivity();
		shadowOf(z).receiveResult(voix, controleVoix, null);
		ShadowLooper.idleMainLooper();
		return z;
	}

	/** Text spoken by the main screen's voice. */
	static java.util.List<String> parole(Zaldetor z) {
		ShadowTextToSpeech voix = shadowOf(z.mTts);
		return voix.getSpokenTextList();
	}

	/** A GPS fix at 12:00:00 plus the given milliseconds. */
	static void fix(double lat, double lon, float vitesse, long ms) {
		Calendar midi = Calendar.getInstance();
		midi.set(2026, 5, 1, 12, 0, 0);
		midi.set(Calendar.MILLISECOND, 0);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(vitesse);
		l.setTime(midi.getTimeInMillis() + ms);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The phone's Play Store reports the purchase of zaldetor_premium: the main screen records it
	 * when it binds billing, so the next screens open with the licence.
	 */
	static void achatPremium() {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "3f5a9c2e7b1d4e60");
		IInAppBillingService.Stub facturation = new IInAppBillingService.Stub() {
			public Bundle getSkuDetails(int v, String p, String t, Bundle s) {
				return null;
			}

			public Bundle getBuyIntent(int v, String p, String s, String t, String d) {
				return null;
			}

			public Bundle getPurchases(int v, String p, String t, String c) {
				Bundle achats = new Bundle();
				ArrayList<String> liste = new ArrayList<>();
				liste.add("{\"orderId\":\"GPA.1\",\"productId\":\"zaldetor_premium\",\"purchaseState\":\"0\",\"purchaseToken\":\"jeton-achat-0001\"}");
				achats.putInt("RESPONSE_CODE", 0);
				achats.putStringArrayList("INAPP_PURCHASE_DATA_LIST", liste);
				return achats;
			}
		};
		Intent liaison = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(liaison, new ComponentName("com.android.vending", "Facturation"), facturation);
	}

	/** Opens the main screen after the purchase was recorded, so that it starts with the licence. */
	static Zaldetor zaldetorPremium() {
		achatPremium();
		Zaldetor premier = zaldetor();
		premier.finish();
		return zaldetor();
	}

	static Intent suivante(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
