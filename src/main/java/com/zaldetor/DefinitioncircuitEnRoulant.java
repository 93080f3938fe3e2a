/*
 * Collects a circuit name and a checkbox, then records them in the default shared preferences
 * without writing any circuit file. The save button rejects an empty name, and a name whose result
 * file already opens in the storage folder. Otherwise it stores the name, the checkbox state and
 * an adefinir flag set to true, returns RESULT_OK and closes.
 */
package com.zaldetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DefinitioncircuitEnRoulant extends Activity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.deftrack2);
	    // The name field starts filled with the default name resource, so the empty-name error
	    // only appears once the user clears it.
	    String Message = getResources().getString(R.string.txtNomCircuit);
	    ((EditText) findViewById(R.id.nomcircuit)).setText(Message);
	    findViewById(R.id.Enregistrer).setOnClickListener(this);
	}

	
    public void onClick(View v) 
	{
        switch(v.getId()) 
        {
            case R.id.Enregistrer:
            {
        		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        		boolean stockageexterne = settings.getBoolean("StockageExterne",false);	
        		String nomsupportexterne = settings.getString("NomSupportExterne","");
        		String repstockage = settings.getString("RepertoireStockage","");
        		
            	
                // The storage folder is the external medium name joined to the storage directory
                // by a slash when external storage is enabled, otherwise the fixed application
                // data path.
                String CheminFichier = stockageexterne ? nomsupportexterne + "/" + repstockage : "/data/data/com.zaldetor";
            	
                // Sauver starts true and each failed check clears it; the dialogs only inform, and
                // their button does nothing beyond closing them.
                Boolean Sauver = true;
            	FileReader fichiercircuit = null;
				EditText editText = (EditText) findViewById(R.id.nomcircuit);
				if( editText.getText().toString().length() == 0 )
				{
					new AlertDialog.Builder(this).
			        	setTitle(getResources().getString(R.string.txtErreur)).
			        	setMessage(getResources().getString(R.string.txtPasnomcircuit)).
			        	setNeutralButton(getResources().getString(R.string.txtFermeture), new DialogInterface.OnClickListener() {
			        		public void onClick(DialogInterface dialog, int i) 
			        		{
			        		}
			        	}
			        	).show();
	        		Sauver = false;
				}
				else
				{
					// Le circuit existe déjà si le fichier peut être ouvert
					try
					{
						File fichier = new File(CheminFichier,editText.getText() + ".resultat.txt");
						// Opening succeeds only if "<name>.resultat.txt" already exists and is
						// readable, which counts as the name being in use; any IOException, such
						// as a missing file, leaves Sauver true.
						fichiercircuit = new FileReader(fichier);
						fichiercircuit.close();
		        		new AlertDialog.Builder(this).
				        	setTitle(getResources().getString(R.string.txtErreur)).
				        	setMessage(getResources().getString(R.string.txtErreurNom)).
				        	setNeutralButton(getResources().getString(R.string.txtFermeture), new DialogInterface.OnClickListener() {
				        		public void onClick(DialogInterface dialog, int i) 
				        		{
				        		}
				        	}
				        	).show();
		        		Sauver = false;		
					} 
					catch (IOException e1) 
					{
					};
				}
						
				if(Sauver)
				{
					SharedPreferences.Editor editeur = settings.edit();
					editeur.putString("circuit", editText.getText().toString());
					CheckBox ArriveeDifferente = (CheckBox) findViewById(R.id.ArriveeDifferente);
					boolean coche = ArriveeDifferente.isChecked();
					editeur.putBoolean("arriveedifferente", coche);		
	        		// This screen stores adefinir as true, while DefinitioncircuitGooglemap stores
	        		// false after writing its coordinates.
	        		editeur.putBoolean("adefinir",true);
					// commit() writes synchronously, before the result is set and the activity
					// finishes.
					editeur.commit();

					setResult(RESULT_OK);
					finish();
					
				}       
			}
        } 
    }
	
	
    @Override
    protected void onResume() 
    {
      super.onResume();
     }
     
    @Override
    protected void onPause() 
    {
      super.onPause();
    }
	
}
