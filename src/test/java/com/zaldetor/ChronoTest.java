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
}
