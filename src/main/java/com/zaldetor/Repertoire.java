/*
 * Fills an adapter with the names of the files in the storage folder chosen by preferences, with
 * the extension cut off. External storage lists NomSupportExterne/RepertoireStockage; otherwise
 * the app's data folder is listed.
 */
package com.zaldetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;

import java.io.File;

class Repertoire 
{
	public boolean Actualise(Context context, ArrayAdapter<String> adapter, String Extension, boolean FichiersSpeciaux)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		boolean m_BooleanStockageExterne = prefs.getBoolean("StockageExterne", false);
		String m_NomSupportExterne = prefs.getString("NomSupportExterne", "");
		String m_RepertoireStockageString = prefs.getString("RepertoireStockage", "");

		String[] Fichiers=null;
		if  (m_BooleanStockageExterne)
		{				
			File Repertoire = new File(m_NomSupportExterne + "/" + m_RepertoireStockageString);
			Fichiers = Repertoire.list(); 

		}
		else
		{
			File Repertoire = new File("/data/data/com.zaldetor");
			Fichiers = Repertoire.list();
		}

		// Cleared even when listing fails, in which case the adapter stays empty and false is
		// returned.
		adapter.clear();
		if (Fichiers!=null)
		{
			int i, j;
			for (i=0; i< Fichiers.length; i++)
			{
				String Reference = Fichiers[i];
				// The extension may match anywhere in the name, which is cut at its first
				// occurrence: Spa.csv with .csv gives Spa.
				j = Reference.indexOf(Extension);
				if (j>=0)
				{
					String Circuit = Reference.substring(0,j);
					adapter.add(Circuit);
				}
			}
			
			adapter.sort(null);
			
			// Inserted after sorting, so the two new-entry items stay at positions 0 and 1.
			if (FichiersSpeciaux)
			{
			   adapter.insert("<"+ context.getResources().getString(R.string.txtNouveauCircuitRoulant)+ ">", 0);
			   adapter.insert("<"+ context.getResources().getString(R.string.txtNouveauCircuitDefinition)+ ">", 1);
			}
			return true;
		}
		else return false;

	}

}
