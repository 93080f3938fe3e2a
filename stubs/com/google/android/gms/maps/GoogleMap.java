/*
 * Stand-in for the Google Maps GoogleMap: draws nothing, but keeps the click listener, markers and
 * polylines it is given, so that a run can tap the map and see what was drawn on it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public OnMapClickListener ecouteurClic;
	public final List<MarkerOptions> marqueurs = new ArrayList<>();
	public final List<PolylineOptions> traces = new ArrayList<>();
	private final UiSettings reglages = new UiSettings();

	public void setMapType(int type) {}
	public void setMyLocationEnabled(boolean active) {}
	public void setTrafficEnabled(boolean active) {}
	public void setIndoorEnabled(boolean active) {}
	public void setBuildingsEnabled(boolean active) {}

	public UiSettings getUiSettings() {
		return reglages;
	}

	public void moveCamera(CameraUpdate update) {}

	public void setOnMapClickListener(OnMapClickListener listener) {
		ecouteurClic = listener;
	}

	public void addMarker(MarkerOptions options) {
		marqueurs.add(options);
	}

	public void addPolyline(PolylineOptions options) {
		traces.add(options);
	}

	public void clear() {
		marqueurs.clear();
		traces.clear();
	}
}
