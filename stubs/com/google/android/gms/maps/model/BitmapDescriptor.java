/* Stand-in for the Google Maps BitmapDescriptor: a default marker of the given hue. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	public final float teinte;

	BitmapDescriptor(float teinte) {
		this.teinte = teinte;
	}
}
