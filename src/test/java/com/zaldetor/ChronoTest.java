package com.zaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChronoTest {

	/** Job 3: two laps on a saved circuit picked in the list. */
	@Test
	public void toursSurCircuitEnregistre() throws Exception {
		File dossier = Outils.stockage();
		Outils.circuit(dossier, "Anneau");
		Zaldetor z = Outils.zaldetor();
		Spinner liste = z.findViewById(R.id.Listecircuit);
		liste.setSelection(2);
		ShadowLooper.idleMainLooper();
		TextView action = z.findViewById(R.id.Action);
		assertEquals("Démarrer le chrono", action.getText().toString());
		Outils.fix(45.0000, Outils.LON, 20, 0);
		action.performClick();
		assertEquals("Arrêter le chrono", action.getText().toString());

		// Fixes every 0.5 s: the line is crossed at 0.75 s, back at 2.25 s, then again at 4.75 s
		double[] lat = {45.0008, 45.0012, 45.0020, 45.0012, 45.0008, 45.0004, 45.0002, 45.0004, 45.0008, 45.0012};
		for (int i = 0; i < lat.length; i++)
			Outils.fix(lat[i], Outils.LON, 20, 500 * (i + 1));

		String resultat = Outils.lit(new File(dossier, "Anneau.resultat.txt"));
		String[] lignes = resultat.split("\r\n");
		assertEquals(3, lignes.length);
		assertTrue(lignes[1], lignes[1].startsWith("1;1''5;72;"));
		assertTrue(lignes[2], lignes[2].startsWith("2;2''5;72;"));
		assertEquals(3, ((ListView) z.findViewById(R.id.TableauGrille)).getAdapter().getCount());
		TextView dernier = z.findViewById(R.id.Z1);
		assertEquals("2''5", dernier.getText().toString());
		assertEquals(Color.RED, ((ColorDrawable) dernier.getBackground()).getColor());
		assertEquals("1''5", ((TextView) z.findViewById(R.id.Z3)).getText().toString());
		assertTrue(Outils.lit(new File(dossier, "Anneau.log.txt")).contains("12:00:01:50;"));
		assertTrue(Outils.parole(z).contains("La voix est une fonction premium"));
	}

	/** Job 4: a circuit defined while driving, from the Action button in the neutral state. */
	@Test
	public void circuitDefiniEnRoulant() throws Exception {
		File dossier = Outils.stockage();
		Zaldetor z = Outils.zaldetor();
		TextView action = z.findViewById(R.id.Action);
		Outils.fix(45.0, Outils.LON, 10, 0);
		action.performClick();
		android.content.Intent demande = Outils.suivante(z);
		DefinitioncircuitEnRoulant definition = org.robolectric.Robolectric.buildActivity(DefinitioncircuitEnRoulant.class, demande).setup().get();
		((TextView) definition.findViewById(R.id.nomcircuit)).setText("Piste");
		definition.findViewById(R.id.Enregistrer).performClick();
		assertTrue(definition.isFinishing());
		shadowOf(z).receiveResult(demande, android.app.Activity.RESULT_OK, null);
		assertEquals("Cliquer au départ", action.getText().toString());

		action.performClick();
		Outils.fix(45.0000, Outils.LON, 10, 1000);
		Outils.fix(45.0003, Outils.LON, 10, 2000);		// 33 m on: the start line is drawn across the first fix
		assertEquals("Arrêter le chrono", action.getText().toString());
		String[] definitionLigne = Outils.lit(new File(dossier, "Piste.resultat.txt")).split(";");
		Coordonnees depart = new Coordonnees(45.0, Outils.LON, 0, 0, 0, 0, 0, null);
		assertEquals(depart.X, (Double.parseDouble(definitionLigne[0]) + Double.parseDouble(definitionLigne[2])) / 2, 0.01);
		assertEquals(depart.Y, (Double.parseDouble(definitionLigne[1]) + Double.parseDouble(definitionLigne[3])) / 2, 0.01);

		double[] lat = {44.9998, 45.0002, 45.0004, 45.0002, 44.9998};	// start at 2.6 s, laps end at 3.5 s and 6.5 s
		for (int i = 0; i < lat.length; i++)
			Outils.fix(lat[i], Outils.LON, 10, 3000 + 1000 * i);
		assertTrue(Outils.lit(new File(dossier, "Piste.resultat.txt")), Outils.lit(new File(dossier, "Piste.resultat.txt")).contains("\r\n1;0''9;36;178;44;12:00:02:60;12:00:03:50;\r\n2;3''0;36;"));
		assertTrue(Outils.lit(new File(dossier, "Piste.log.txt")).contains("ligne depart"));
	}

	/** Job 23: miles mode shows mph in the zones and mph and feet in the lap table. */
	@Test
	public void modeMiles() throws Exception {
		File dossier = Outils.stockage();
		Outils.circuit(dossier, "Anneau");
		try (java.io.FileWriter f = new java.io.FileWriter(new File(dossier, "Anneau.resultat.txt"), true)) {
			f.write("1;50''0;161;72;1000;12:00:00:00;12:00:50:00;\r\n");
		}
		Outils.prefs().edit().putBoolean("MilesMode", true).commit();
		Zaldetor z = Outils.zaldetor();
		((Spinner) z.findViewById(R.id.Listecircuit)).setSelection(2);
		ShadowLooper.idleMainLooper();
		java.util.Map<?, ?> tour = (java.util.Map<?, ?>) ((ListView) z.findViewById(R.id.TableauGrille)).getAdapter().getItem(1);
		assertEquals("100", tour.get("vmax"));
		assertEquals("3280", tour.get("distance"));
		assertEquals("44", tour.get("vmoy"));
		Outils.fix(45.0, Outils.LON, 20, 0);		// 72 km/h
		assertEquals("45", ((TextView) z.findViewById(R.id.Z4)).getText().toString());
	}

	/** Job 22: the peak acceleration on each axis between two fixes goes into the log line. */
	@Test
	public void accelerometre() throws Exception {
		File dossier = Outils.stockage();
		Outils.circuit(dossier, "Anneau");
		Outils.prefs().edit().putBoolean("LogAccel", true).commit();
		android.hardware.SensorManager capteurs = (android.hardware.SensorManager) Outils.app().getSystemService(android.content.Context.SENSOR_SERVICE);
		android.hardware.Sensor accelerometre = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
		shadowOf(capteurs).addSensor(accelerometre);
		Zaldetor z = Outils.zaldetor();
		((Spinner) z.findViewById(R.id.Listecircuit)).setSelection(2);
		ShadowLooper.idleMainLooper();
		Outils.fix(45.0, Outils.LON, 20, 0);
		z.findViewById(R.id.Action).performClick();
		for (float[] g : new float[][] {{4.903325f, -1.0f, 9.80665f}, {-1.0f, 2.0f, 1.0f}})
			shadowOf(capteurs).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(accelerometre, g).build());
		Outils.fix(45.0002, Outils.LON, 20, 1000);
		assertTrue(Outils.lit(new File(dossier, "Anneau.log.txt")), Outils.lit(new File(dossier, "Anneau.log.txt")).contains(";19;-0.50;20;-0.20;21;-1.00;"));
	}
}
