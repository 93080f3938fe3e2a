/*
 * Settings screen built from the parametres XML preference resource when it is created.
 */
package com.zaldetor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Parametres extends PreferenceActivity 
{
		@Override
		protected void onCreate (Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.parametres);
		}
}
