/*
 * Runs the launch path end to end under Robolectric. It writes one circuit file and the storage
 * preferences, starts Splash from the launcher intent, grants every permission Splash asked for,
 * then builds Zaldetor from the intent Splash starts next. The main screen is drawn into a bitmap
 * saved as target/zaldetor.png. The test then prints the spinner's third entry, whether an alert
 * dialog appeared, and the status and Action texts; nothing is asserted.
 */
package com.zaldetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a user does: the launcher opens Splash, the user allows every permission, and
 * Zaldetor opens. A screenshot of the main screen is saved to target/zaldetor.png.
 * Run alone with: mvn -B test -Dtest=Demarrage
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Demarrage {

	@Test
	public void demarre() throws Exception {
		// Storage settings as a user would have set them, with one saved circuit
		File dossier = new File("target/stockage/Zaldetor");
		dossier.mkdirs();
		// The same segment is written as fields 0–3 and 4–7, the start and finish line ends, with
		// the trailing ';' and \r\n that the other circuit files use.
		try (FileWriter f = new FileWriter(new File(dossier, "Circuit.resultat.txt"))) {
			f.write("4201000.0;171000.0;4201010.0;171020.0;4201000.0;171000.0;4201010.0;171020.0;\r\n");
		}
		Application app = RuntimeEnvironment.getApplication();
		// The external storage root plus the folder name give the folder written above, so the
		// circuit list can find Circuit.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("StockageExterne", true)
				.putString("NomSupportExterne", new File("target/stockage").getAbsolutePath())
				.putString("RepertoireStockage", "Zaldetor").commit();

		Intent lanceur = app.getPackageManager().getLaunchIntentForPackage("com.zaldetor");
		Splash splash = Robolectric.buildActivity(Splash.class, lanceur).setup().get();
		ShadowActivity.PermissionsRequest demande = shadowOf(splash).getLastRequestedPermission();
		// Takes out any activity Splash started before the answer, so the intent read after the
		// grant is the one started once permissions are given.
		shadowOf(splash).getNextStartedActivity();
		// The user taps Allow
		shadowOf(app).grantPermissions(demande.requestedPermissions);
		int[] accords = new int[demande.requestedPermissions.length];
		Arrays.fill(accords, PackageManager.PERMISSION_GRANTED);
		splash.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, accords);
		// Advances the main looper by 500 ms so tasks posted with a delay up to that span run
		// before the next started activity is read.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

		Intent suivant = shadowOf(splash).getNextStartedActivity();
		Zaldetor zaldetor = Robolectric.buildActivity(Zaldetor.class, suivant).setup().get();
		ShadowLooper.idleMainLooper();

		View ecran = zaldetor.getWindow().getDecorView();
		// Native graphics mode makes the decor view draw real pixels into this ARGB bitmap sized
		// to the window.
		Bitmap image = Bitmap.createBitmap(ecran.getWidth(), ecran.getHeight(), Bitmap.Config.ARGB_8888);
		ecran.draw(new Canvas(image));
		try (FileOutputStream png = new FileOutputStream("target/zaldetor.png")) {
			image.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		Spinner liste = zaldetor.findViewById(R.id.Listecircuit);
		System.out.println("Circuits : " + liste.getAdapter().getCount() + " entrées, dont " + liste.getAdapter().getItem(2));
		System.out.println("Erreur de stockage : " + (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null ? "oui" : "non"));
		System.out.println("Status : " + ((TextView) zaldetor.findViewById(R.id.StatusBis)).getText());
		System.out.println("Action : " + ((TextView) zaldetor.findViewById(R.id.Action)).getText());
		System.out.println("Capture : target/zaldetor.png");
	}
}
