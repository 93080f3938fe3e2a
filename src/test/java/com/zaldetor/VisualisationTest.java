package com.zaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VisualisationTest {
	static final double RAYON = 150, RLAT = RAYON / 111320, RLON = RAYON / (111320 * Math.cos(Math.toRadians(45)));

	private static String point(double lat, double lon, String champ, double vitesse) {
		Coordonnees c = new Coordonnees(lat, lon, 0, 0, 0, 0, 0, null);
		return String.format(Locale.US, "%.7f;%.7f;0.0;%s;%.6f;%.6f;%.2f;\r\n", lat, lon, champ, c.X, c.Y, vitesse);
	}

	/**
	 * A log of a 150 m ring driven from 12:00:00, one fix a second at 20 + 8 sin 3θ m/s: the
	 * start line crosses the ring at its east side, laps end there; a gap of 200 s follows the
	 * second lap, then the ring is driven past the line once more.
	 */
	static File log(File dossier) throws Exception {
		StringBuilder log = new StringBuilder();
		log.append(point(45.0, 5.0 + RLON * 130 / RAYON, "ligne depart", 0)).append(point(45.0, 5.0 + RLON * 170 / RAYON, "ligne depart", 0));
		double theta = -0.3;
		int t = 0;
		for (int i = 0; i < 180; i++) {
			double vitesse = 20 + 8 * Math.sin(3 * theta);
			if (i == 120)
				t += 200;
			log.append(point(45.0 + RLAT * Math.sin(theta), 5.0 + RLON * Math.cos(theta),
					String.format(Locale.US, "12:%02d:%02d:00", t / 60, t % 60), vitesse * 3.6));
			theta += vitesse / RAYON;
			t++;
		}
		File fichier = new File(dossier, "Anneau.log.txt");
		Outils.ecrit(fichier, log.toString());
		return fichier;
	}

	private static Visualisation ouvre() throws Exception {
		File dossier = Outils.stockage();
		log(dossier);
		// A log with no lap, one of its lines damaged
		Outils.ecrit(new File(dossier, "Vide.log.txt"), point(45.0, 5.0, "12:00:00:00", 36) + point(45.0001, 5.0, "12:00:0?:00", 36) + point(45.0002, 5.0, "12:00:02:00", 36));
		shadowOf((LocationManager) Outils.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Zaldetor z = Outils.zaldetorPremium();
		shadowOf(z).clickMenuItem(Zaldetor.MENU_VISU);
		return Robolectric.buildActivity(Visualisation.class, Outils.suivante(z)).setup().get();
	}

	private static void menu(Visualisation v, int choix) throws Exception {
		shadowOf(v).clickMenuItem(choix);
		for (int i = 0; i < 300 && v.lap1.getAdapter() == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}

	private static String dessine(Visualisation v) {
		Graphique g = v.findViewById(R.id.Graphic);
		g.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(280, View.MeasureSpec.EXACTLY));
		g.layout(0, 0, 320, 280);
		g.draw(new Canvas(Bitmap.createBitmap(320, 280, Bitmap.Config.ARGB_8888)));
		return v.Information.getText().toString();
	}

	/** Job 16: lap table, drawings with the seek bar's readout, split times, and the map view. */
	@Test
	public void visualisation() throws Exception {
		Visualisation v = ouvre();
		menu(v, 1);
		ListView tableau = v.findViewById(R.id.TableauGrille);
		assertEquals(3, tableau.getAdapter().getCount());
		assertEquals(2, v.lap1.getAdapter().getCount());

		menu(v, 3);
		assertEquals(View.VISIBLE, v.findViewById(R.id.Graphic).getVisibility());
		String debut = dessine(v);
		assertTrue(debut, debut.endsWith("Vitesse(km/h)"));
		((SeekBar) v.findViewById(R.id.Position)).setProgress(10);
		assertNotEquals(debut, dessine(v));

		menu(v, 5);
		assertTrue(tableau.getAdapter().getCount() > 3);
		assertEquals(v.Int.size() + 1, tableau.getAdapter().getCount());

		menu(v, 7);
		assertEquals(View.VISIBLE, v.findViewById(R.id.linearLayout6).getVisibility());
		assertEquals(2, v.MyMap.traces.size());
		assertEquals(Color.RED, v.MyMap.traces.get(0).couleur);
		assertEquals(2, v.MyMap.marqueurs.size());
		double avant = v.MyMap.marqueurs.get(0).position.latitude;
		((SeekBar) v.findViewById(R.id.Position)).setProgress(5);
		assertNotEquals(avant, v.MyMap.marqueurs.get(0).position.latitude, 1e-9);
	}

	/** Job 16, split times on a log of the app's own timing: those of the file whose first lap sets the lines add up to each lap. */
	@Test
	public void tempsIntermediaires() throws Exception {
		File dossier = Outils.stockage();
		Outils.circuit(dossier, "Anneau");
		Zaldetor z = Outils.zaldetorPremium();
		Outils.choisitCircuit(z);
		// A 130 m ring heading north through the start line's middle, at 20 + 8 sin 3θ m/s, a fix a second
		double theta = -0.3, rayon = 130, rlat = RLAT * rayon / RAYON, rlon = RLON * rayon / RAYON;
		Outils.fix(Outils.LAT + rlat * Math.sin(theta), Outils.LON - rlon + rlon * Math.cos(theta), 20, 0);
		z.findViewById(R.id.Action).performClick();
		for (int t = 1; t <= 150; t++) {
			double vitesse = 20 + 8 * Math.sin(3 * theta);
			theta += vitesse / rayon;
			Outils.fix(Outils.LAT + rlat * Math.sin(theta), Outils.LON - rlon + rlon * Math.cos(theta), (float) vitesse, 1000L * t);
		}
		shadowOf(z).clickMenuItem(Zaldetor.MENU_VISU);
		Visualisation v = Robolectric.buildActivity(Visualisation.class, Outils.suivante(z)).setup().get();
		menu(v, 5);
		assertEquals(3, v.Info.size());
		assertTrue(v.Int.size() > 2);
		for (int tour = 0; tour < v.Info.size(); tour++) {
			double somme = 0;
			for (InfoIntermediaire i : v.Int) {
				String[] temps = i.m_Temps.get(tour).split("''");
				somme += Double.parseDouble(temps[0]) + Double.parseDouble(temps[1]) / 10;
			}
			assertEquals("tour " + (tour + 1), v.Info.get(tour).m_Chrono / 10.0, somme, 0.2);
		}
	}

	/** A log with no lap and a damaged line beside one with laps, then alone on the map view. */
	@Test
	public void journalSansTour() throws Exception {
		Visualisation v = ouvre();
		v.circuit2.setSelection(1);
		ShadowLooper.idleMainLooper();
		menu(v, 1);
		assertEquals("Vide", v.m_Fichier2);
		assertEquals(3, v.ListePointsBis.size());
		assertEquals(0, v.InfoBis.size());
		v.lap1.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(v.Info.get(1).m_IndiceFin - v.Info.get(1).m_IndiceDepart, v.bar.getMax());

		Visualisation seul = Robolectric.buildActivity(Visualisation.class).setup().get();
		seul.circuit1.setSelection(1);
		ShadowLooper.idleMainLooper();
		menu(seul, 7);
		assertEquals(View.VISIBLE, seul.findViewById(R.id.linearLayout6).getVisibility());
		assertTrue(seul.Trajet1.points.isEmpty());
	}

	/** Drawing with lap indices left from another file, and the markers past the end of the shorter lap. */
	@Test
	public void toursPerimes() throws Exception {
		Visualisation v = ouvre();
		menu(v, 3);
		v.T1 = v.T2 = 5;
		v.ActualiseGraphique();
		Throwable[] erreur = new Throwable[1];
		Thread dessin = new Thread(() -> {
			try {
				dessine(v);
			} catch (Throwable e) {
				erreur[0] = e;
			}
		});
		dessin.setDaemon(true);
		dessin.start();
		dessin.join(10000);
		assertFalse("the time chart never ends", dessin.isAlive());
		assertEquals(null, erreur[0]);
		menu(v, 4);
		v.T2 = 0;
		v.ActualiseGraphique();
		dessine(v);

		int court = v.Info.get(0).m_IndiceFin - v.Info.get(0).m_IndiceDepart < v.Info.get(1).m_IndiceFin - v.Info.get(1).m_IndiceDepart ? 0 : 1;
		v.lap1.setSelection(1 - court);
		v.lap2.setSelection(court);
		ShadowLooper.idleMainLooper();
		menu(v, 3);
		v.bar.setProgress(v.bar.getMax());
		assertTrue(dessine(v), dessine(v).endsWith("/0 Vitesse(km/h)"));
	}

	/** Job 17 from the visualisation: the legend's choice comes back and the drawing follows it. */
	@Test
	public void legende() throws Exception {
		Visualisation v = ouvre();
		menu(v, 2);
		shadowOf(v).clickMenuItem(6);
		Intent demande = Outils.suivante(v);
		Legende l = Robolectric.buildActivity(Legende.class, demande).setup().get();
		((android.widget.CheckBox) l.findViewById(R.id.Para15)).setChecked(false);
		l.findViewById(R.id.OK).performClick();
		shadowOf(v).receiveResult(demande, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		assertEquals(false, v.m_TraceCircuit);
		assertEquals(false, ((Graphique) v.findViewById(R.id.Graphic)).m_TraceCircuit);
	}

	/** AnalyseLog: two laps, and the gap before the last crossing starts a lap over instead of ending one. */
	@Test
	public void analyseLog() throws Exception {
		Visualisation v = ouvre();
		menu(v, 1);
		assertEquals(2, v.Info.size());
		InfoTour premier = v.Info.get(0);
		// 2 pi R = 942 m, in 2 pi R / sqrt(20² - 8²) = 51.4 s
		assertEquals(942, premier.m_Distance, 2);
		assertEquals(514, premier.m_Chrono, 2);
		assertEquals(28 * 3.6, premier.m_Valeurmax[0], 0.5);
		assertEquals("#1 (" + premier.m_Chrono / 10 + "''" + premier.m_Chrono % 10 + ")", v.lap1.getAdapter().getItem(0));
		ArrayList<Coordonnees> points = v.ListePoints;
		assertTrue(v.FranchissementLigne(v.m_depX1, v.m_depY1, v.m_depX2, v.m_depY2, new InfoRetour(),
				points.get(premier.m_IndiceFin).X, points.get(premier.m_IndiceFin).Y,
				points.get(premier.m_IndiceFin - 1).X, points.get(premier.m_IndiceFin - 1).Y, 0, 0));
	}
}
