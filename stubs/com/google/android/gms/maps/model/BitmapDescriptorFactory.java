/* Stand-in for the Google Maps BitmapDescriptorFactory. */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	public static final float HUE_RED = 0.0f;
	public static final float HUE_GREEN = 120.0f;

	/**
	 * Any hue is accepted and only stored; no icon image is built, unlike the Maps library.
	 */
	public static BitmapDescriptor defaultMarker(float teinte) {
		return new BitmapDescriptor(teinte);
	}
}
