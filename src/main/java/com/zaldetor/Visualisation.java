/*
 * Lets the user pick one or two recorded lap logs, splits each log into laps, and shows the chosen
 * laps as a table, a chart, split times or a map. Choosing a file in the circuit spinners only
 * records the name and raises m_ChangementFichier. The next menu choice then runs Lecture on a
 * worker thread, which calls LireFichier, LireLigneDepart and AnalyseLog. The handler then refills
 * the lap spinners and runs TraitementMenu on the UI thread. Both files share the point lists, lap
 * lists and line endpoints held in the fields. The lap spinners set T1 and T2, and the seek bar
 * moves a cursor on the chart or the map markers.
 */
package com.zaldetor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The activity is its own listener for the spinners, the seek bar, location updates and the map
 * callback. It is also the Runnable passed to the worker thread that reads the files.
 */
public class Visualisation extends Activity implements AdapterView.OnItemSelectedListener, Runnable, SeekBar.OnSeekBarChangeListener, LocationListener,OnMapReadyCallback
{  
	public Spinner circuit1 ;
	public Spinner circuit2 ;
	public ArrayAdapter<String> c1;
	public ArrayAdapter<String> c2;
    public Spinner lap1 ;
	public Spinner lap2 ;
	public ArrayAdapter<String> l1;
	public ArrayAdapter<String> l2;
	/**
	 * Raised when a circuit spinner picks a name different from the current one and cleared by
	 * Lecture. While it is raised, a menu choice rereads the files first and the legend menu item
	 * is hidden.
	 */
	public boolean m_ChangementFichier;
	/**
	 * Fills a spinner adapter with the log names; it is called here with the ".log.txt" suffix and
	 * no other argument differences between the two spinners.
	 */
	public Repertoire Rep;
	/**
	 * Points of file 1, excluding the rows that mark the start and finish line ends.
	 */
	ArrayList<Coordonnees> ListePoints=new ArrayList<Coordonnees>();
	/**
	 * Points of file 2. When no distinct second file is chosen, Lecture makes this the same list
	 * object as ListePoints.
	 */
	ArrayList<Coordonnees> ListePointsBis=new ArrayList<Coordonnees>();
	/**
	 * Laps found in file 1 by AnalyseLog, in order. Each lap holds its point index range,
	 * distance, chrono and maxima.
	 */
	ArrayList<InfoTour> Info=new ArrayList<InfoTour>();
	/**
	 * Laps of file 2, or the same list as Info when only one file is in use.
	 */
	ArrayList<InfoTour> InfoBis=new ArrayList<InfoTour>();
	/**
	 * Split lines built from lap 0 of file 1, with the times measured at them for both files.
	 */
	ArrayList<InfoIntermediaire> Int=new ArrayList<InfoIntermediaire>();
	/**
	 * Index of the lap chosen in lap1, used with Info and ListePoints. It stays 0 until the
	 * spinner reports a choice.
	 */
	int T1 ;  
	/**
	 * Index of the lap chosen in lap2, used with InfoBis and ListePointsBis.
	 */
	int T2 ;

	TextView Information;	
	SeekBar bar;

	/**
	 * Starts at 1 and becomes -1 once any point read has a negative latitude.
	 */
	int m_HemisphereNord;
	/**
	 * Shortest lap found, in tenths of a second. It is reset to 999999999 before each read so that
	 * any real lap is smaller.
	 */
	int m_MeilleurTemps;
	
	/**
	 * Bounding box of the X/Y coordinates of the stored points. Lecture resets it to +1e9/-1e9 so
	 * that the first point sets every edge.
	 */
	double m_Xmin;
	double m_Xmax;
	double m_Ymin;
	double m_Ymax;
	/**
	 * Start line ends (1 and 2) and finish line ends (3 and 4) in X/Y units. A value of zero on
	 * every coordinate means the line is unknown.
	 */
	double m_depX1;
	double m_depY1;
	double m_depX2;
	double m_depY2;
	double m_arrX3;
	double m_arrY3;
	double m_arrX4;
	double m_arrY4;

	/**
	 * True when the speed label resource contains "Vitesse". It is passed on to choose the
	 * language of the parameter labels.
	 */
	boolean Francais;
	/**
	 * Per OBD parameter index, whether it is shown (m_AfficherParam) and whether the log holds it
	 * (m_ParamAffichable). Index 0 is always both.
	 */
	boolean[] m_AfficherParam=new boolean[OBD.MAXVALOBD];
	boolean[] m_ParamAffichable=new boolean[OBD.MAXVALOBD];
	boolean m_TraceCircuit=true;
	private ProgressDialog pd;
	
	/**
	 * Set by TraitementMenu to 1, 2, 3, 5 or 6 according to the menu item. The value 6 routes the
	 * redraw and the seek bar to the map instead of the Graphique view.
	 */
	int m_TypeAffichage;
	/**
	 * Id of the last menu item chosen, -1 before any. TraitementMenu reads it after the worker
	 * thread ends.
	 */
	int m_MenuSelect;
	/**
	 * Names of the chosen logs without extension. An empty m_Fichier2 means no second file.
	 */
	String m_Fichier1="";
	String m_Fichier2="";
	
	/**
	 * Null until onMapReady runs. AfficheGoogleMap and ActualiseGoogleMap call it directly.
	 */
	GoogleMap MyMap =null;
	/**
	 * Built by AfficheGoogleMap and re-added by ActualiseGoogleMap after every clear of the map.
	 */
	PolylineOptions Trajet1=null;
	PolylineOptions Trajet2=null;
	
	/**
	 * This handler is created while the activity is being built on the UI thread, so handleMessage
	 * runs there. That lets it touch views after the worker thread has read the files. The order
	 * matters: the lap spinners must be filled before TraitementMenu draws the laps.
	 */
	Handler handler = new Handler()
	 {
	     @Override
	     public void handleMessage(Message msg) 
	     {
	    	 pd.dismiss();
	  	  	ActualiseSpinnerTour();
	  	  	TraitementMenu();  	  	
	     }
	 };

	boolean m_MilesMode;
	
	/**
	 * Minimum distance, in X/Y/Z units, that must be covered since the previous split before
	 * IntermediaireAutomatique places another one.
	 */
	int INTERMEDIAIREMINI=100;
	/**
	 * Parameter index that, like index 0, is converted to mph and labelled "mph" in miles mode.
	 */
	int OBDSPEED=13;
		
	 @Override
	 protected void onCreate(Bundle savedInstanceState) 
	 {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.visualisation);
		 
	    	// Without the network location provider, the activity opens the location settings and
	    	// finishes. Otherwise the map is requested and arrives later in onMapReady. The rest
	    	// of onCreate still runs in both cases.
	    	if (!LocalisationActive())
	    	{
	    		String s="";    		
	    		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show(); 
	           Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
	           startActivity(intent); 
	           finish();
	    	} else
	    	{
	    		MapFragment mapFragment = (MapFragment) getFragmentManager()
	                .findFragmentById(R.id.map);
	            mapFragment.getMapAsync(this);
	    	}
		 if (getResources().getString(R.string.txtVitesse).indexOf("Vitesse")>=0){  Francais=true;  } else {  Francais=false;  }
		
		 bar = (SeekBar) findViewById(R.id.Position);   
		 bar.setOnSeekBarChangeListener(this);
		
		Information= (TextView) findViewById(R.id.Information);
		
			circuit1 = (Spinner) findViewById(R.id.circuit1);
	         circuit1.setOnItemSelectedListener(this);
	         
	         // Both file adapters are filled from the same listing. A name chosen in circuit1 can
	         // then be found by position in c2 in onItemSelected.
	         c1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
	         c1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	         // A single Repertoire instance serves both file spinners.
	         Rep=new Repertoire();
	         Rep.Actualise(this, c1, ".log.txt", false);
	         circuit1.setAdapter(c1);
	         
	         circuit2 = (Spinner) findViewById(R.id.circuit2);
	         circuit2.setOnItemSelectedListener(this);
	         
	         c2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
	         c2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	         Rep.Actualise(this, c2, ".log.txt", false);
	         circuit2.setAdapter(c2);
	         
	         // The lap adapters stay empty until ActualiseSpinnerTour fills them after a read.
	         lap1 = (Spinner) findViewById(R.id.lap1);
	         lap1.setOnItemSelectedListener(this);         
	         
	         l1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
	         l1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	         
	         lap2 = (Spinner) findViewById(R.id.lap2);
	         lap2.setOnItemSelectedListener(this);         
	         
	         l2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
	         l2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	         
	         m_MenuSelect=-1;
	         m_ChangementFichier=false;
		 
