/* Stand-in for the Google Maps PolylineOptions: keeps the points and colour it is given. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
	public final List<LatLng> points = new ArrayList<>();
	public int couleur;

	public PolylineOptions addAll(Iterable<LatLng> liste) {
		for (LatLng point : liste)
			points.add(point);
		return this;
	}

	public PolylineOptions color(int couleur) {
		this.couleur = couleur;
		return this;
	}
}
