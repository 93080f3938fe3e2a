/*
 * Stand-in for the Google Maps MapFragment (a renderer that is not rebuilt here): shows a plain
 * placeholder and hands one GoogleMap stand-in to each caller of getMapAsync.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vue = new View(inflater.getContext());
		vue.setBackgroundColor(Color.rgb(170, 200, 170));
		return vue;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		callback.onMapReady(map);
	}
}
