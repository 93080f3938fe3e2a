package com.zaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChronoTest {

	/** Job 3: two laps on a saved circuit picked in the list. */
	@Test
	public void toursSurCircuitEnregistre() throws Exception {
		File dossier = Outils.stockage();
		Outils.circuit(dossier, "Anneau");
		Zaldetor z = Outils.zaldetor();
		Outils.choisitCircuit(z);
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

	/** Voice off in the settings, then voice on with no speech engine: the lap is timed and nothing is spoken. */
	@Test
	public void voix() throws Exception {
		File dossier = Outils.stockage();
		Outils.circuit(dossier, "Anneau");
		Outils.prefs().edit().putBoolean("Vocalisation", false).commit();
		for (int controle : new int[] {android.speech.tts.TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, android.speech.tts.TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL}) {
			Zaldetor z = Outils.zaldetor(controle);
			if (z.mTts != null)		// the engine says it is ready
				shadowOf(z.mTts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
			Outils.choisitCircuit(z);
			Outils.fix(45.0000, Outils.LON, 20, 0);
			z.findViewById(R.id.Action).performClick();
			double[] lat = {45.0008, 45.0012, 45.0020, 45.0012, 45.0008};
			for (int i = 0; i < lat.length; i++)
				Outils.fix(lat[i], Outils.LON, 20, 500 * (i + 1));
			assertEquals("1''5", ((TextView) z.findViewById(R.id.Z1)).getText().toString());
			if (z.mTts != null)
				assertTrue(Outils.parole(z).isEmpty());
			Outils.prefs().edit().putBoolean("Vocalisation", true).commit();
			Outils.ecran.pause().stop().destroy();
		}
	}

	/** Action in the neutral state opens the form, which is filled in and saved; returns the Action button. */
	private static TextView enRoulant(Zaldetor z, String nom, boolean arriveeDifferente) {
		TextView action = z.findViewById(R.id.Action);
		Outils.fix(45.0, Outils.LON, 10, 0);
		action.performClick();
		android.content.Intent demande = Outils.suivante(z);
		DefinitioncircuitEnRoulant definition = org.robolectric.Robolectric.buildActivity(DefinitioncircuitEnRoulant.class, demande).setup().get();
		((TextView) definition.findViewById(R.id.nomcircuit)).setText(nom);
		((android.widget.CheckBox) definition.findViewById(R.id.ArriveeDifferente)).setChecked(arriveeDifferente);
		definition.findViewById(R.id.Enregistrer).performClick();
		assertTrue(definition.isFinishing());
		shadowOf(z).receiveResult(demande, android.app.Activity.RESULT_OK, null);
		return action;
	}

	/** Job 4: a circuit defined while driving, from the Action button in the neutral state. */
	@Test
	public void circuitDefiniEnRoulant() throws Exception {
		File dossier = Outils.stockage();
		Zaldetor z = Outils.zaldetor();
		TextView action = enRoulant(z, "Piste", false);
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
		Outils.choisitCircuit(z);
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
		Outils.choisitCircuit(z);
		Outils.fix(45.0, Outils.LON, 20, 0);
		z.findViewById(R.id.Action).performClick();
		for (float[] g : new float[][] {{4.903325f, -1.0f, 9.80665f}, {-1.0f, 2.0f, 1.0f}})
			shadowOf(capteurs).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(accelerometre, g).build());
		Outils.fix(45.0002, Outils.LON, 20, 1000);
		assertTrue(Outils.lit(new File(dossier, "Anneau.log.txt")), Outils.lit(new File(dossier, "Anneau.log.txt")).contains(";19;-0.50;20;-0.20;21;-1.00;"));
	}

	/** Job 4 with a separate finish: the finish line is drawn across the last fix when Action is pressed there. */
	@Test
	public void arriveeDifferente() throws Exception {
		File dossier = Outils.stockage();
		Zaldetor z = Outils.zaldetor();
		TextView action = enRoulant(z, "Cote", true);
		action.performClick();
		Outils.fix(45.0000, Outils.LON, 10, 1000);
		Outils.fix(45.0003, Outils.LON, 10, 2000);
		assertEquals("Cliquer à l'arrivée", action.getText().toString());
		Outils.fix(45.0020, Outils.LON, 10, 3000);
		Outils.fix(45.0023, Outils.LON, 10, 4000);
		action.performClick();
		assertEquals("Arrêter le chrono", action.getText().toString());
		String[] champs = Outils.lit(new File(dossier, "Cote.resultat.txt")).split(";");
		Coordonnees arrivee = new Coordonnees(45.0023, Outils.LON, 0, 0, 0, 0, 0, null);
		assertEquals(arrivee.X, (Double.parseDouble(champs[4]) + Double.parseDouble(champs[6])) / 2, 0.01);
		assertEquals(arrivee.Y, (Double.parseDouble(champs[5]) + Double.parseDouble(champs[7])) / 2, 0.01);
	}

	/** Lap times read back from the circuit file, under a minute and over one, and the best of them. */
	@Test
	public void texteTempsTour() throws Exception {
		File dossier = Outils.stockage();
		Outils.circuit(dossier, "Anneau");
		try (java.io.FileWriter f = new java.io.FileWriter(new File(dossier, "Anneau.resultat.txt"), true)) {
			f.write("1;1'05''3;100;80;900;12:01:00:00;12:02:05:30;\r\n2;42''2;100;80;900;12:03:00:00;12:03:42:17;\r\n");
		}
		Zaldetor z = Outils.zaldetor();
		Outils.choisitCircuit(z);
		android.widget.ListAdapter tableau = ((ListView) z.findViewById(R.id.TableauGrille)).getAdapter();
		assertEquals("1'05''3", ((java.util.Map<?, ?>) tableau.getItem(1)).get("chrono"));
		assertEquals("42''2", ((java.util.Map<?, ?>) tableau.getItem(2)).get("chrono"));
		assertEquals("42''2", ((TextView) z.findViewById(R.id.Z3)).getText().toString());
	}

	/** Both line crossings (lap timing and log analysis): the fraction from the previous fix, a miss, a parallel run. */
	@Test
	public void franchissementLigne() {
		Zaldetor z = new Zaldetor();
		Visualisation v = new Visualisation();
		for (int k = 0; k < 2; k++) {
			InfoRetour r = new InfoRetour();
			// line y = x from (-10,-10) to (10,10); from (0,4) to (8,0) it is crossed a third of the way
			boolean passe = k == 0 ? z.FranchissementLigne(-10, -10, 10, 10, r, 8, 0, 0, 4, 0, 0)
					: v.FranchissementLigne(-10, -10, 10, 10, r, 8, 0, 0, 4, 0, 0);
			assertTrue(passe);
			assertEquals(1 / 3.0, r.fraction, 1e-9);
			assertEquals(Math.sqrt(80) * 2 / 3, r.distanceapresligne, 1e-9);
			r.distancetotale = 0;
			passe = k == 0 ? z.FranchissementLigne(-10, -10, 10, 10, r, 28, 20, 20, 24, 0, 0)
					: v.FranchissementLigne(-10, -10, 10, 10, r, 28, 20, 20, 24, 0, 0);
			assertFalse(passe);		// beyond the end of the line
			assertEquals(Math.sqrt(80), r.distancetotale, 1e-9);
			passe = k == 0 ? z.FranchissementLigne(-10, -10, 10, 10, r, 4, 6, 0, 2, 0, 0)
					: v.FranchissementLigne(-10, -10, 10, 10, r, 4, 6, 0, 2, 0, 0);
			assertFalse(passe);		// parallel to the line
		}
	}
}