		 // Read once at creation. It drives ConversionMiles and ConversionFeet for every table,
		 // label and map marker.
		 m_MilesMode = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).
		   getBoolean("MilesMode", false);
	 }
	 /**
	  * Only the network provider is checked; GPS state is not consulted.
	  */
	 private boolean LocalisationActive() 
	 {
	       LocationManager locationManager;
	       String context = Context.LOCATION_SERVICE;
	       locationManager = (LocationManager)getSystemService(context);
	       
	       return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	 }


	 /**
	  * Recomputes the chart size from the new screen metrics, for example after a rotation.
	  */
	 @Override	    
	 public void onConfigurationChanged(Configuration newConfig) {
		    super.onConfigurationChanged(newConfig);

		 	Graphique grf=(Graphique)findViewById(R.id.Graphic);
		 	AjusterTaille(grf);
	}
	
	/**
	 * Item 6 (legend) is removed and added again on every preparation. It therefore shows only
	 * when no file change is waiting to be read, because the legend relies on the parameter flags
	 * that a read sets.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{		
		menu.removeItem(6);
		if (!m_ChangementFichier)
		{
			menu.add(0,6,0,getResources().getString(R.string.txtLegende));
		}

		return super.onPrepareOptionsMenu(menu);

	}
	/**
	 * Item ids 1 to 7 are the values that TraitementMenu switches on.
	 */
	@Override	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0,1,0,getResources().getString(R.string.txtTableau));
		menu.add(0,2,0,getResources().getString(R.string.txtDessinCircuit));
		menu.add(0,3,0,getResources().getString(R.string.txtGraphiqueVitesseTemps));
		menu.add(0,4,0,getResources().getString(R.string.txtGraphiqueVitesseDistance));
		menu.add(0,5,0,getResources().getString(R.string.txtTempsIntermediaires));
		
		if (!m_ChangementFichier)
		{
			menu.add(0,6,0,getResources().getString(R.string.txtLegende));
		}
		menu.add(0,7,0,"Google earth");
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * When the files changed, a non-cancelable indeterminate dialog is shown and Lecture runs on a
	 * new thread. TraitementMenu then runs from the handler once reading ends. Otherwise the view
	 * is updated at once.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String m,t;
		m=getResources().getString(R.string.txtLecture);
		t=getResources().getString(R.string.txtTraitement);
		m_MenuSelect=item.getItemId();
		if (m_ChangementFichier)
		{
			 pd = ProgressDialog.show(this,m, t, true,false);
			 Thread thread = new Thread(this);
	         thread.start();  
		} else
		{
			TraitementMenu();
		}
		return super.onOptionsItemSelected(item);  
	}
	
	/**
	 * Sets the visibility of the chart, seek bar, table, info text and map layout for the chosen
	 * item, then fills the chosen view. The seek bar is reset to 0 because each view starts its
	 * cursor at the lap start.
	 */
	void TraitementMenu()
	{
		int id;
		
		Graphique grf=(Graphique)findViewById(R.id.Graphic);
		ListView mylist=(ListView) findViewById(R.id.TableauGrille);
		SeekBar sb = (SeekBar) findViewById(R.id.Position);
		LinearLayout lin=(LinearLayout)findViewById(R.id.linearLayout6);
		sb.setProgress(0);
		id=m_MenuSelect;		
		if (id==1)
		{
			grf.setVisibility(View.GONE);
			sb.setVisibility(View.GONE);
			mylist.setVisibility(View.VISIBLE);		
			Information.setVisibility(View.GONE);
			lin.setVisibility(View.GONE);
		}else
		if (id==7)
		{
			// The map view needs either the computed licence code or the "Google" preference.
			// Without either, the premium screen opens and the table is shown instead by forcing
			// m_MenuSelect to 1.
			if (ControleLicence() || EstLicenceGoogle())
			{
				grf.setVisibility(View.GONE);
				sb.setVisibility(View.VISIBLE);
				mylist.setVisibility(View.GONE);		
				Information.setVisibility(View.GONE);
				lin.setVisibility(View.VISIBLE);
			} else
			{
				InfoFonctionPremium();
				id=m_MenuSelect=1;
				grf.setVisibility(View.GONE);
				sb.setVisibility(View.GONE);
				mylist.setVisibility(View.VISIBLE);		
				Information.setVisibility(View.GONE);
				lin.setVisibility(View.GONE);
			}
		} else
		if (id!=6)
		{
			grf.setVisibility(View.VISIBLE);
			sb.setVisibility(View.VISIBLE);
			Information.setVisibility(View.VISIBLE);	
			lin.setVisibility(View.GONE);
			// The split view shows the chart and the split table together.
			if (m_MenuSelect==5)
			{
				mylist.setVisibility(View.VISIBLE);
			} else
			{
				mylist.setVisibility(View.GONE);
			}	
		}		
		
		switch (m_MenuSelect)
		{
			case 1:
				ActualiseTableau();
				break;
			case 2:
				m_TypeAffichage=1;
				ActualiseGraphique();
				break;
			
			case 3:
				m_TypeAffichage=2;
				ActualiseGraphique();
				break;
			case 4:
				m_TypeAffichage=3;
				ActualiseGraphique();
				break;
			// The split lines come from lap 0 of file 1 only. Times are then measured along the
			// whole of file 1, and along file 2 only when it is a different file. Without any lap
			// nothing is drawn.
			case 5:
				if ((Info.size()>0))
				{
				m_TypeAffichage=5;
				IntermediaireAutomatique(ListePoints,Info.get(0).m_IndiceDepart,Info.get(0).m_IndiceFin, Int);
				CalculeTempsIntermediaires(ListePoints,Int,true);
				
				if (!m_Fichier2.contentEquals(""))
				{
					if (!m_Fichier2.contentEquals(m_Fichier1))
					{
						CalculeTempsIntermediaires(ListePointsBis,Int,false);
					}
				}
				
				ActualiseGraphique();
				ActualiseTableauIntermediaire();
				}
				break;
			// The legend activity gets the current flags, and its answer comes back in
			// onActivityResult.
			case 6:
				Intent legende = new Intent(Visualisation.this,Legende.class);
				legende.putExtra("ParamAffichable", m_ParamAffichable);
				legende.putExtra("AfficherParam", m_AfficherParam);
				legende.putExtra("TraceCircuit", m_TraceCircuit);
				startActivityForResult(legende, Zaldetor.LEGENDE);
				break;
			// The map layout is resized after drawing, at the same 60% height that the chart uses.
			case 7:
					m_TypeAffichage=6;
					AfficheGoogleMap();

					lin=(LinearLayout)findViewById(R.id.linearLayout6);
					AjusterTaille(lin);
				
				break;		
			default:
				break;
		}	
	}
 
	
	/**
	 * Gives the chart the full screen width and 60% of the screen height. For example, a
	 * 1920-pixel-high display gives 1920*60/100 = 1152 pixels.
	 */
	void AjusterTaille(Graphique grf)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);			
	   
		ViewGroup.LayoutParams layoutparameter;	   
		   
		layoutparameter=grf.getLayoutParams();
		layoutparameter.height = metrics.heightPixels;
		layoutparameter.width = metrics.widthPixels;
		layoutparameter.height=layoutparameter.height*60/100;

		grf.setLayoutParams(layoutparameter);
	    grf.requestLayout();
	    grf.invalidate();

	}
	
	/**
	 * Same sizing as for the chart, applied to the layout that holds the map.
	 */
	void AjusterTaille(LinearLayout lin)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);			
	   
		ViewGroup.LayoutParams layoutparameter;	   
		   
		layoutparameter=lin.getLayoutParams();
		layoutparameter.height = metrics.heightPixels;
		layoutparameter.width = metrics.widthPixels;
		layoutparameter.height=layoutparameter.height*60/100;

		lin.setLayoutParams(layoutparameter);
	    lin.requestLayout();
	    lin.invalidate();
	}
	  /**
	   * True only when the "Google" boolean preference is set.
	   */
	  private final boolean EstLicenceGoogle()
	  {
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		  
		  return prefs.getBoolean("Google", false);
	  }
	
	  /**
	   * Builds a hexadecimal code from characters 8 to 12 of the device id and the first five
	   * characters of the stored e-mail, then compares it with the stored "Code" preference. It
	   * returns false when no id can be found, when the id is shorter than 15 characters, or when
	   * the e-mail is shorter than 5 characters.
	   */
	  private final boolean ControleLicence()
	  {
		    final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		    // When the telephony id is null, the secure ANDROID_ID setting is used instead.
		    String deviceId = tm.getDeviceId();
		    if( deviceId == null )
		    {
		        deviceId = Settings.Secure.getString( getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID ); 
		    } 
		    if( deviceId == null )
		    {
		    	return false;
		    }
	        
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	        String Email=prefs.getString("Email", "");
	        String Licence=prefs.getString("Code", "");
	        
	        if (deviceId.length()<15 || Email.length()<5)
	        {
	        	return false;
	        }
	        Long longlicence=(long)(deviceId.charAt(8)*deviceId.charAt(9)*deviceId.charAt(10)*deviceId.charAt(11)*deviceId.charAt(12));
	        longlicence^=Email.charAt(0)*Email.charAt(1)*Email.charAt(2)*Email.charAt(3)*Email.charAt(4);
	        
	        String licence=String.format(Locale.US,"%1$X",longlicence);
	        
	        if (Licence.contentEquals(licence))
	        {
	        	return true;
	        }
	        else 
	        {
	        	return false;
	        }
	  }
	  
	  /**
	   * onActivityResult acts only on Zaldetor.LEGENDE, so the result of request code 9 is not
	   * read.
	   */
	  void InfoFonctionPremium()
		{
			Intent info = new Intent(Visualisation.this,infopremium.class);
			startActivityForResult(info, 9);			
		}
	  
	  /**
	   * Collects the points of lap T1 of file 1 and lap T2 of file 2, from m_IndiceDepart
	   * inclusive to m_IndiceFin exclusive, into a red and a green polyline. It centres the camera
	   * at zoom 15 on the last point of each; the second lap, when present, decides the final
	   * view. It then draws the markers at offset 0. MyMap must already be set by onMapReady.
	   */
	  void AfficheGoogleMap()
	  {
		  LatLng coord1=null;
		  LatLng coord2=null;
		  ArrayList<LatLng> ilatlng1=null;
		  ArrayList<LatLng> ilatlng2=null;
		  
		  getResources().getDrawable(R.drawable.iconfic1);
		  getResources().getDrawable(R.drawable.iconfic2);
		 
		  if (T1<0 || T2<0)
		  {
			  return;
		  }
		  
		  if (T1<Info.size())
		  {
			  ilatlng1=new ArrayList<LatLng>();  
			  // A lap whose end index lies beyond the point list gives an empty path and no camera
			  // move.
			  if (ListePoints.size()>=Info.get(T1).m_IndiceFin)
			  {
				  for (int i=Info.get(T1).m_IndiceDepart;i<Info.get(T1).m_IndiceFin;i++)
				  {		  
				      coord1 = new LatLng(ListePoints.get(i).m_Latitude, ListePoints.get(i).m_Longitude);			    
				      ilatlng1.add(coord1);
				  }
				  
				  if (coord1!=null)
				  {
					  MyMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coord1, 15));
				  }
			  }
		  }
		  if (T2<InfoBis.size())
		  {
			  ilatlng2=new ArrayList<LatLng>();  
			  if (ListePointsBis.size()>=InfoBis.get(T2).m_IndiceFin)
			  {
				  for (int i=InfoBis.get(T2).m_IndiceDepart;i<InfoBis.get(T2).m_IndiceFin;i++)
				  {		  
				      coord2 = new LatLng(ListePointsBis.get(i).m_Latitude, ListePointsBis.get(i).m_Longitude);			    
				      ilatlng2.add(coord2);
				  }
				  if (coord2!=null)
				  {
					  MyMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coord2, 15));
				  }
			  }
		  }
		  
		  // Both polylines are created even when empty, so ActualiseGoogleMap always has something
		  // to add.
		  Trajet1 = new PolylineOptions();		
		  if (ilatlng1!=null) Trajet1.addAll(ilatlng1);
		  Trajet1.color(Color.RED);
		  
		  Trajet2 = new PolylineOptions();	
		  if (ilatlng2!=null) Trajet2.addAll(ilatlng2);
		  Trajet2.color(Color.GREEN);

		  ActualiseGoogleMap(0);		  
	  }
	  
	  /**
	   * position is the seek bar value, read as a point offset from each lap's start. The map is
	   * cleared, both paths are redrawn, and a red and a green marker are placed, each titled with
	   * the point's displayed parameters. Nothing is drawn when either file lacks the chosen lap.
	   * For example, a lap starting at index 120 with position 35 puts the marker on point 155, or
	   * no marker if the list is shorter.
	   */
	  void ActualiseGoogleMap(int position)
	  {
		  MarkerOptions markerOpt=null;
		  LatLng coord1=null;
		  LatLng coord2=null;
		  String s1;
		  
		  if (position<0)
		  {
			  return;
		  }
		  if (Info.size()==0)
		  {
			  return;
		  }
		  if (T1>=Info.size())
		  {
			  return;
		  }
		  if (InfoBis.size()==0)
		  {
			  return;
		  }
		  if (T2>=InfoBis.size())
		  {
			  return;
		  }
		  
		  MyMap.clear();		  

		  if (Trajet1!=null)
		  {
			  MyMap.addPolyline(Trajet1);
		  }
		  if (Trajet2!=null)
		  {
			  MyMap.addPolyline(Trajet2);
		  }
		 
		  int i=Info.get(T1).m_IndiceDepart+position;
		  if (i<ListePoints.size())
		  {
			  coord1 = new LatLng(ListePoints.get(i).m_Latitude, ListePoints.get(i).m_Longitude);
			  
			  markerOpt = new MarkerOptions();
			  markerOpt.position(coord1);
			  s1=ListePoints.get(i).DonneInfoPoint(m_AfficherParam,Francais);
			  markerOpt.title(s1);  
			  markerOpt.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));			  
			  MyMap.addMarker(markerOpt);
		  }
		   
		  i=InfoBis.get(T2).m_IndiceDepart+position;
		  if (i<ListePointsBis.size())
		  {
			  coord2 = new LatLng(ListePointsBis.get(i).m_Latitude, ListePointsBis.get(i).m_Longitude);
			  markerOpt = new MarkerOptions();
			  markerOpt.position(coord2);
			  s1=ListePointsBis.get(i).DonneInfoPoint(m_AfficherParam,Francais);
			  markerOpt.title(s1);
			  markerOpt.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
			  
			  MyMap.addMarker(markerOpt);
		  }
	  }
	
	/**
	 * On a confirmed legend, the circuit trace flag and the shown parameters are replaced and the
	 * current view is redrawn. A cancelled legend leaves both unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent intent)
	{
		if (requestCode == Zaldetor.LEGENDE)
        {
			if(resultCode == Activity.RESULT_OK)
            {
				m_TraceCircuit=intent.getBooleanExtra("TraceCircuit",true);
 
				m_AfficherParam=intent.getBooleanArrayExtra("AfficherParam");
 
				ActualiseGraphique();
			}
		}
	}
	
	/**
	 * For the chart views, the Graphique view is initialised with this activity and resized. For
	 * the map, the layout is resized and both paths are rebuilt for the current T1 and T2.
	 */
	public void ActualiseGraphique() 
	{
		if (m_TypeAffichage!=6)
		{		
			Graphique grf=(Graphique)findViewById(R.id.Graphic);
			grf.Initialisation(this);			
		
			AjusterTaille(grf);
		} else
		{
			LinearLayout lin=(LinearLayout)findViewById(R.id.linearLayout6);
			AjusterTaille(lin);
			AfficheGoogleMap();
		}	
	 }  
	 
	 /**
	  * Builds a header row, then one row per lap of file 1, then one per lap of file 2 when it is
	  * a distinct file. The list is then sized to show every row.
	  */
	 public void ActualiseTableau()
	 {		 
		long	L1ms,L1m,L1s;
		String s1;
		ListView mylist=(ListView) findViewById(R.id.TableauGrille);
		int i,j;
		
		ArrayList<HashMap<String,String>> list=new ArrayList<HashMap<String,String>>();		
		HashMap<String, String> ligne = new HashMap<String, String>();
				
		ligne.put("numtour","#");
		ligne.put("chrono",getResources().getString(R.string.txtTemps));
		ligne.put("vmax",getResources().getString(R.string.txtVmax));
		ligne.put("vmoy",getResources().getString(R.string.txtVmoy));
		ligne.put("distance",getResources().getString(R.string.txtDistance));
		ligne.put("nom","");list.add(ligne);
				
		for (i=0;i<Info.size();i++)
		{
			L1ms=Info.get(i).m_Chrono;
			
			// m_Chrono is in tenths of a second. Under 59 seconds the time reads as
			// seconds''tenths, so 423 gives 42''3. From 59 seconds up it reads as
			// minutes'seconds''tenths, so 754 gives 1'15''4.
			L1s=L1ms/10;
			if (L1s<59)
			{
				s1=String.format("%1$d''%2$d",L1s,L1ms%10);
			} else
			{
				L1m=L1s/60;			
				s1=String.format("%1$d'%2$02d''%3$d",L1m,L1s%60,L1ms%10);
			}
			ligne = new HashMap<String, String>();
			ligne.put("chrono", s1);
			s1=String.format("%1$d",i+1);
			ligne.put("numtour", s1);
			// Maximum speed is the lap maximum of parameter 0.
			s1=String.format("%1$.0f",ConversionMiles(Info.get(i).m_Valeurmax[0]));
			ligne.put("vmax", s1);
			// Distance/1000 divided by the chrono in tenths, times 36000 tenths per hour. For
			// example, m_Distance 2000 and m_Chrono 1200 give 2000/1000/1200*36000 = 60.
			s1=String.format("%1$.0f",ConversionMiles(Info.get(i).m_Distance)/1000.0/L1ms*36000);
			ligne.put("vmoy",s1);
			s1=String.format("%1$.0f",ConversionFeet(Info.get(i).m_Distance));
			ligne.put("distance",s1);
			
			// The file name column is filled only when two different files are compared.
			if (m_Fichier2.contentEquals("")==true || m_Fichier1.contentEquals(m_Fichier2)==true)
			{				
				s1="";			
			} else
			{
				s1=m_Fichier1;
			}
			ligne.put("nom",s1);
			    
		    list.add(ligne);
		}
		
		if (m_Fichier2.contentEquals("") ==false &&  m_Fichier1.contentEquals(m_Fichier2)==false)
		{
			String S1;
			for (j=0;j<InfoBis.size();j++)
			{
				L1ms=InfoBis.get(j).m_Chrono;
				
				L1s=L1ms/10;
				if (L1s<59)
				{
					S1=String.format("%1$d''%2$d",L1s,L1ms%10);    				
				} else
				{
					L1m=L1s/60;    			
					S1=String.format("%1$d'%2$02d''%3$d",L1m,L1s%60,L1ms%10);
				}
				ligne = new HashMap<String, String>();
				ligne.put("chrono", S1);
				S1=String.format("%1$d",j+1);
				ligne.put("numtour", S1);
				S1=String.format("%1$.0f",ConversionMiles(InfoBis.get(j).m_Valeurmax[0]));
				ligne.put("vmax", S1);
				S1=String.format("%1$.0f",ConversionMiles(InfoBis.get(j).m_Distance)/1000.0/L1ms*36000);
				ligne.put("vmoy", S1);
				S1=String.format("%1$.0f",ConversionFeet(InfoBis.get(j).m_Distance));
				ligne.put("distance", S1);
				ligne.put("nom", m_Fichier2);
				 
			    list.add(ligne);
			}
		}
		
		SimpleAdapter adapter = new SimpleAdapter(this,list,R.layout.lignevisu,new String[] { "numtour", "chrono" ,"vmax","vmoy","distance","nom"}, new int[] {R.id.TabNumtour,R.id.TabChrono ,R.id.TabVMax,R.id.TabVMoy,R.id.TabDistance,R.id.TabNom });
		
		mylist.setAdapter(adapter);		

		setListViewHeightBasedOnChildren(mylist);
	 }

	 /**
	  * Measures every row at no more than the list's current width and adds the heights plus the
	  * dividers between rows. The list gets exactly that height; for example, 5 rows of 40 pixels
	  * with 1-pixel dividers give 204. The adapter must be a SimpleAdapter.
	  */
	 public static void setListViewHeightBasedOnChildren(ListView listView) 
	 {

	        SimpleAdapter listAdapter = (SimpleAdapter) listView.getAdapter();
	        if (listAdapter == null) {
	            return;
	        }
	        
	        int totalHeight = 0;
	        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
	        for (int i = 0; i < listAdapter.getCount(); i++) 
	        {	           
	            View listItem = listAdapter.getView(i, null, listView);
	            listItem.measure(desiredWidth,View.MeasureSpec.UNSPECIFIED);
	            
	            totalHeight += listItem.getMeasuredHeight();	       	
	        }

	        ViewGroup.LayoutParams params = listView.getLayoutParams();
	        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	        listView.setLayoutParams(params);
	        listView.requestLayout();
	 }

		 
	 /**
	  * Lists splits 1 to n-1, each with the times recorded at it across laps, comma-separated.
	  * Split 0, the start line, comes last and is numbered n, because its times close each lap.
	  * For example, four splits give rows #1, #2 and #3, then #4 for split 0. File 2's m_TempsBis
	  * rows follow when it is a distinct file.
	  */
	 public void ActualiseTableauIntermediaire()
	 {		 
	 	int Num;
	 	String s1;
		ListView mylist=(ListView) findViewById(R.id.TableauGrille);
		int i,j;
		int Ind;
		int M;
		
		if (Int.size()==0) return;
		
		ArrayList<HashMap<String,String>> list=new ArrayList<HashMap<String,String>>();		
		HashMap<String, String> ligne = new HashMap<String, String>();		
		ligne.put("numtour", "Int #");
		ligne.put("chrono",getResources().getString(R.string.txtTemps));
		ligne.put("nom","");
		list.add(ligne);
		
		for (i=1;i<Int.size();i++)
		{
			ligne = new HashMap<String, String>();
			Num=i;		
			s1=String.format("#%1$d",Num);
			ligne.put("numtour",s1);
			s1="";
			for (j=0;j<Int.get(i).m_Temps.size();j++)
			{
				if (j>0) s1+=", ";
				s1+=Int.get(i).m_Temps.get(j);
			}
			ligne.put("chrono", s1);			
			if (m_Fichier2.contentEquals("") ==true || m_Fichier1.contentEquals(m_Fichier2)==true)
			{				
				s1="";			
			} else
			{
				s1=m_Fichier1;
			}
			ligne.put("nom",s1);			
		    list.add(ligne);
		}

		M=Int.size();

		Num=M;		
		ligne = new HashMap<String, String>();
		ligne.put("numtour",String.format("#%1$d",Num));
		s1="";
		for (j=0;j<Int.get(0).m_Temps.size();j++)
		{			
			if (j>0) s1+=", ";
			s1+=Int.get(0).m_Temps.get(j);
		}
		ligne.put("chrono", s1);		
		if (m_Fichier2.contentEquals("") ==true || m_Fichier1.contentEquals(m_Fichier2)==true)
		{		
				s1="";
		} else
		{
				s1=m_Fichier1;
		}
		ligne.put("nom",s1);
		list.add(ligne);		
				
		if (m_Fichier2.contentEquals("") ==false &&  m_Fichier1.contentEquals(m_Fichier2)==false)
		{
			for (i=1;i<Int.size();i++)
			{
				ligne = new HashMap<String, String>();
				Num=i;		
				ligne.put("numtour",String.format("#%1$d",Num));
				
				s1="";
				for (j=0;j<Int.get(i).m_TempsBis.size();j++)
				{
					if (j>0) s1+=", ";
					s1+=Int.get(i).m_TempsBis.get(j);
				}
				ligne.put("chrono", s1);
				ligne.put("nom",m_Fichier2);
				list.add(ligne);
			}
			Ind=Int.size();			
			Num=Ind;		
			ligne = new HashMap<String, String>();
			ligne.put("numtour",String.format("#%1$d",Num));
			s1="";
			for (j=0;j<Int.get(0).m_TempsBis.size();j++)
			{
				if (j>0) s1+=", ";
				s1+=Int.get(0).m_TempsBis.get(j);
			}
			ligne.put("chrono", s1);
			ligne.put("nom",m_Fichier2);
			list.add(ligne);			
		}
		
		SimpleAdapter adapter = new SimpleAdapter(this,list,R.layout.ligneinter,new String[] { "numtour", "chrono" ,"nom"}, new int[] {R.id.TabNumtour,R.id.TabInt ,R.id.TabNom });		
		
		mylist.setAdapter(adapter);
		
		setListViewHeightBasedOnChildren(mylist);
	 }
	 
	 /**
	  * Refills both lap spinners with labels such as "#3 (1'15''4)", using the same
	  * tenths-of-a-second formatting as the lap table. The adapters are set again so the spinners
	  * show the new laps.
	  */
	 public void ActualiseSpinnerTour()
	 {
		 int i;
		 String s;		 
		 long	L1s,L1m,Tps;
		 
		 l1.clear();
		 for (i=0;i<Info.size();i++)
			{  
				Tps=Info.get(i).m_Chrono;
				L1s=Tps/10;
				if (L1s<59)
				{
					s=String.format("#%1$d (%2$d''%3$d)",i+1,L1s,Tps%10);
				} else
				{
					L1m=L1s/60;			
					s=String.format("#%1$d (%2$d'%3$02d''%4$d)",i+1,L1m,L1s%60,Tps%10);
				}
				
				l1.add(s);
			}
			lap1.setAdapter(l1);			
		 	
			l2.clear();
			for (i=0;i<InfoBis.size();i++)
			{  
				Tps=InfoBis.get(i).m_Chrono;
				L1s=Tps/10;
				if (L1s<59)
				{
					s=String.format("#%1$d (%2$d''%3$d)",i+1,L1s,Tps%10);
				} else
				{
					L1m=L1s/60;			
					s=String.format("#%1$d (%2$d'%3$02d''%4$d)",i+1,L1m,L1s%60,Tps%10);
				}
					
					l2.add(s);
			}

			lap2.setAdapter(l2);
	 }		 
	
	
	/**
	 * Runs on the worker thread. It resets bounds, line ends, best time and parameter flags, and
	 * replaces the four lists with new ones. The files are read and analysed only when a change is
	 * pending. Both LireFichier calls write the same line fields, so a second file's start/finish
	 * rows replace those of the first.
	 */
	public void Lecture()
	{						
		m_Xmin=1e9;
		m_Ymin=1e9;
		m_Xmax=-m_Xmin;
		m_Ymax=-m_Ymin;
				
		m_depX1=m_depX2=m_depY1=m_depY2=0;
		m_arrX3=m_arrX4=m_arrY3=m_arrY4=0;
		m_HemisphereNord=1;
		m_MeilleurTemps=999999999;
		
		for (int i=0;i<OBD.MAXVALOBD;i++)
		{
			m_ParamAffichable[i]=false;
		}
		
		// Parameter 0 is always available and always shown, whatever the legend held before.
		m_ParamAffichable[0]=true;
		m_AfficherParam[0]=true;
		
    	ListePoints=new ArrayList<Coordonnees>();
		ListePointsBis=new ArrayList<Coordonnees>();
		Info=new ArrayList<InfoTour>();
		InfoBis=new ArrayList<InfoTour>();
		
		if (m_ChangementFichier)
		{
			m_ChangementFichier=false;			
			LireFichier(m_Fichier1, ListePoints);
			
			if (m_Fichier2.length()>0)
			{
				if (!m_Fichier1.contentEquals(m_Fichier2))
				{
					LireFichier(m_Fichier2, ListePointsBis);
				}
			}
			
			// When neither log held start-line rows, the line is read from file 1's
			// ".resultat.txt". When a start line exists but the finish line is still zero, the
			// start line also serves as the finish line.
			if ((m_depX1!=0 || m_depX2!=0 || m_depY1!=0 || m_depY2!=0)==false)
			{
				LireLigneDepart(m_Fichier1);
			} else
			if (!(m_arrX3!=0 || m_arrX4!=0 || m_arrY4!=0))
			{
				// No finish line in the log: the start line is used as finish line
				m_arrX3=m_depX1;
				m_arrY3=m_depY1;
				m_arrX4=m_depX2;
				m_arrY4=m_depY2;
			}
			AnalyseLog(ListePoints,Info);
			
			// With a distinct second file its laps are analysed. Otherwise the Bis lists point to
			// the first file's lists, so T2 picks laps from file 1.
			if (!((m_Fichier2.length()>0)==false || m_Fichier1.contentEquals(m_Fichier2)==true))			
			{
				AnalyseLog(ListePointsBis,InfoBis);
			} else
			{
				ListePointsBis=ListePoints;
				InfoBis=Info;				
			}
		}		
	}
	
	/**
	 * True as soon as either end of the start line has a non-zero coordinate.
	 */
	boolean DefinitionConnue()
	{
		boolean ret=false;
		
		if (m_depX1!=0 || m_depY1!=0) ret=true;
		else if (m_depX2!=0 || m_depY2!=0) ret=true;
		return ret;
	}
	
	/**
	 * Reads the first line of "<name>.resultat.txt" from the storage folder. It holds up to eight
	 * semicolon-separated numbers: start X1, Y1, X2, Y2, then finish X3, Y3, X4, Y4. Missing or
	 * unparsable fields leave the current values. A missing file is ignored, and the result
	 * reports whether a start line is now known.
	 */
	boolean LireLigneDepart(String fic)
	{
		String n;
		String s;
		
		try 
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean externe = prefs.getBoolean("StockageExterne", false);
			String nomsuppext = prefs.getString("NomSupportExterne","");
			String rep = prefs.getString("RepertoireStockage", "");
			// The same folder rule as in LireFichier: the external medium name plus the chosen
			// folder, or else the application's data folder.
			if (externe)
			{
				n=nomsuppext+"/"+rep;					
			}
			else
			{
				n="/data/data/com.zaldetor";				
			}
			File f = new File(n,fic+".resultat.txt");
			FileReader fr = new FileReader(f);

		    BufferedReader br = new BufferedReader(fr);
		    		    
			String strpoint;
			StringTokenizer st1;
			
			strpoint = br.readLine();
			if (strpoint != null)
			{  
				strpoint+=";";
				st1=new StringTokenizer(strpoint,";");
			    if (st1.hasMoreElements()==true)
			    {
			    	s=st1.nextToken();
			    	if (s.length()>0)
			    	{
			    		try { m_depX1=Double.valueOf(s); } catch (Exception e) {}
			    	}
			    }
			    if (st1.hasMoreElements()==true) 
			    {
			    	s=st1.nextToken();
			    	if (s.length()>0)
			    	{
			    		try { m_depY1=Double.valueOf(s); } catch (Exception e) {}
			    	}
			    }
			    if (st1.hasMoreElements()==true) 
			    {
			    	s=st1.nextToken();
			    	if (s.length()>0)
			    	{
			    		try { m_depX2=Double.valueOf(s); } catch (Exception e) {}
			    	}
			    }
				if (st1.hasMoreElements()==true) 
				{
					s=st1.nextToken();
					if (s.length()>0)
					{
						try { m_depY2=Double.valueOf(s); } catch (Exception e) {}
					}
				}
				if (st1.hasMoreElements()==true) 
				{
					s=st1.nextToken();
					if (s.length()>0)
					{
						try { m_arrX3=Double.valueOf(s); } catch (Exception e) {}
					}
				}
				if (st1.hasMoreElements()==true) 
				{
					s=st1.nextToken();
					if (s.length()>0)
					{
						try { m_arrY3=Double.valueOf(s); } catch (Exception e) {}
					}
				}
				if (st1.hasMoreElements()==true) 
				{
					s=st1.nextToken();
					if (s.length()>0)
					{
						try { m_arrX4=Double.valueOf(s); } catch (Exception e) {}
					}
				}
				if (st1.hasMoreElements()==true) 
				{
					s=st1.nextToken();
					if (s.length()>0)
					{
						try { m_arrY4=Double.valueOf(s); } catch (Exception e) {}
					}
				}
			}
			br.close();
		} catch (IOException E)
		{
		}
	    return DefinitionConnue();
	}
	
	/**
	 * Tells whether segment A→B crosses the line through points 1 and 2. It intersects the two
	 * infinite lines at (W,Z) and checks that the point lies inside both segments' bounding boxes;
	 * equal slopes never count as a crossing. On a crossing, fraction is 1 - |(W,Z)-A| / |B-A| in
	 * the plane. The 3D length of A→B is then split into the part before and the part after the
	 * line. Without a crossing, the whole 3D length is added to distancetotale.
	 */
	boolean FranchissementLigne(double X1,double Y1,double X2,double Y2, InfoRetour retour,double XA,double YA,double XB,double YB,double ZA,double ZB)
	{
		double PenteSect;
		double PenteArr;
		double Y;
		double X;
		double W,Z;
		boolean b=false;
		PenteSect=(YB-YA)/(XB-XA);
		PenteArr=(Y2-Y1)/(X2-X1);
		
		if ((PenteSect-PenteArr)!=0)
		{
			if (X2==X1)
			{
				W=X1;
			}
			else
			if (XB==XA)
			{
				W=XB;
			}
			else
			{
				// X of the intersection, worked out from the two slope/intercept forms. For
				// example, line (3,-5)-(5,5), slope 5, and segment A=(10,0), B=(0,0), slope 0,
				// give W=(-5-15)/(0-5)=4 and then Z=0. The intersection is 6 from A, so
				// fraction=0.4, distancetotale gains 4 and distanceapresligne is 6.
				W=(Y1-X1*(Y2-Y1)/(X2-X1)-YA+XA*(YB-YA)/(XB-XA))/(PenteSect-PenteArr);
			}
			Z=Y1+(W-X1)*(Y2-Y1)/(X2-X1);
				 
			if (
				(W>=(X2<X1?X2:X1))		&&
				(W<=(X2>X1?X2:X1))		&&
				(Z>=(Y2<Y1?Y2:Y1)) 	&&
				(Z<=(Y2>Y1?Y2:Y1)) 	&&				
				(W>=(XB<XA?XB:XA)) 	&&
				(W<=(XB>XA?XB:XA)) 	&&
				(Z>=(YB<YA?YB:YA)) 	&&
				(Z<=(YB>YA?YB:YA))
			  )
			{
				// A segment of zero length that passes the test contributes no fraction and no
				// distance.
				if (XB==XA && (YB==YA) )
				{
					retour.fraction=0;
					retour.distanceapresligne=0;
					
					retour.distancetotale+=0;
					
				} else
				{
					X=(W-XA)*(W-XA)+(Z-YA)*(Z-YA);
					Y=(XB-XA)*(XB-XA)+(YB-YA)*(YB-YA);
					retour.fraction=1-Math.sqrt(X)/Math.sqrt(Y);
					
					Z=ZB-ZA;					
					
					Y=(XB-XA)*(XB-XA)+(YB-YA)*(YB-YA)+Z*Z;
					
					retour.distancetotale+=retour.fraction*Math.sqrt(Y);
					
					retour.distanceapresligne=Math.sqrt(Y)*(-retour.fraction+1);
				}
				b=true;
			}
		}
		if (!b)
		{
			Z=ZB-ZA;
			Y=(XB-XA)*(XB-XA)+(YB-YA)*(YB-YA)+Z*Z;
			retour.distancetotale+=Math.sqrt(Y);
		}
		return b;
	}
	
	
	
	/**
	 * Walks consecutive point pairs. While pt0 is 1 it waits for a start-line crossing; after that
	 * it looks for finish-line crossings. Each finish crossing appends a lap with its first and
	 * last point index, distance, chrono in tenths and the maxima of the absolute parameter
	 * values. The caller's lap list is emptied first.
	 */
	void AnalyseLog(ArrayList<Coordonnees> Points,ArrayList<InfoTour> Tours)
	{
		SYSTEMTIME t1,t2;
		InfoRetour info;
		InfoTour infotour;
			
		t1=new SYSTEMTIME();
		t2=new SYSTEMTIME();
		info=new InfoRetour();
		
		double[] VitMax = new double[OBD.MAXVALOBD];
		
		Tours.removeAll(Tours);
		
		for (int i=0;i<OBD.MAXVALOBD;i++)
		{
			VitMax[i]=0;
		}
		int i,j;
		
		long Temps;
		
		double X1,Y1,X2,Y2,Z1,Z2;
		long TempsFranchissement,pt0;
		int pt1;
		pt0=1;
		pt1=0;
		for (i=0;i<Points.size()-1;i++)
		{				
			// The newer point is passed as A and the older as B. FranchissementLigne's fraction is
			// then the share of the segment from point i to the line, which is what the time
			// interpolation needs.
			X1=Points.get(i+1).X;
			Y1=Points.get(i+1).Y;
			X2=Points.get(i).X;
			Y2=Points.get(i).Y;
			
			Z1=Points.get(i+1).Z;
			Z2=Points.get(i).Z;
			
			// m_Temps counts centiseconds, so a jump of more than 10000 (100 s) either way is
			// taken as a break in the log. The walk then goes back to waiting for the start line.
			if ((Points.get(i+1).m_Temps-Points.get(i).m_Temps)>10000)
			{
				pt0=1;
				continue;
			}
			if ((Points.get(i+1).m_Temps-Points.get(i).m_Temps)<-10000)
			{
				pt0=1;
				continue;
			}
			
			for (j=0;j<OBD.MAXVALOBD;j++)
			{
				// Maxima are updated before the crossing tests, so point i counts toward the lap
				// being closed.
				if (VitMax[j]<=Math.abs(Points.get(i).m_Valeur[j])) VitMax[j]=Math.abs(Points.get(i).m_Valeur[j]);
			}
			
			if (pt0==1)
			{
				if (FranchissementLigne(m_depX1,m_depY1,m_depX2,m_depY2,info,X1,Y1,X2,Y2,Z1,Z2)==true)
				{
					// The crossing time is interpolated along the segment. For example, points at
					// 1000 and 1100 with fraction 0.4 give 1040. The 0.01 is added before
					// truncation to long.
					TempsFranchissement=Points.get(i).m_Temps+(long)((Points.get(i+1).m_Temps-Points.get(i).m_Temps)*info.fraction+0.01);
					
					// Splits the centisecond count into hours, minutes, seconds and centiseconds.
					// For example, 4512345 gives 12 h, 32 min, 3 s and 45 cs.
					t1.wHour =(int)(TempsFranchissement/360000);
					t1.wMinute=(int) ((TempsFranchissement-t1.wHour*360000)/6000);
					t1.wSecond=(int) ((TempsFranchissement-t1.wHour*360000-t1.wMinute*6000)/100);		
					t1.wCentiseconds = (int)(TempsFranchissement-t1.wHour*360000-t1.wMinute*6000-t1.wSecond*100);
					
					// The new lap's distance starts with the part of the crossing segment that
					// lies after the line.
					info.distancetotale=info.distanceapresligne;
					
					for (j=0;j<OBD.MAXVALOBD;j++)
					{
						VitMax[j]=0;
					}
					
					pt0=0;
					pt1=i;
				}
			}
			else
			{
				if (FranchissementLigne(m_arrX3,m_arrY3,m_arrX4,m_arrY4,info,X1,Y1,X2,Y2,Z1,Z2)==true)
				{
					TempsFranchissement=Points.get(i).m_Temps+(long)((Points.get(i+1).m_Temps-Points.get(i).m_Temps)*info.fraction+0.01);
					
					t2.wHour =(int)(TempsFranchissement/360000);
					t2.wMinute=(int) ((TempsFranchissement-t2.wHour*360000)/6000);
					t2.wSecond=(int) ((TempsFranchissement-t2.wHour*360000-t2.wMinute*6000)/100);		
					t2.wCentiseconds=(int)(TempsFranchissement-t2.wHour*360000-t2.wMinute*6000-t2.wSecond*100);

					// The lap time is the difference between the two crossings in centiseconds,
					// then rounded to tenths. For example, 6543 cs becomes 654.
					Temps=(long)t2.wHour*60*60*100+t2.wMinute*60*100+t2.wSecond*100+t2.wCentiseconds;
					Temps-=(long)t1.wHour*60*60*100+t1.wMinute*60*100+t1.wSecond*100+t1.wCentiseconds;					
					Temps=(long)(Temps/10.0+0.5);
					
					if (Temps<m_MeilleurTemps)
					{
						m_MeilleurTemps=(int)Temps;
					}
					
					// The finish crossing becomes the reference time for the next lap.
					t1.wHour=t2.wHour;
					t1.wMinute=t2.wMinute;
					t1.wSecond=t2.wSecond;
					t1.wCentiseconds=t2.wCentiseconds;
					
					infotour=new InfoTour();
					infotour.m_Distance=(int)(info.distancetotale+0.5);
					infotour.m_IndiceFin=i+1;
					infotour.m_IndiceDepart=pt1;
					infotour.m_Chrono=Temps;
										
					for (j=0;j<OBD.MAXVALOBD;j++)
					{
						if (j==19) infotour.m_Valeurmax[j]=2*VitMax[j];
							else  infotour.m_Valeurmax[j]=VitMax[j];
					}
						
					Tours.add(infotour);
					
					for (j=0;j<OBD.MAXVALOBD;j++)
					{
						VitMax[j]=0;
					}
					
					info.distancetotale=info.distanceapresligne;					
					// Only when both X coordinates of the start and finish lines differ is the
					// finish seen as a separate line, so the walk waits for the start line again.
					// Otherwise the finish crossing opens the next lap at point i.
					if (m_depX1!=m_arrX3 && m_depX2!=m_arrX4)
					{
						// Separate finish line: wait for the next start crossing
						pt0=1;
					} else
					{
						pt1=i;
					}
				}
			}
		}		
	}
	
	
	/**
	 * Reads "<name>.log.txt" line by line. The fields are latitude, longitude, altitude, an
	 * h:m:s:cs time or a marker, X, Y, parameter 0, then pairs of parameter index and value.
	 * Marker rows set the line ends and are kept out of Points and the bounding box. Every other
	 * row becomes a Coordonnees.
	 */
	public void LireFichier(String NomSansExt,ArrayList<Coordonnees> Points)
	{
		String strpoint;
		String s1;
		double Lat;
		double Long;
		double Alt;
		int h,m,s,cs;
		// Declared once for the whole file, so a parameter missing from a line keeps the value
		// read from an earlier line.
		double[] valeur=new double[OBD.MAXVALOBD];
				
		String n;
		
		int arrivee,depart;
		
		StringTokenizer st1;
		StringTokenizer st2;
		double X,Y;
				
		try 
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean externe = prefs.getBoolean("StockageExterne", false);
			String nomsuppext = prefs.getString("NomSupportExterne","");
			String rep = prefs.getString("RepertoireStockage", "");
			if (externe)
			{
				n=nomsuppext+"/"+rep;					
			}
			else
			{
				n="/data/data/com.zaldetor";				
			}
			File f = new File(n,NomSansExt+".log.txt");
			FileReader fr = new FileReader(f);

		    BufferedReader br = new BufferedReader(fr);
		    		    
		    // The list is emptied only once the file has opened. If opening fails, the list is
		    // left as it was.
		    Points.removeAll(Points);
		    
		    arrivee=depart=0;
		    
		    strpoint = br.readLine();
		    
		    while (strpoint != null)
		    {  
		    	strpoint+=";";
		        st1=new StringTokenizer(strpoint,";");
		        
		    	if (st1.hasMoreElements()==true)
		    	{
		    		s1=st1.nextToken();
		    		try
		    		{
		    			if (s1.length()>0) Lat=Double.valueOf(s1); else Lat=0.0;
		    		} catch (Exception e)
		    		{
		    			Lat=0.0;
		    		}
		    	}
		    	else Lat=0.0;
		    	if (st1.hasMoreElements()==true)
		    	{
		    		s1=st1.nextToken();
		    		try
		    		{
		    			if (s1.length()>0) Long=Double.valueOf(s1); else Long=0.0;
		    		} catch (Exception e)
		    		{
		    			Long=0.0;
		    		}
		    	}		    	
		    	else Long=0.0;
		    	if (st1.hasMoreElements()==true)
		    	{
		    		s1=st1.nextToken();
		    		try
		    		{
		    			if (s1.length()>0) Alt=Double.valueOf(s1); else Alt=0.0;
		    		} catch (Exception e)
		    		{
		    			Alt=0.0;
		    		}
		    	}		    	
		    	else Alt=0;
		    	
		    	if (st1.hasMoreElements()==true)
		    	{
		    		s1=st1.nextToken();
		    		// An "arrive" time field marks a finish-line row. A line containing "depart"
		    		// anywhere marks a start-line row. Both get a zero time.
		    		if (s1.indexOf("arrive")>=0)
		    		{
		    			arrivee++;
		    			
		    			h=m=s=cs=0;
		    		} 
		    		else
		    		if (strpoint.indexOf("depart")>=0)
		    		{
		    			depart++;
		    			h=m=s=cs=0;
		    		}
		    		else
		    		try
		    		{
		    			// The time field is split on ':' into hours, minutes, seconds and
		    			// centiseconds. Any unparsable part sets all four to zero.
		    			s1+=":";
		    			st2=new StringTokenizer(s1,":");
		    			if (st2.hasMoreElements()==true)
		    			{
		    				s1=st2.nextToken();
		    				if (s1.length()>0) h=Integer.valueOf(s1); else h=0;
		    			}
		    			else h=0;
		    			if (st2.hasMoreElements()==true)
		    			{
		    				s1=st2.nextToken();
		    				if (s1.length()>0) m=Integer.valueOf(s1); else m=0;
		    			}
		    			else m=0;
		    			if (st2.hasMoreElements()==true)
		    			{
		    				s1=st2.nextToken();
		    				if (s1.length()>0) s=Integer.valueOf(s1); else s=0;
		    			}
		    			else s=0;
		    			if (st2.hasMoreElements()==true)
		    			{
		    				s1=st2.nextToken();
		    				if (s1.length()>0) cs=Integer.valueOf(s1); else cs=0;
		    			}
		    			else cs=0;
		    		} catch (NumberFormatException e)
		    		{
		    			h=m=s=cs=0;
		    		}
		    	}
		    	else 
		    	{
		    		h=m=s=cs=0;
		    	}
		    	
		    	if (st1.hasMoreElements()==true)
		    	{
		    		s1=st1.nextToken();
		    		try
		    		{
		    			if (s1.length()>0) X=Double.valueOf(s1); else X=0;
		    		} catch (Exception e)
		    		{
		    			X=0;
		    		}
		    	}		    	
		    	else X=0;
		    	if (st1.hasMoreElements()==true)
		    	{
		    		s1=st1.nextToken();
		    		try
		    		{
		    			if (s1.length()>0) Y=Double.valueOf(s1); else Y=0;
		    		} catch (Exception e)
		    		{
		    			Y=0;
		    		}
		    	}
		    	else Y=0;
		    	
		    	if (st1.hasMoreElements()==true) 
		    	{
		    		s1=st1.nextToken();
		    		if (s1.length()>0)
		    		{
		    			try
		    			{
		    				valeur[0]=Double.valueOf(s1);
		    			} catch (Exception e)
		    			{
		    			}
		    		}
		    	}
		    	// Remaining fields come as pairs: parameter index, value
		    	while (st1.hasMoreElements()==true)
		    	{
		    		int indval;
		    		s1=st1.nextToken();
		    		try
		    		{
		    			if (s1.length()>0) indval=Integer.valueOf(s1); else indval=-1;
		    		} catch (Exception e)
		    		{
		    			indval=-1;
		    		}
		    		// Only indexes above 1 and below OBD.MAXVALOBD are stored. Each stored index
		    		// is marked as displayable for the legend.
		    		if (st1.hasMoreElements()==true && indval>1)
		    		{	
		    			s1=st1.nextToken();
		    			if (s1.length()>0) 
		    			{
		    				try
		    				{
		    					if (indval<OBD.MAXVALOBD)
		    					{
		    						valeur[indval]=Double.valueOf(s1);
		    						// Parameters 20 and 21 are kept as absolute values.
		    						if (indval==20 || indval==21)
		    						{
		    							valeur[indval]=Math.abs(valeur[indval]);
		    						}
		    						m_ParamAffichable[indval]=true;		    								
		    					}
		    				} catch(Exception e)
		    				{
		    				}
		    			}
		    		}
		    	}
			        
			    	Coordonnees coord=new Coordonnees(Lat,Long,Alt,h,m,s,cs,valeur);
			        
			    	if (Lat<0) m_HemisphereNord=-1;
					// The first "depart" row sets start end 1 and the second sets end 2, after
					// which the counter restarts. "arrive" rows fill the finish ends the same way.
					if (depart!=0)
					{
					    if (depart==1)
					    {
					        m_depX1=X;
					        m_depY1=Y;
					    }
					    else
					    {
					        m_depX2=X;
					        m_depY2=Y;
					        depart=0;
					    }
					}
					else
					if (arrivee!=0)
					{
						if (arrivee==1)
					    {
					        m_arrX3=X;
					        m_arrY3=Y;                    
					    }
					    else
					    {                    
					        m_arrX4=X;
					        m_arrY4=Y;
					        arrivee=0;
					    }				                
					}					        		
					else
					{
					        if(m_Xmin>coord.X) m_Xmin=coord.X;
					        if(m_Xmax<coord.X) m_Xmax=coord.X;
					        if(m_Ymin>coord.Y) m_Ymin=coord.Y;
					        if(m_Ymax<coord.Y) m_Ymax=coord.Y;
					        Points.add(coord);
					}
				    
					strpoint = br.readLine();
			}
		    br.close();
		    fr.close();
		} catch (IOException E)
		{
		}	    	    
	}
	/**
	 * The circuit spinners only record the new name and raise m_ChangementFichier; the read
	 * happens on the next menu choice. A new file 1 also selects the same name in circuit2, so
	 * file 2 follows file 1 until it is changed. The lap spinners set T1 or T2, redraw, and size
	 * the seek bar to the longer of the two laps.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,long arg3) 
	{				
		String s;
		int i;
		
		if (parent==circuit1)
		{
			s=c1.getItem(pos);
			if (!m_Fichier1.contentEquals(s))
			{
				m_ChangementFichier=true;
				m_Fichier1=s;
				i=c2.getPosition(m_Fichier1);
				if (i>=0) circuit2.setSelection(i);
			}			
		} else if (parent==circuit2)
		{
			s=c2.getItem(pos);
			if (!m_Fichier2.contentEquals(s))
			{
				m_ChangementFichier=true;
				m_Fichier2=s;				
			}
			
		} else if (parent==lap1)
		{
			T1=pos;
			
			ActualiseGraphique();
		  
			bar.setMax(Math.max(Longueur(Info,T1),Longueur(InfoBis,T2)));
			
			bar.setProgress(0);
			
		} else if (parent==lap2)
		{
			T2=pos;
			
			ActualiseGraphique();
			
			bar.setMax(Math.max(Longueur(Info,T1),Longueur(InfoBis,T2)));
			
			bar.setProgress(0);
		}		
	}

	/** Number of points of lap T in I, 0 when the file has no such lap. */
	int Longueur(ArrayList<InfoTour> I,int T)
	{
		// For example, a lap from index 120 to 455 has 335 points. An index past the list gives 0,
		// so the other lap sets the seek bar range alone.
		return T<I.size() ? I.get(T).m_IndiceFin-I.get(T).m_IndiceDepart : 0;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) 
	{				
	}

	/**
	 * Runs on the worker thread started in onOptionsItemSelected. The empty message hands control
	 * back to the handler on the UI thread.
	 */
	@Override
	public void run() 
	{
		this.Lecture();		
		
        handler.sendEmptyMessage(0);
	}
	
	@Override
	public void onStart() 
	{
	    super.onStart();
	}	
	
	/**
	 * The LocationListener callbacks do nothing here.
	 */
	@Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onProviderDisabled(String arg0) {
    }

 /**
  * progress is a point offset from the lap start. It moves the chart cursor, or both map markers
  * when the map is shown.
  */
 @Override
 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
 {		
	 if(seekBar==bar) 
	 {				 
		 if (m_TypeAffichage!=6)
		 {
			 Graphique grf=(Graphique)findViewById(R.id.Graphic);
			 grf.ActualisePosition(progress);
			 
			 grf.invalidate();
		 }
		 else
		 if (m_TypeAffichage==6)
		 {
			 ActualiseGoogleMap(progress);
		 }
	} 
 }
 
 @Override
 public void onStartTrackingTouch(SeekBar seek) {			
 }
 
 @Override
 public void onStopTrackingTouch(SeekBar seek) {			
 }
 /**
  * Places split lines along one lap. The first is the start line. After that, a line is added
  * where the trend of parameter 0 reverses (compared after truncation to long), once at least
  * INTERMEDIAIREMINI has been covered since the last split. Each split keeps its line ends, point
  * index, latitude and longitude, and a text of the shown parameters at that point. The caller's
  * list is emptied first.
  */
 void IntermediaireAutomatique(ArrayList<Coordonnees> Points,int IndiceDepart,int IndiceFin,ArrayList<InfoIntermediaire> Intermediaires)
 {
	 int sens;
	 int KInterm;	 
	 OBD obd=new OBD(this);
	 double Valeur1,Valeur2;
	 double XA,YA,ZA;
	 double XB,YB,ZB;
	 double Distance;
	 double dx,dy,dz;
	 double X1,Y1,X2,Y2;
	 double pente,ordonnee;
	 int w;
	 String s,s1,u;
	 InfoIntermediaire Inter;
		
		if (Points.size()>IndiceDepart+1) 
		{
			Valeur2 = Points.get(IndiceDepart).m_Valeur[0]; 
		} else
		{
			Valeur2=0;
		}
		
		Intermediaires.removeAll(Intermediaires);
		// The search starts by looking for a drop in speed. Each new split then looks for the
		// opposite change.
		sens=1;
		Distance=0;
		XB=0;
		YB=0;
		ZB=0;
 		// No split line on the lap's last segment, where the finish line is crossed
 		for (KInterm=IndiceDepart;KInterm<IndiceFin-1;KInterm++)
 		{									
 			Valeur1 = Points.get(KInterm).m_Valeur[0]; 
 			XA = Points.get(KInterm).X;
 			YA = Points.get(KInterm).Y;
 			ZA = Points.get(KInterm).Z;
 			
 			if (KInterm>IndiceDepart)
 			{
 				dx=(XB-XA);
 				dy=(YB-YA);
 				dz=(ZB-ZA);
 				// Adds the 3D distance from the previous point of the lap to the distance covered
 				// since the last split.
 				Distance+=Math.sqrt(dx*dx+dy*dy+dz*dz);
 			} else
 			{
 				// The first split is the start line
 				Inter=new InfoIntermediaire();
 				
 				Inter.m_X1int=this.m_depX1;
 				Inter.m_Y1int=this.m_depY1;
 				Inter.m_X2int=this.m_depX2;
 				Inter.m_Y2int=this.m_depY2;
 				
 				Inter.m_IndiceIntermediaire=KInterm;
 				
 				Inter.m_Latitude=Points.get(KInterm).m_Latitude;
 				Inter.m_Longitude=Points.get(KInterm).m_Longitude;
 				s1="";
 				for (w=0;w<OBD.MAXVALOBD;w++)
 				{
 					if (m_AfficherParam[w])
 					{
 						if (s1!="") s1+="\n";
 						s=obd.DonneLibelle(w, Francais);
 						if (m_MilesMode &&  (w==0 || w==OBDSPEED)	)
 						{
 							u="mph";
 						} else
 						{
 							u=obd.DonneUnite(w);
 						}
 						if ( w==0 || (w==OBDSPEED)	)
 						{
 							s1+=String.format("%1$s : %2$.2f %3$s",s,ConversionMiles(Points.get(KInterm).m_Valeur[w]),u);
 						} else
 						{
 							s1+=String.format("%1$s : %2$.2f %3$s",s,Points.get(KInterm).m_Valeur[w],u);
 						}
 					}
 				}
 				Inter.m_InfoIntermediaire=s1;
 				
 				Intermediaires.add(Inter);
 			}
 			// ZB is updated here and XB/YB at the end of the loop. All three hold the previous
 			// point's values on the next pass.
 			ZB=ZA;
 			
 			// A split is placed where the speed trend reverses, once far enough from the previous one
 			if ((sens==1 && (long)Valeur1<(long)Valeur2) || (sens==-1 && (long)Valeur1>(long)Valeur2) || sens==0)
 			{
 				if (Distance>=INTERMEDIAIREMINI)
 				{
 					X2=Points.get(KInterm+1).X;
 					Y2=Points.get(KInterm+1).Y;
 					X1=(Points.get(KInterm).X+X2)/2;
 					Y1=(Points.get(KInterm).Y+Y2)/2;
 					// The split line crosses the middle of the segment to the next point, square to the trajectory, 25 units each side
 					if (X1!=X2)
 					{
 						pente=(Y1-Y2)/(X1-X2);
 						ordonnee=Y1-X1*pente;
 						// Moves from the midpoint by 25 units along the segment's direction. For
 						// example, midpoint (10,12) with slope 1 and intercept 2 gives
 						// X2=10+50/sqrt(8)≈27.68 and Y2≈29.68, so dx=dy≈17.68. For a vertical
 						// segment this step is skipped, and the half-width is half the segment's
 						// length.
 						X2=ordonnee/pente*25.0/Math.sqrt(ordonnee*ordonnee*(1.0/pente/pente+1.0))+X1;
 						Y2=pente*X2+ordonnee;
 					}
 					dy=Y2-Y1;
 					dx=X2-X1;
 					
 						Inter=new InfoIntermediaire();
 		 				
 		 				// Turning (dx,dy) by a right angle puts the two ends on either side of the
 		 				// midpoint. With dx=dy≈17.68 they are (27.68,-5.68) and (-7.68,29.68).
 		 				Inter.m_X1int=X1+dy;
 		 				Inter.m_Y1int=Y1-dx;
 		 				Inter.m_X2int=X1-dy;
 		 				Inter.m_Y2int=Y1+dx;
 		 				
 		 				Inter.m_IndiceIntermediaire=KInterm;
 		 				
 		 				Inter.m_Latitude=Points.get(KInterm).m_Latitude;
 		 				Inter.m_Longitude=Points.get(KInterm).m_Longitude;
 		 				s1="";
 		 				for (w=0;w<OBD.MAXVALOBD;w++)
 		 				{
 		 					if (m_AfficherParam[w])
 		 					{
 		 						if (s1!="") s1+="\n";
 		 						s=obd.DonneLibelle(w, Francais);
 		 						if (m_MilesMode &&  (w==0 || w==OBDSPEED)	)
 		 						{
 		 							u="mph";
 		 						} else
 		 						{
 		 							u=obd.DonneUnite(w);
 		 						}
 		 						if ( w==0 || (w==OBDSPEED))
 		 						{
 		 							s1+=String.format("%1$s : %2$.2f %3$s",s,ConversionMiles(Points.get(KInterm).m_Valeur[w]),u);
 		 						} else
 		 						{
 		 							s1+=String.format("%1$s : %2$.2f %3$s",s,Points.get(KInterm).m_Valeur[w],u);
 		 						}
 		 					}
 		 				}
 		 				Inter.m_InfoIntermediaire=s1;
 		 				
 		 				Intermediaires.add(Inter);
 		 				
 		 			// The next split waits for the opposite trend. Equal values count as a drop,
 		 			// so the next split waits for a rise.
 		 			sens=(Valeur1-Valeur2)>0?1:-1;
 		 			Distance=0;
 				}
 			}
 			Valeur2=Valeur1;
 			XB=XA;
 			YB=YA;
 		}		
 }

	 /**
	  * Walks every point of a file and watches for one split line at a time, starting with split
	  * 0. The first crossing of split 0 starts timing. Each later crossing stores the time since
	  * the previous crossing under the split just crossed, in m_Temps for file 1 or m_TempsBis for
	  * file 2. The lines are taken in cyclic order, so the walk does not move on until the
	  * expected line is crossed.
	  */
	 void CalculeTempsIntermediaires(ArrayList<Coordonnees> Points,ArrayList<InfoIntermediaire> Intermediaires,boolean Lap1)
	 {
	 	SYSTEMTIME t1,t2;
	 	InfoRetour info;
		 
		int i;
		int TempsTour;
		int duree;
		int Tps,secondes;
		long TempsFranchissement;
		String TS;
		
		double X1int;
		double Y1int;
		double X2int;
		double Y2int;
		double X1,Y1,X2,Y2,Z1,Z2;
		int m_indiceint;		
		int periodetour;
		
		t1=new SYSTEMTIME();
		t2=new SYSTEMTIME();
		info=new InfoRetour();
		
		if (Intermediaires.size()==0)
		{
			return;
		}
		
		X1int=Intermediaires.get(0).m_X1int;
		Y1int=Intermediaires.get(0).m_Y1int;
		X2int=Intermediaires.get(0).m_X2int;
		Y2int=Intermediaires.get(0).m_Y2int;
		m_indiceint=0;
		periodetour=0;
		TempsTour=0;
		
		for (i=0;i<Points.size()-1;i++)
		{
			X1=Points.get(i+1).X;
		    Y1=Points.get(i+1).Y;
		    X2=Points.get(i).X;
		    Y2=Points.get(i).Y;
		    
		    Z1=Points.get(i+1).Z;
		    Z2=Points.get(i+1).Z;
		    
		    // A jump of more than 100 s restarts the walk at split 0, waiting for a new first
		    // crossing.
		    if ((Points.get(i+1).m_Temps-Points.get(i).m_Temps)>10000)
		    {
		    	// Gap in the log: start again from the first split line
				X1int=Intermediaires.get(0).m_X1int;
				Y1int=Intermediaires.get(0).m_Y1int;
				X2int=Intermediaires.get(0).m_X2int;
				Y2int=Intermediaires.get(0).m_Y2int;
				m_indiceint=0;
				periodetour=0;
		    }
		    else
		    if  (FranchissementLigne(X1int,Y1int,X2int,Y2int,info,X1,Y1,X2,Y2,Z1,Z2)==true)
		    {
		    	if (periodetour==0)
		    	{
		    		TempsFranchissement=Points.get(i).m_Temps+(int)((Points.get(i+1).m_Temps-Points.get(i).m_Temps)*info.fraction+0.01);
		    		t1.wHour=(int) TempsFranchissement/360000;
		    		t1.wMinute=(int)(TempsFranchissement-t1.wHour*360000)/6000;
		    		t1.wSecond=(int)(TempsFranchissement-t1.wHour*360000-t1.wMinute*6000)/100;
		    		t1.wCentiseconds=(int)(TempsFranchissement-t1.wHour*360000-t1.wMinute*6000-t1.wSecond*100);
		    		
		    		m_indiceint++;
		    		// Wraps from the last split back to split 0, which closes the lap.
		    		if (m_indiceint>Intermediaires.size()-1)
					{
						m_indiceint=0;
					}
		    		
		    		X1int=Intermediaires.get(m_indiceint).m_X1int;
					Y1int=Intermediaires.get(m_indiceint).m_Y1int;
					X2int=Intermediaires.get(m_indiceint).m_X2int;
					Y2int=Intermediaires.get(m_indiceint).m_Y2int;
		    		
		    		periodetour=1;
		    		TempsTour=0;
		    	}
		    	else
		    	{
		    		TempsFranchissement=Points.get(i).m_Temps+(int)((Points.get(i+1).m_Temps-Points.get(i).m_Temps)*info.fraction+0.01);
		    		t2.wHour=(int) TempsFranchissement/360000;
		    		t2.wMinute=(int)(TempsFranchissement-t2.wHour*360000)/6000;
		    		t2.wSecond=(int)(TempsFranchissement-t2.wHour*360000-t2.wMinute*6000)/100;
		    		t2.wCentiseconds=(int)(TempsFranchissement-t2.wHour*360000-t2.wMinute*6000-t2.wSecond*100);
		    		
		    		duree=t2.wHour*60*60*100+t2.wMinute*60*100+t2.wSecond*100+t2.wCentiseconds;
					duree-=t1.wHour*60*60*100+t1.wMinute*60*100+t1.wSecond*100+t1.wCentiseconds;
					
					TempsTour+=duree;
					
		    		// The duration in centiseconds is rounded to tenths and formatted like the lap
		    		// table. For example, 2345 cs gives 235 tenths, shown as 23''5.
		    		Tps=(int)((double)duree/10+0.5);
					secondes = Tps/10;
					
		    		if (secondes<59)
					{
		    			TS=String.format("%1$d''%2$d",secondes,Tps%10);
					} else
					{
						TS=String.format("%1$d'%2$02d''%3$d",secondes/60,secondes%60,Tps%10);
					}
		    		
		    		if (Lap1)
		    		{
		    			Intermediaires.get(m_indiceint).m_Temps.add(TS);
		    		} else
		    		{
		    			Intermediaires.get(m_indiceint).m_TempsBis.add(TS);
		    		}
		    		
		    		// Index 0 means the line just crossed was the start line. The times summed
		    		// since the previous start-line crossing form the lap chrono, and the sum then
		    		// restarts.
		    		if (m_indiceint==0)
		    		{
		    			Tps=(int)((double)TempsTour/10+0.5);
						secondes = Tps/10;			
			    		if (secondes<59)
						{
			    			TS=String.format("%1$d''%2$d",secondes,Tps%10);
						} else
						{
							TS=String.format("%1$d'%2$02d''%3$d",secondes/60,secondes%60,Tps%10);
						}
			    		if (Lap1)
						{
			    			Intermediaires.get(m_indiceint).m_Chrono=TS;
						} else
						{
							Intermediaires.get(m_indiceint).m_ChronoBis=TS;
						}
			    		TempsTour=0;			    		
		    		}
		    		
		    		t1.wHour=t2.wHour;
		    		t1.wMinute=t2.wMinute;
		    		t1.wSecond=t2.wSecond;
		    		t1.wCentiseconds=t2.wCentiseconds;
		    		
		    		m_indiceint++;
		    		if (m_indiceint>Intermediaires.size()-1)
					{
						m_indiceint=0;
					}
		    		X1int=Intermediaires.get(m_indiceint).m_X1int;
					Y1int=Intermediaires.get(m_indiceint).m_Y1int;
					X2int=Intermediaires.get(m_indiceint).m_X2int;
					Y2int=Intermediaires.get(m_indiceint).m_Y2int;
		    	}
		    }
		}
	 }
	 
	 /**
	  * In miles mode, a km/h value is divided by 1.609, so 100 becomes about 62.15.
	  */
	 double ConversionMiles(double Val)
	 {
		 if (m_MilesMode)
		 {
			 Val=Val/1.609;
		 }
		 return Val;
	 }
	 
	 /**
	  * In miles mode, the value is multiplied by 3.2808399, so 1000 becomes about 3280.8.
	  */
	 double ConversionFeet(double Val)
	 {
		 if (m_MilesMode)
		 {
			 Val*=3.28083990;
		 }
		 return Val;
	 }

	/**
	 * Sets the map display options, then stores the map. Before this call, MyMap is null.
	 */
	@Override
	public void onMapReady(GoogleMap map)
	{
	        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	        map.setMyLocationEnabled(true);
	        map.setTrafficEnabled(true);
	        map.setIndoorEnabled(true);
	        map.setBuildingsEnabled(true);
	        map.getUiSettings().setZoomControlsEnabled(true);

	        MyMap=map;
	}

	protected boolean isRouteDisplayed()
	{
	    return true;
	}

	@Override
	public void onLocationChanged(Location location) {
	}
}
