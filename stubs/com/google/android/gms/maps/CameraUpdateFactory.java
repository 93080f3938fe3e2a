/* Stand-in for the Google Maps CameraUpdateFactory. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng cible, float zoom) {
		return new CameraUpdate();
	}
}
