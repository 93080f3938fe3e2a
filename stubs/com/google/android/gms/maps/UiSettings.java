/* Stand-in for the Google Maps UiSettings: the zoom controls setting is accepted and ignored. */
package com.google.android.gms.maps;

public class UiSettings {
	public void setZoomControlsEnabled(boolean active) {}
}
