/*
 * Lets the user define a circuit by tapping points on a Google map and saves them as one line of a
 * "<name>.resultat.txt" file. onCreate checks that network location is on and requests the map
 * asynchronously. onMapReady then installs a tap handler that appends PointGPS entries to
 * Listpoints and refreshes the instruction text. Two taps are expected, or four when the
 * ArriveeDifferente box is ticked, and toggling that box discards the points and markers. The save
 * button checks the name, the file's absence and the point count before writing and updating
 * preferences.
 */
package com.zaldetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DefinitioncircuitGooglemap extends Activity 
									    implements LocationListener,View.OnClickListener,OnMapReadyCallback 
{
	LocationManager mgr=null;
	Double Lat=-999.0;
	Double Long=-999.0;
	/**
	 * Null until onMapReady runs, so code that clears markers must check it first.
	 */
	GoogleMap gmap=null;
	Handler handler;
	String Message;
	
	/**
	 * Holds taps in order; saving maps index 0 to the depart values, 1 to arrivee, 2 to apres and
	 * 3 to avant.
	 */
	List<PointGPS> Listpoints;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.googlemap);
        // Installs a thread policy that permits everything, so StrictMode flags no disk or network
        // access on this thread, including the file reads and writes in onClick.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);      

        // Only the network provider is checked. When it is off, the user is sent to the location
        // settings screen and the activity is finished, but finish() does not return, so the rest
        // of onCreate still sets up the views.
        if (!LocalisationActive())
        {
        	// Le message 
        	Context context = getApplicationContext();
        	CharSequence text = "";
        	int duration = Toast.LENGTH_LONG;

        	Toast toast = Toast.makeText(context, text, duration);
        	toast.show();
        	
        	
 	        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
 	        startActivity(myIntent);
	        finish();		        
        }
        else
        {
        	MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        	mapFragment.getMapAsync(this);   	
        
        }
        String Message = getResources().getString(R.string.txtNomCircuit);
        ((EditText) findViewById(R.id.nomcircuit)).setText(Message);
        findViewById(R.id.Enregistrer).setOnClickListener(this);
        findViewById(R.id.ArriveeDifferente).setOnClickListener(this);

       Listpoints = new ArrayList<PointGPS>();
       // Must follow the list creation above, since the step message is chosen from the list size.
       AfficheMessageEtape();

	}
	
    public boolean LocalisationActive()
    {
        String Service = Context.LOCATION_SERVICE;

        
    	LocationManager m_locationManager;
    	m_locationManager = (LocationManager) getSystemService(Service);

    	// True when the network location provider is enabled; the GPS provider is not consulted.
    	return (m_locationManager
    			.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

    }	
	
	
    public void onClick(View v) 
	{
        switch(v.getId()) 
        {
            case R.id.ArriveeDifferente:
            {
            	
            	CheckBox ArriveeDifferente = (CheckBox) findViewById(R.id.ArriveeDifferente);
            
            	// The required point count changes with the box (2 or 4), so the points already
            	// tapped are dropped and the markers cleared to restart the sequence.
            	Listpoints = new ArrayList<PointGPS>();
            	AfficheMessageEtape();
            	if(gmap!=null)
            		gmap.clear();
            		
            	break;
            }
            case R.id.Enregistrer:
            {
        		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        		boolean stockageexterne = settings.getBoolean("StockageExterne",false);	
        		String nomsupportexterne = settings.getString("NomSupportExterne","");
        		String repstockage = settings.getString("RepertoireStockage","");
        		        	
                // Same folder rule as DefinitioncircuitEnRoulant: the external medium plus the
                // directory when enabled, otherwise the application data path.
                String CheminFichier = stockageexterne ? nomsupportexterne + "/" + repstockage : "/data/data/com.zaldetor";
            	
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
						// A successful open means the name is already taken and blocks saving; a
						// failure to open is ignored and allows it.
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
				
				CheckBox ArriveeDifferente = (CheckBox) findViewById(R.id.ArriveeDifferente);
				// && binds tighter than ||, so this rejects an unticked box with other than 2
				// points, or a ticked box with other than 4; for example, a ticked box with 2
				// points fails.
				if( (Listpoints.size() != 2) && !ArriveeDifferente.isChecked()  || (Listpoints.size() != 4) && ArriveeDifferente.isChecked() )
				{
					new AlertDialog.Builder(this).
		        	setTitle(getResources().getString(R.string.txtErreur)).
		        	setMessage(getResources().getString(R.string.txtErreurPoints)).
		        	setNeutralButton(getResources().getString(R.string.txtFermeture), new DialogInterface.OnClickListener() 
		        	{
		        	public void onClick(DialogInterface dialog, int i) 
		        		{
		        		}
		        	}
		        	).show();
		        	Sauver = false;
				}
				
				// The point check runs even after a name error, so two dialogs can appear
				// together.
				if(Sauver)
				{
		           	File fichier = new File(CheminFichier,editText.getText() + ".resultat.txt");
		        	try (FileWriter writer = new FileWriter(fichier); BufferedWriter out = new BufferedWriter(writer))
		        	{
		            	
		            	PointGPS pt;
		            	double Latdepart=0;
						double Longdepart=0;
						double Latarrivee=0;
						double Longarrivee=0;
						double Latapres=0;
						double Longapres=0;
						double Latavant=0;
						double Longavant=0;
						double altdepart=0;
						double altarrivee=0;
			            // Copies each tapped point into its slots, and with only 2 points the
			            // apres and avant slots keep 0 until the block below fills them. Each
			            // altitude variable ends with the altitude of the later point of its pair
			            // (index 1 or 3).
			            for(int i=0;i<Listpoints.size();i++)
						{
							pt=Listpoints.get(i);
							switch(i)
							{
								case 0:
								{
									Latdepart = pt.getLatitude();
									Longdepart = pt.getLongitude();
									altdepart=pt.getAltitude();
									break;
								}
								case 1:
								{
									Latarrivee = pt.getLatitude();
									Longarrivee = pt.getLongitude();
									altdepart=pt.getAltitude();
									break;
								}
								case 2:
								{
									Latapres = pt.getLatitude();
									Longapres = pt.getLongitude();
									altarrivee=pt.getAltitude();
									break;
								}
								case 3:
								{
									Latavant = pt.getLatitude();
									Longavant = pt.getLongitude();
									altarrivee=pt.getAltitude();
									break;
								}
							}
						}
						// Sans arrivée différente, la ligne d'arrivée est celle du départ
						// Point 0 goes to apres and point 1 to avant, so the written line always
						// carries four coordinate pairs.
						if(!ArriveeDifferente.isChecked())
						{
							Latapres=Latdepart;
							Longapres=Longdepart;
							Latavant=Latarrivee;
							Longavant=Longarrivee;
							altarrivee=altdepart;
						}
			            // Coordonnees receives latitude, longitude and altitude, with the
			            // remaining arguments zero or null; only its X and Y fields are read back.
			            Coordonnees CoordDepart 	= new Coordonnees(Latdepart,Longdepart,altdepart,0,0,0,0,null);
			            Coordonnees Coordarrivee 	= new Coordonnees(Latarrivee,Longarrivee,altdepart,0,0,0,0,null);
			            Coordonnees Coordapres 		= new Coordonnees(Latapres,Longapres,altarrivee,0,0,0,0,null);
			            Coordonnees Coordavant 		= new Coordonnees(Latavant,Longavant,altarrivee,0,0,0,0,null);
			            // Writes one CRLF-terminated line of 20 fields, each followed by a
			            // semicolon. It holds the X;Y of the four Coordonnees, then
			            // latitude;longitude;altitude for depart, arrivee, apres and avant, where
			            // arrivee carries altdepart and avant carries altarrivee.
			            out.write(CoordDepart.X 	+ ";" + CoordDepart.Y	+ ";" + Coordarrivee.X 	+ ";" + Coordarrivee.Y 	+ ";" + 
		    					  Coordapres.X 		+ ";" + Coordapres.Y 	+ ";" + Coordavant.X 	+ ";" + Coordavant.Y 	+ ";" +
		    					  Latdepart 		+ ";" + Longdepart 		+ ";" + altdepart 		+ ";" +
		    					  Latarrivee		+ ";" + Longarrivee 	+ ";" + altdepart 		+ ";" +
		    					  Latapres 			+ ";" + Longapres 		+ ";" + altarrivee 		+ ";" +
		    					  Latavant 			+ ";" + Longavant 		+ ";" + altarrivee 		+ ";" + "\r\n");

		    			out.close();
		    			
		    			// Sauver les préférences
                		SharedPreferences.Editor editeur = settings.edit();
                		editeur.putString("circuit",((EditText) findViewById(R.id.nomcircuit)).getText().toString());
                		// Stores adefinir false, the opposite of the value
                		// DefinitioncircuitEnRoulant stores.
                		editeur.putBoolean("adefinir",false);
                		editeur.commit();
		    			
		        	} 
		        	catch (IOException x) 
		        	{
		        		// Not saved: the screen stays open and says that the storage can't be written
		        		new AlertDialog.Builder(this).
		        		setTitle(getResources().getString(R.string.txtErreur)).
		        		setMessage(getResources().getString(R.string.msgStockageExterneInvalide)).
		        		setNeutralButton(getResources().getString(R.string.txtFermeture), null).show();
		        		break;
		        	}	
					finish();
				}
				
				
	            break;
			}
           }
    }
    
	private void AfficheMessageEtape()
    {
		String Message1 = getResources().getString(R.string.instruction1);
        String Message2 = getResources().getString(R.string.instruction2);
        String Message3 = getResources().getString(R.string.instruction3);
        String Message4 = getResources().getString(R.string.instruction4);
        String Message5 = getResources().getString(R.string.instruction5);
        String Message6 = getResources().getString(R.string.txtNomCircuit);
        TextView VText = (TextView) findViewById(R.id.instruction);
        CheckBox ArriveeDifferente = (CheckBox) findViewById(R.id.ArriveeDifferente);
        boolean coche = ArriveeDifferente.isChecked();
        // Picks the instruction from the point count: 0 and 1 give the first two steps, and 2
        // gives the third step when ticked or the last step when not. Counts 3 and 4 give the
        // fourth and last steps.
        switch( Listpoints.size() )
        {
		    case 0:VText.setText(Message1);	
		    		break;
		    case 1:VText.setText(Message2);	
		    		break;
		    case 2:if(coche)
		    			VText.setText(Message3);
		    	   else
		    		   	VText.setText(Message5);
		    		break;
		    case 3:VText.setText(Message4);	
		    		break;
		    case 4:VText.setText(Message5);	
		    		break;
		    		    		
		    		    		
        }
    }
	
	/**
	 * Network updates requested in onResume arrive here and are ignored; the map's own location
	 * layer shows the position.
	 */
	public void onLocationChanged(Location location) 
	{
		
		
		
	}
	
	public void onProviderDisabled(String provider) 
	{
	}

	public void onProviderEnabled(String provider) 
	{
	}
	
	public void onStatusChanged(String provider, int status,
			Bundle extras) 
	{
	}
	
    protected boolean isRouteDisplayed() 
    {
        return(false);
    }	
    
    @Override
    protected void onResume() 
    {
      super.onResume();
      if(mgr == null)
    	  mgr = (LocationManager)getSystemService(LOCATION_SERVICE);
      if(mgr != null)
      {
    	  // Asks for network updates at most every 1000 ms and 10 m, registering again on each
    	  // resume.
    	  mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER , 1000 , 10 , this);
      }
     }
     
    @Override
    protected void onPause() 
    {
      super.onPause();
      if(mgr != null)
    	  mgr.removeUpdates(this);
    }
    
	    
  
	@Override
	public void onMapReady(GoogleMap map) 
	{
	  map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	  map.setMyLocationEnabled(true);
	  map.setTrafficEnabled(true);
	  map.setIndoorEnabled(true);
	  map.setBuildingsEnabled(true);
	  map.getUiSettings().setZoomControlsEnabled(true);	
      // The camera starts at a fixed position at zoom level 13.
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.85,
                2.34), 13));
      
      gmap=map;
      
      map.setOnMapClickListener(new GoogleMap.OnMapClickListener() 
      {
          @Override
          public void onMapClick(LatLng point) 
          {
        	  CheckBox ArriveeDifferente = (CheckBox) findViewById(R.id.ArriveeDifferente);
              boolean coche = ArriveeDifferente.isChecked();

              // Accepts a tap only while points are missing: below 2 unticked, below 4 ticked. For
              // example, a ticked box with 3 points takes one more tap, then ignores further taps.
              if( (Listpoints.size() < 2) || (coche && (Listpoints.size() < 4)))
        	  {
                  map.addMarker(new MarkerOptions()
                    .position(point)
                    .title("Point !"));
                  
                  PointGPS pt=new PointGPS();
                  pt.ServeurAltitude = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("ServeurAltitude", PointGPS.SERVEUR_ALTITUDE);
                  // The tap supplies only latitude and longitude; no altitude is passed to
                  // PointGPS.
                  pt.Set(point.latitude ,point.longitude);
                  Listpoints.add(pt);
                  AfficheMessageEtape();
        	  }
          }
      });	

	}	
}
