/*
 * Runs a GPS lap timer. Each fix goes into a point list, from which the code builds a start line
 * (and optionally a separate finish line) across the path, detects crossings by segment
 * intersection and interpolates the crossing time. Each lap then becomes a table row, a
 * results-file line and optionally an SMS and speech. The Action button moves the Etat state
 * through line definition and timing, while onLocationChanged does the per-fix work. Eight display
 * zones show timing values, OBD readings or accelerometer peaks, and premium features depend on a
 * stored licence that the billing connection can rewrite.
 */
package com.zaldetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsMessage;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, location, spinner and speech-engine listener, so this one
 * instance receives button taps, GPS fixes, circuit choices and TTS readiness, all on the fields
 * below.
 */
public class Zaldetor extends Activity implements OnClickListener, LocationListener, OnItemSelectedListener, OnInitListener
{
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them, so each value
	 * must stay distinct.
	 */
	static final int DEFINITION_CIRCUIT=	0;
	static final int DEFINITION_CIRCUITENROULANT=	1;
	static final int PARAMETRES=			2;
	static final int BLUETOOTH_ACTIVATION = 3;
	static final int ADRESSE_GPS5HZ = 4;
	static final int ADRESSE_INTERFACEOBD = 5;
	static final int LEGENDE = 6;
	static final int PARAMOBD	= 7;
	static final int DEMANDEMAIL = 8;
	static final int VALIDATIONLICENCE = 9;
	static final int INIT_TTS = 10;

	/**
	 * Item ids of the options menu, matched in onOptionsItemSelected.
	 */
	static final int MENU_PREF		= 1;
	static final int MENU_APROPOS	= 2;
	static final int MENU_SUPP		= 3;
	static final int MENU_FERMER	= 4;
	static final int MENU_AIDE		= 5;
	static final int MENU_PARAOBD	= 7;
	static final int MENU_DEST		= 6;
	static final int MENU_LICENCE	= 9;
	static final int MENU_MAIL		= 10;
	static final int MENU_VISU		= 8;

	/**
	 * States of the Action button flow. A loop circuit goes NEUTRE, ATTENTECLICDEPART once a
	 * definition is pending, CLICDEPART on tap, then CHRONOENCOURS when a start line is built. A
	 * saved circuit starts at PRETPOURCHRONO, and taps switch between it and CHRONOENCOURS.
	 * onLocationChanged records fixes only for values from CLICDEPART to CHRONOENCOURS, so the
	 * numeric order matters.
	 */
	static final int ETAT_NEUTRE				= 0;
	static final int ETAT_ATTENTECLICDEPART		= 1;
	static final int ETAT_CLICDEPART			= 2;
	static final int ETAT_ATTENTECLICARRIVEE	= 3;
	static final int ETAT_CLICARRIVEE			= 4;
	static final int ETAT_PRETPOURCHRONO		= 5;
	static final int ETAT_CHRONOENCOURS			= 6;

	/**
	 * Zone content codes, also used as context-menu item ids. ParamZone holds one of these, an OBD
	 * PID chosen from that menu, or -1 for an empty zone.
	 */
	static final int DERNIER_TOUR	= 100;
	static final int MEILLEUR_TOUR	= 102;
	static final int VITESSE		= 103;
	static final int TEMPS			= 104;
	static final int TEMPS_AUTRE	= 105;
	static final int MSG_AUTRE		= 106;

	/**
	 * Extra keys read back from result intents; ListeBluetooth returns the device address under
	 * GPS_BT_ADRESSE for both the GPS and the OBD picker.
	 */
	public static String GPS_BT_ADRESSE = "GPS_BT_ADRESSE";
	public static String ADRESSE_MAIL	= "ADRESSE_MAIL";

	static final int NB_ZONE = 8;

	/**
	 * Content code per zone, indexed like Zone and TitreZone; onCreate sets defaults, then
	 * RestoreZone overrides them from preferences.
	 */
	int[]		ParamZone		= new int[NB_ZONE];

	TextView[]	Zone		= new TextView[NB_ZONE];
	TextView[]	TitreZone	= new TextView[NB_ZONE];
	
	LocationManager mgr = null;
	Handler			handler;
	
	/**
	 * LP holds the fixes since the current lap's reference point and is trimmed to its last fix
	 * after each completed lap; LR holds the completed laps drawn in the results table.
	 */
	ArrayList<Coordonnees> LP = new ArrayList<Coordonnees>();
	ArrayList<Resultat> LR = new ArrayList<Resultat>();

	/**
	 * Stays -1 until onCreate sets ETAT_NEUTRE, just before a saved circuit may move it on.
	 */
	int		Etat = -1;

	Spinner				listecircuit;
	ArrayAdapter<String> circuitAdapter;
	/**
	 * Swallows the selection callback the spinner fires after setAdapter, so refilling the list
	 * does not count as a user choice; it is set back to true each time the adapter is set again.
	 */
	boolean PremierItemSelected = true;
	SharedPreferences m_ZaldetorPreferences;
	/**
	 * Shared by every FranchissementLigne call: distancetotale accumulates the distance since the
	 * last start crossing, while fraction and distanceapresligne describe the latest crossing.
	 */
	InfoRetour ret = new InfoRetour();		// Resultat du croisement de polyligne

	TextView	Status;
	
	/**
	 * Start and end instants of the lap in progress, as hours, minutes, seconds and centiseconds;
	 * after each lap depart takes arrivee's values.
	 */
	CTime	depart = new CTime();
	CTime	arrivee = new CTime();

	boolean	m_FixGps;				// Variable à TRUE si la position est connue
	boolean m_DepartArriveeDifferente;	// Flag indiquant si le départ et l'arrivée sont différentes
									// Concerne les courses point à  point
	boolean m_PremierChrono;
	
	/**
	 * Peak speed of the current lap and best peak over all laps, both in km/h.
	 */
	double	m_Vmax;
	double	m_MeilleurVMax;
	/**
	 * An all-zero start line is what DefinitionConnue treats as no circuit defined.
	 */
	double	m_depX1, m_depY1, m_depX2, m_depY2;			// Coordonnées de la ligne de départ
	double	m_arrX3, m_arrY3, m_arrX4, m_arrY4;			// Coordonnées de la ligne d'arrivée
	
	double	m_lat1,m_lon1,m_alt1,m_lat2,m_lon2,m_alt2;
	double	m_lat3,m_lon3,m_lat4,m_lon4;
	
	/**
	 * Index in LP of the fix just before the start crossing, origin of the running elapsed time;
	 * -1 while the start is not yet crossed.
	 */
	int		m_IndiceTopDepart;

	/**
	 * Best lap in tenths of a second; Initialisation sets it to 999999999 so the first real lap is
	 * smaller.
	 */
	int		m_TempsMini;
	
	String	m_Circuit;

	OBD Obd;
	double VitesseCourante;

	/**
	 * Largest acceleration per axis, in g and with its sign, since the last recorded fix; the
	 * sensor callback writes them and onLocationChanged clears them after each recorded fix.
	 */
	double AccX;
	double AccY;
	double AccZ;
	boolean m_LogAccel;
	
	/**
	 * Values used for the previous fix, repeated when no sensor sample arrived in between.
	 */
	double LastAccX;
	double LastAccY;
	double LastAccZ;
	
	SensorManager	sensor;
	SensorListener	EcouteAccel;			// Ecoute des accéléromètres, retirée à la fermeture
	int				Echantillon;			// Nombre d'échantillon entre deux trames GPS

	PowerManager pm; 
	/**
	 * Full wake lock, acquired in onResume and released in onPause, keeping the screen on while
	 * the activity is in front.
	 */
	PowerManager.WakeLock wl = null;
	
	/**
	 * Texts returned by LibelleZone for the timing zones; "-" until a value exists.
	 */
	String	m_TempsTourTxt;
	String	m_MeilleurTempsTxt;
	String	m_TempsEcouleTxt;
	String	m_AutreTempsTxt;
	String	m_LibelleAutreTempsTxt;
	boolean m_Vocalisation = false;
	boolean m_MilesMode = false;
	boolean	m_AmeliorationTemps;

	/**
	 * SMS receiver, registered in onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver br = null;
	/**
	 * External GPS listener and its thread; both are null when no external link is open, and
	 * EtablirConnexionGPS(String) creates each only when it is null.
	 */
	GPS5HzListener	GPS5HzBT	= null;
	Thread ThreadGPS5Hz			= null;
	boolean	m_GpsExterne;				// GPS externe bluetooth activé
	
	/**
	 * Follows the same rules as the GPS pair above: created by EtablirConnexionOBD(String),
	 * cleared by TerminerConnexionOBD.
	 */
	OBDListener OBDBT = null;			// Récepteur OBD
	Thread ThreadOBD			= null;
	boolean m_InterfaceOBD;				// Interface OBD bluetooth
	
	/**
	 * Set by ControleLicence in onCreate and possibly changed later by the billing connection or
	 * the licence screen result; it gates zones five to eight, the zone context menu, spoken
	 * times, OBD and the external GPS.
	 */
	boolean	LicencePremium = false;		// Licence active
	
	/**
	 * Set when the translated speed label contains the French word; it picks French wording for
	 * spoken times and OBD labels.
	 */
	boolean francais = false;		// Français à TRUE
	/**
	 * Turns true on the first GPS fix, which is when the OBD link is first opened.
	 */
	boolean DemarrageGps = false;
	/**
	 * Result of the last folder scan; false disables the Action button, deletion and log mailing.
	 */
	boolean	StockageOK = true;		// Stockage OK

	Repertoire Rep;					// Gestion du répertoire des circuits

	TextToSpeech  mTts;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Création du WakeLock
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	// The wake lock is only created here; it is held from onResume on.
    	wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Zaldetor");

		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

		// Binds the store billing service; once connected, mServiceConn may rewrite the stored
		// licence fields and LicencePremium.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	  
		// The language is read from the translated speed label, not from the locale.
		if(getResources().getString(R.string.txtVitesse).indexOf("Vitesse")>=0)
			francais=true;
		else
			francais=false;

        // The licence decides ads and zone layout below, so it is checked before those views are
        // configured.
        LicencePremium = ControleLicence();
        
	    // Pub Google
	    if(!LicencePremium)
	    	PubGoogle(this);
	    else {
		    AdView view = (AdView) this.findViewById(R.id.adpub);
		    view.setVisibility(View.GONE);
	    }
	    
		// Asks the system whether TTS voice data exists; the answer comes back as INIT_TTS, where
		// mTts is created or an install is offered.
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, INIT_TTS);

		Obd = new OBD(this);
		
		handler = new Handler();
		
		// Accès aux préférences
		m_ZaldetorPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		
		Status = (TextView)findViewById(R.id.Status);

		// Default layout: last lap, elapsed time, best lap, speed, the other driver's time and
		// message, and two empty zones.
		ParamZone[0]=DERNIER_TOUR;
		ParamZone[1]=TEMPS;
		ParamZone[2]=MEILLEUR_TOUR;
		ParamZone[3]=VITESSE;
		ParamZone[4]=TEMPS_AUTRE;
		ParamZone[5]=MSG_AUTRE;
		ParamZone[6]=-1;
		ParamZone[7]=-1;
		RestoreZone();

		
		Zone[0]= (TextView)findViewById(R.id.Z1);
		Zone[1]= (TextView)findViewById(R.id.Z2);
		Zone[2]= (TextView)findViewById(R.id.Z3);
		Zone[3]= (TextView)findViewById(R.id.Z4);
		Zone[4]= (TextView)findViewById(R.id.Z5);
		Zone[5]= (TextView)findViewById(R.id.Z6);
		Zone[6]= (TextView)findViewById(R.id.Z7);
		Zone[7]= (TextView)findViewById(R.id.Z8);
		
		TitreZone[0] = (TextView)findViewById(R.id.TZ1);
		TitreZone[1] = (TextView)findViewById(R.id.TZ2);
		TitreZone[2] = (TextView)findViewById(R.id.TZ3);
		TitreZone[3] = (TextView)findViewById(R.id.TZ4);
		TitreZone[4] = (TextView)findViewById(R.id.TZ5);
		TitreZone[5] = (TextView)findViewById(R.id.TZ6);
		TitreZone[6] = (TextView)findViewById(R.id.TZ7);
		TitreZone[7] = (TextView)findViewById(R.id.TZ8);

		// Only premium users get the long-press menu for choosing zone contents; other users keep
		// four zones and lose the OBD status line.
		if(LicencePremium) {
			for(int i=0;i<NB_ZONE;i++) {
				registerForContextMenu(Zone[i]);
			}
		}
		else {
			// Seules les quatre premières zones restent visibles sans licence
			for(int i=4;i<NB_ZONE;i++) {
				Zone[i].setVisibility(View.GONE);
				TitreZone[i].setVisibility(View.GONE);
			}
			((TextView)findViewById(R.id.StatusTer)).setVisibility(View.GONE);
		}

		// Initialisation draws titles, zones and an empty table, so the zone views must be bound
		// before this call.
		findViewById(R.id.Action).setOnClickListener(this);
		Initialisation();
		listecircuit = (Spinner)findViewById(R.id.Listecircuit);

		circuitAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
		circuitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Rep = new Repertoire();		// Création du gestionnaire de répertoire
		// Actualise fills the adapter from the storage folder with names whose files end in the
		// results suffix; false means the folder could not be read, which disables
		// storage-dependent actions.
		if(!Rep.Actualise(this, circuitAdapter, ".resultat.txt", true)) {		// Mise à jour du nom des fichiers
			CarteSDInaccessible();
			StockageOK = false;
		}
		else
			StockageOK = true;

		listecircuit.setAdapter(circuitAdapter);
		listecircuit.setOnItemSelectedListener(this);

		// Temps d'un autre pilote reçu par SMS : [Zaldetor] <sujet> (<temps>)
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				for(Object pdu : (Object[]) intent.getExtras().get("pdus")) {
					String Texte = SmsMessage.createFromPdu((byte[]) pdu).getMessageBody();
					// Each message body must start with the 11-character prefix and end with ")".
					// For example "[Zaldetor] Kart 2 (1'23''5)" gives subject "Kart 2" and time
					// "1'23''5". Because the last " (" is used, parentheses inside the subject are
					// kept.
					int p = Texte.lastIndexOf(" (");
					if(Texte.startsWith("[Zaldetor] ") && p>=11 && Texte.endsWith(")")) {
						AfficheAutreTemps(Texte.substring(11, p), Texte.substring(p+2, Texte.length()-1));
						AfficheZoneParametrable();
					}
				}
			}
		};
		// Stays registered until onDestroy.
		registerReceiver(br, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		Etat=ETAT_NEUTRE;

		// Speech and unit options; they are read again after the settings screen returns.
		m_Vocalisation = m_ZaldetorPreferences.getBoolean("Vocalisation", true);
		m_MilesMode = m_ZaldetorPreferences.getBoolean("MilesMode", false);

		// The preselected circuit is dropped when its results file cannot be opened.
		m_Circuit = m_ZaldetorPreferences.getString("circuit", "");		// Nom du circuit pré-selectionné
		if(!FichierExiste(m_Circuit))
			m_Circuit= "";
		
		m_LogAccel = m_ZaldetorPreferences.getBoolean("LogAccel", false);
		if(m_LogAccel) {	// Lecture des accéléromètres si l'écoute est demandée
			
			// Registered only when accelerometer logging is on; onDestroy unregisters it only if
			// sensor was set here.
			sensor = (SensorManager) this.getSystemService(SENSOR_SERVICE);
			sensor.registerListener(EcouteAccel = new SensorListener() {
				
				@Override
				public void onSensorChanged(int sensor, float[] values) {

					if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
						// Keeps, per axis, the sample with the largest magnitude since the last
						// fix: 0.2 g then -0.5 g on X leaves -0.5. The same value goes into the
						// Obd.LastValeur slot found for code 19, 20 or 21, so zones set to those
						// codes show it.
						if(Math.abs(values[0]/ACCELERATION_G)>Math.abs(AccX)) {
							Obd.LastValeur[Obd.TrouveIndiceObd(19)] =
							AccX = values[0]/ACCELERATION_G;
						}
						if(Math.abs(values[1]/ACCELERATION_G)>Math.abs(AccY)) {
							Obd.LastValeur[Obd.TrouveIndiceObd(20)] =
							AccY = values[1]/ACCELERATION_G;
						}
						if(Math.abs(values[2]/ACCELERATION_G)>Math.abs(AccZ)) {
							Obd.LastValeur[Obd.TrouveIndiceObd(21)] =
							AccZ = values[2]/ACCELERATION_G;
						}
						
						Echantillon++;
					} 
				}
				
				@Override
				public void onAccuracyChanged(int sensor, int accuracy) {
				}
			}, 
			SensorManager.SENSOR_DELAY_NORMAL);
		}			
		
		// Writes default storage preferences when none exist yet.
		InitialisationStockageEtRepertoire();

		// If the saved circuit is in the list it is selected, and a loaded start line makes the
		// timer ready at once; if it is not in the list but a definition was pending, the flow
		// resumes at the start-tap state.
		if(m_Circuit!="") {
// Le circuit demandée est-il encore en stock ?
			int Indice = circuitAdapter.getPosition(m_Circuit);
			if(Indice>=0)
			{
				listecircuit.setSelection(Indice);
			if(LireLigneDepart(m_Circuit))
			{
				Etat=ETAT_PRETPOURCHRONO;
			}
			} else {
				if(m_ZaldetorPreferences.getBoolean("adefinir", false))
					Etat=ETAT_ATTENTECLICDEPART;
			}		
		}
		// Button text and enabled state have to be refreshed after every change of Etat or of the
		// fix and storage flags.
		ActualiserBouton();
	}

	void PubGoogle(Activity A) {

		// Initialises the ads SDK with the app id, then loads one banner into the layout's ad
		// view.
		MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
	   
	    AdView view = (AdView)A.findViewById(R.id.adpub);
	    AdRequest requete = new AdRequest.Builder().build();
	    view.loadAd(requete);
	}
	
    /**
     * Returns the flag stored when a store purchase was confirmed; it also refreshes
     * m_ZaldetorPreferences as a side effect.
     */
    private boolean EstLicenceGoogle(){
    		
		m_ZaldetorPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		return m_ZaldetorPreferences.getBoolean("Google", false);
	}
	
	/**
	 * Grants the licence through the stored store flag, or when the stored code matches a key
	 * computed from the device id with either the stored payment id or the stored e-mail; any
	 * missing or too short input gives false.
	 */
	private boolean ControleLicence() {
		
		if(EstLicenceGoogle())
			return true;

// Identifiant de l'appareil
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		// Falls back to the secure Android id when telephony gives no device id.
		String IDAndroid = mTelephonyMgr.getDeviceId();
		if(IDAndroid==null)
		{
			IDAndroid = Settings.Secure.getString(getBaseContext().getContentResolver(),android.provider.Settings.Secure.ANDROID_ID); 
		}
		if(IDAndroid==null)
			return false;

		SharedPreferences ZaldetorPreferences;
		ZaldetorPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String email = ZaldetorPreferences.getString("Email", "");
		String Cle = ZaldetorPreferences.getString("Code", "");
		String IDPaypal = ZaldetorPreferences.getString("Paypal", "");
		
		// The e-mail path reads characters 8 to 12 of the id and 0 to 4 of the e-mail, so these
		// length checks also guard those lookups.
		if(IDAndroid.length()<15)
			return false;

		if(email.length()<5)
			return false;

// Licence identifié via le canal Paypal	
		if (IDPaypal.length() > 10)
		{
			// The key from infopremium.CalculeCle for this payment id and device must equal the
			// stored code exactly.
			String CleCalculee = infopremium.CalculeCle(IDPaypal, IDAndroid);
			if(Cle.contentEquals(CleCalculee))
				return true;
		}
		
// Licence identifiée via le canal Email

		if(email.length()<5)
			return false;

		// Produits calculés en entier puis étendus en long
		long CoupleAndroid = IDAndroid.charAt(8) * IDAndroid.charAt(9) * IDAndroid.charAt(10)
				* IDAndroid.charAt(11) * IDAndroid.charAt(12);
		// Character products are multiplied as int, the two are combined with XOR, and the result
		// is compared in uppercase hexadecimal without leading zeros.
		long Couple = email.charAt(0) * email.charAt(1) * email.charAt(2) * email.charAt(3) * email.charAt(4)
				^ CoupleAndroid;

		String CleCalculee = String.format(Locale.US,"%1$X",Couple);
		if(Cle.contentEquals(CleCalculee))
			return true;

		return false;
	}
	
	/**
	 * Runs its body only on first use, when no medium name is saved: it stores the default medium,
	 * turns trip logging on and sets the folder name if that is missing too.
	 */
	void InitialisationStockageEtRepertoire()
	{
		String Externe = m_ZaldetorPreferences.getString("NomSupportExterne", "");
		if(Externe=="")
		{
			Editor editor = m_ZaldetorPreferences.edit();
			Externe = "/sdcard";
			editor.putString("NomSupportExterne", Externe);
			editor.putBoolean("EnregistrerTrajet", true);
			Externe = m_ZaldetorPreferences.getString("RepertoireStockage", "");
			if(Externe=="")
			{
				editor.putString("RepertoireStockage", "Zaldetor");
			}
			editor.commit();
		}
	}
	
	/*************************************************************
	 * 
	 * Méthode		: Initialisation
	 * Description	: Initialise l'application à la sélection d'un nouveau circuit
	 * 
	 *************************************************************/
	void Initialisation() {
		m_Circuit="";		
		// removeAll with the list itself empties it, since every element is found in the argument.
		LP.removeAll(LP);
		LR.removeAll(LR);
		
		m_depX1 = m_depX2 = 0;
		m_depY1 = m_depY2 = 0;
		m_arrX3 = m_arrX4 = 0;
		m_arrY3 = m_arrY4 = 0;
		
		m_lat1 = m_lat2 = m_lat3 = m_lat4 = 0; 
		m_lon1 = m_lon2 = m_lon3 = m_lon4 = 0;
		m_alt1 = m_alt2 = 0;
		Etat=ETAT_NEUTRE;
		m_DepartArriveeDifferente = false;
		
		m_PremierChrono = true;
		
		m_MeilleurVMax = m_Vmax = 0;
		
		// "-" is what the zones show until a value exists.
		m_TempsTourTxt=m_MeilleurTempsTxt=m_TempsEcouleTxt=m_AutreTempsTxt=m_LibelleAutreTempsTxt="-";
		m_AmeliorationTemps = false;
		
		m_FixGps = false;
		
		m_IndiceTopDepart = -1;
		// Sentinel larger than any real lap, so the first finished lap becomes the best.
		m_TempsMini = 999999999;

		// Redraws titles, values and the table; LR was just emptied, so the table comes out empty.
		AfficheTitreZoneParametrable();
		AfficheZoneParametrable();
		AfficheTableau(0);
		
        AccX = AccY = AccZ = 0;
        
        LastAccX = LastAccY = LastAccZ = 0;
        
		Echantillon = 0;
		
		VitesseCourante = 0;
	}

	/*************************************************************
	 * 
	 * Méthode		: onCreateOptionsMenu
	 * 
	 *************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_PREF,  0, getResources().getString(R.string.txtPreference));
		// The licence entry is offered only to users without premium.
		if(!LicencePremium)
			menu.add(0, MENU_LICENCE,  0, getResources().getString(R.string.txtLicence));

    	menu.add(0, MENU_VISU,0, getResources().getString(R.string.txtVisualisation));
    	menu.add(0, MENU_DEST,0, getResources().getString(R.string.txtDestinataire));
    	menu.add(0, MENU_APROPOS,0, getResources().getString(R.string.txtApropos));
    	menu.add(0, MENU_FERMER,0, getResources().getString(R.string.txtFermeture));
    	menu.add(0, MENU_PARAOBD,0, getResources().getString(R.string.txtParamOBD));
    	menu.add(0, MENU_AIDE,0, getResources().getString(R.string.txtAide));
		menu.add(0, MENU_MAIL,  0, getResources().getString(R.string.txtMaillog));
		menu.add(0, MENU_SUPP,  0, getResources().getString(R.string.txtSupprimer));
		return super.onCreateOptionsMenu(menu);
	}

	/*************************************************************
	 * 
	 * Méthode		: onOptionsItemSelected
	 * 
	 *************************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case MENU_FERMER:
			finish();
			return true;
		case MENU_AIDE:
			VisiterWeb();
			return true;

		case MENU_APROPOS:
			{
				Intent i = new Intent(Zaldetor.this, APropos.class);
				i.putExtra("Premium", LicencePremium);
				startActivity(i);
			}
			return true;
			
		case MENU_PREF:
			// Both links are closed before the settings screen opens; the PARAMETRES result
			// reopens them according to the new settings.
			TerminerConnexionGPS();
			TerminerConnexionOBD();
			startActivityForResult(new Intent(Zaldetor.this,Parametres.class),PARAMETRES);
			return true;
			
		case MENU_SUPP:
			SuppressionFichier();
			return true;
			
		case MENU_PARAOBD:
			// Premium-only entries send other users to the licence screen, whose result runs
			// ControleLicence again.
			if(!LicencePremium)
			InfoFonctionPremium();
			else {
				TerminerConnexionOBD();
				startActivityForResult(new Intent(Zaldetor.this,Testobd.class),PARAMOBD);
			}
			return true;
			
		case MENU_LICENCE:
			{
				InfoFonctionPremium();
			}
			return true;

		case MENU_DEST:
			if(!LicencePremium)
				InfoFonctionPremium();
			else 
				startActivity(new Intent(Zaldetor.this,Choixdestinataire.class));
			return true;
			
		case MENU_MAIL:
		{
			if(!LicencePremium)
				InfoFonctionPremium();
			else
			{
				// Mailing needs readable storage; otherwise this entry does nothing.
				if(StockageOK)
				{
					startActivityForResult(new Intent(this,Envoilog.class), DEMANDEMAIL);
				}
			}
		}
			return true;

		case MENU_VISU:
		{
			if(!LicencePremium)
			InfoFonctionPremium();
			else {
				startActivity(new Intent(Zaldetor.this,Visualisation.class));
			}
		}
			return true;
		
		}	
		return super.onOptionsItemSelected(item);
	}

	/*************************************************************
	 * 
	 * Méthode		: onCreateContextMenu
	 * 
	 *************************************************************/
	int IndiceZone;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {

		switch (v.getId()) {
		case R.id.Z1:
			IndiceZone=0;
			break;
		case R.id.Z2:
			IndiceZone=1;
			break;
		case R.id.Z3:
			IndiceZone=2;
			break;
		case R.id.Z4:
			IndiceZone=3;
			break;
		case R.id.Z5:
			IndiceZone=4;
			break;
		case R.id.Z6:
			IndiceZone=5;
			break;
		case R.id.Z7:
			IndiceZone=6;
			break;
		case R.id.Z8:
			IndiceZone=7;
			break;
		}
		menu.add(0,DERNIER_TOUR,0,getResources().getString(R.string.txtDernierTour));
		menu.add(0,MEILLEUR_TOUR,0,getResources().getString(R.string.txtMeilleurTour));
		menu.add(0,VITESSE,0,getResources().getString(R.string.txtVitesse));
		menu.add(0,TEMPS,0,getResources().getString(R.string.txtTemps));
		menu.add(0,TEMPS_AUTRE,0,getResources().getString(R.string.txtToutAutre));
		menu.add(0,MSG_AUTRE,0,getResources().getString(R.string.txtMsgAutre));
	
		// Item ids are the zone codes and each configured PID, so onContextItemSelected stores the
		// chosen id directly as the zone's content.
		Obd.Init(false);
		for(int i=0;i<Obd.nb_PID;i++)
		{
			menu.add(0,Obd.PIDs[i],0,Obd.DonneLibelle(Obd.PIDs[i],francais));
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/*************************************************************
	 * 
	 * Méthode		: onContextItemSelected
	 * 
	 *************************************************************/
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Saved under key "zoneN" (for example "zone3"), which RestoreZone reads at the next
		// start.
		ParamZone[IndiceZone]=item.getItemId();
		SauveZone(IndiceZone,ParamZone[IndiceZone]);
		AfficheZoneParametrable();
		AfficheTitreZoneParametrable();
		
		return true;
	}

	/**
	 * Fixed codes map to translated labels, -1 shows "-", and any other code is an OBD PID shown
	 * as label followed by its unit in parentheses.
	 */
	String TitreZone(int Par,boolean Francais)
	{
		String Des;
		switch(Par)
		{
		case MSG_AUTRE:
			Des=getResources().getString(R.string.txtMsgAutre);
			break;
		case TEMPS:
			Des=getResources().getString(R.string.txtTemps);
			break;
		case DERNIER_TOUR:
			Des=getResources().getString(R.string.txtDernierTour);
			break;
		case MEILLEUR_TOUR:
			Des=getResources().getString(R.string.txtMeilleurTour);
			break;
		case TEMPS_AUTRE:
			Des=getResources().getString(R.string.txtToutAutre);
			break;
		case VITESSE:
			Des=getResources().getString(R.string.txtVitesse);
			break;
		case -1:
			Des="-";
			break;
		default:
			Des=Obd.DonneLibelle(Par,Francais)+"("+Obd.DonneUnite(Par)+")";
			break;
		}
		return Des;
	}
	
	void AfficheTitreZoneParametrable() {

		for(int i=0;i<NB_ZONE;i++)
		{
			TitreZone[i].setText(TitreZone(ParamZone[i],francais));
			Zone[i].setBackgroundColor(Color.BLACK);
			Zone[i].setTextColor(Color.WHITE);
		}
	}

	
	/**
	 * Speed and PID 13 go through the miles conversion, codes from 19 upward keep two decimals,
	 * other PIDs are rounded, and a PID that TrouveIndiceObd cannot find shows "-".
	 */
	String LibelleZone(int Par)
	{
		String Libelle;

		switch(Par)
		{
		case MSG_AUTRE:
			Libelle=m_LibelleAutreTempsTxt;
			break;
		case TEMPS:
			Libelle=m_TempsEcouleTxt;
			break;
		case DERNIER_TOUR:
			Libelle=m_TempsTourTxt;
			break;
		case MEILLEUR_TOUR:
			Libelle=m_MeilleurTempsTxt;
			break;
		case TEMPS_AUTRE:
			Libelle=m_AutreTempsTxt;
			break;
		case VITESSE:
			// VitesseCourante is in km/h: 90 shows "90", or "56" in miles mode (90 / 1.609 =
			// 55.9).
			Libelle=String.format(Locale.US,"%1$.0f",ConversionMiles(VitesseCourante));
			break;
		case -1:
			Libelle="-";
			break;
		default:
			if(Obd.TrouveIndiceObd(Par)>=0) {
				if(Par==13)
					Libelle=String.format(Locale.US,"%1$.0f",ConversionMiles(Obd.LastValeur[Obd.TrouveIndiceObd(Par)]));
				else if(Par>=19)
					Libelle=String.format(Locale.US,"%1$.2f",Obd.LastValeur[Obd.TrouveIndiceObd(Par)]);
				else  	
					Libelle=String.format(Locale.US,"%1$.0f",Obd.LastValeur[Obd.TrouveIndiceObd(Par)]);
			
			}
			else
				Libelle="-";
			break;
		}
		return Libelle;
	}
	
	void AfficheZoneParametrable() {
		for(int i=0;i<NB_ZONE;i++)
		{
			Zone[i].setText(LibelleZone(ParamZone[i]));
			// The last-lap zone turns green after a new best lap and red otherwise.
			if(ParamZone[i]==DERNIER_TOUR)
			{
				if(m_AmeliorationTemps)
				{
					Zone[i].setBackgroundColor(Color.GREEN);
					Zone[i].setTextColor(Color.BLACK);
				}
				else
				{
					Zone[i].setBackgroundColor(Color.RED);
					Zone[i].setTextColor(Color.WHITE);
				}
			}
		}
	}
	
	/**
	 * Stores another driver's time from an SMS. Premium users then hear the message label, the
	 * subject, the time label and the time read out by LectureTemps; other users hear a premium
	 * notice.
	 */
	void AfficheAutreTemps(String Titre,String Temps)
	{
		m_AutreTempsTxt= Temps;
		m_LibelleAutreTempsTxt=Titre;

		if(m_Vocalisation && mTts!=null)
		{
			if(LicencePremium)
			{
				String Vocalisation=getResources().getString(R.string.txtMsgAutre);
				mTts.speak(Vocalisation, TextToSpeech.QUEUE_ADD, null);

				mTts.speak(Titre, TextToSpeech.QUEUE_ADD, null);

				Vocalisation=getResources().getString(R.string.txtToutAutre);
				mTts.speak(Vocalisation, TextToSpeech.QUEUE_ADD, null);
				
				LectureTemps(Temps);
			}
			else
			{
				String Vocalisation=getResources().getString(R.string.txtVocalisationPremium);
				mTts.speak(Vocalisation, TextToSpeech.QUEUE_ADD, null);
			}
		}
	}
	
	/**
	 * Removes all eight zone keys, so the next RestoreZone keeps the default layout.
	 */
	void SupprimerTouteZone()
	{
		Editor editor = m_ZaldetorPreferences.edit();
		for(int i=0;i<NB_ZONE;i++)
		{
			editor.remove(String.format(Locale.US, "zone%1$d", i));
		}
		editor.commit();
	}
	
	void SauveZone(int Numero,int Valeur)
	{
		String cle = String.format(Locale.US, "zone%1$d", Numero);
		Editor editor = m_ZaldetorPreferences.edit();
		editor.putInt(cle, Valeur);
		editor.commit();
		
	}
	
	void RestoreZone()
	{
		for(int i=0;i<NB_ZONE;i++)
		{
			String cle = String.format(Locale.US,"zone%1$d",i);
			int Valeur = m_ZaldetorPreferences.getInt(cle, -1);
			// Only positive saved values replace defaults, so a stored 0 or -1 leaves the zone's
			// default in place.
			if(Valeur>0)
				ParamZone[i]=Valeur;
		}
	}
	
	/*************************************************************
	 * 
	 * Méthode		: SuppressionFichier
	 * Description	: Suppression du résultat en cours après demande de confirmation dans une boîte modale.
	 * 
	 *************************************************************/
	void SuppressionFichier() {
        if(!StockageOK)
			return;		// La carte SD n'est pas disponible
            
		String Oui = getResources().getString(R.string.txtOui);
		String Non = getResources().getString(R.string.txtNon);
		String Question = getResources().getString(R.string.txtQuestionSupprimerCircuit);

		// Acts on the circuit saved in preferences, not on the spinner's current entry.
		m_Circuit = m_ZaldetorPreferences.getString("circuit", "");
		if(FichierExiste(m_Circuit))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(Question+" "+m_Circuit+" ?")
			.setCancelable(false)
			.setPositiveButton(Oui, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// Same folder rule as the other file methods: medium name plus folder name
					// when external storage is chosen, the app's fixed data folder otherwise.
					Boolean Externe = m_ZaldetorPreferences.getBoolean("StockageExterne", false);
					String nom = m_ZaldetorPreferences.getString("NomSupportExterne", "");
					String Repertoire = m_ZaldetorPreferences.getString("RepertoireStockage", "");
					String Nom;
					
					if(Externe)
					{
						Nom = nom+"/"+Repertoire;
					}
					else
					Nom = "/data/data/com.zaldetor";
					File fichier = new File(Nom,m_Circuit+ ".resultat.txt");

					// The log file and the preferences are touched only when the results file was
					// really deleted.
					if(fichier.delete())
					{
							File log = new File(Nom,m_Circuit+ ".log.txt");
							log.delete();
							
							SharedPreferences.Editor editor = m_ZaldetorPreferences.edit();
							editor.putString("circuit", "");
							editor.commit();
							
							// Timing state is reset, then the list is rescanned and attached
							// again; PremierItemSelected swallows the selection event that
							// setAdapter triggers.
							Initialisation();
							
							if(!Rep.Actualise(getApplicationContext(), circuitAdapter, ".resultat.txt", true)) {
								CarteSDInaccessible();
								StockageOK = false;
							}
							else
								StockageOK = true;

							PremierItemSelected = true;
							listecircuit.setAdapter(circuitAdapter);
							
							ActualiserBouton();
					}
				}
			})
			.setNegativeButton(Non, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.create().show();
		}
	}

	@Override
	public void onClick(View arg0) {
		if(arg0.getId()==R.id.Action) 
		{
			// In the neutral state the button opens the on-the-road definition screen instead of
			// timing; "adefinir" is cleared first, so only that screen can set it.
			if(Etat==ETAT_NEUTRE)
			{
				Editor editor = m_ZaldetorPreferences.edit();
				editor.putBoolean("adefinir", false);
				editor.commit();
				startActivityForResult(new Intent(Zaldetor.this,DefinitioncircuitEnRoulant.class),DEFINITION_CIRCUITENROULANT);
			}
			else if(Etat==ETAT_ATTENTECLICDEPART)
			{
				// The start line itself is built on the next fix, in onLocationChanged.
				Etat = ETAT_CLICDEPART;
				ActualiserBouton();
			}
			else if(Etat==ETAT_ATTENTECLICARRIVEE)
			{
				Etat=ETAT_CLICARRIVEE;
				ActualiserBouton();
				
				// Tries to build the finish line at once from the recorded fixes; if no fix lies
				// far enough away, the state stays CLICARRIVEE and each later fix retries.
				if(GenereLigneArrivee()) {
					EnregistreLigneDepartArrivee();
					Etat=ETAT_CHRONOENCOURS;
					ActualiserBouton();
				}
			}
			else if(Etat==ETAT_CHRONOENCOURS)
			{
				// Stopping keeps the circuit lines, so the next tap resumes timing on the same
				// circuit.
				Etat=ETAT_PRETPOURCHRONO;
				
				ActualiserBouton();
			}
			else if(Etat==ETAT_PRETPOURCHRONO)
			{
				Etat=ETAT_CHRONOENCOURS;
				
				ActualiserBouton();
			}
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Arrays indexed by PID, used only in the OBD legend exchange below.
		boolean[]ParamAffichable=new boolean[OBD.MAXVALOBD];
		boolean[]AfficherParam=new boolean[OBD.MAXVALOBD];

		if(requestCode == DEFINITION_CIRCUITENROULANT)
		{
			if(resultCode==RESULT_OK)
			{
				Initialisation();
				
				// The definition screen sets "adefinir" when the lines are to be placed by tapping
				// while driving, and "arriveedifferente" when the finish differs from the start.
				if(m_ZaldetorPreferences.getBoolean("adefinir", false)) {
					m_DepartArriveeDifferente=m_ZaldetorPreferences.getBoolean("arriveedifferente", false);
					Etat=ETAT_ATTENTECLICDEPART;
				}
				else
					Etat=ETAT_NEUTRE;
				ActualiserBouton();
			}
		}
		else if(requestCode == DEFINITION_CIRCUIT)
		{
			// The other screen may have changed preferences and files, so the list and the
			// selected circuit name are reloaded before the state is chosen.
			m_ZaldetorPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			if(!Rep.Actualise(this,circuitAdapter, ".resultat.txt", true)) {		// Mise à jour du nom des fichiers
				CarteSDInaccessible();
				StockageOK = false;
			}
			else
				StockageOK = true;
		
			PremierItemSelected = true;
			listecircuit.setAdapter(circuitAdapter);

			m_Circuit = m_ZaldetorPreferences.getString("circuit", "");
			if(!FichierExiste(m_Circuit))
				m_Circuit= "";

			if(m_Circuit != "") {
				int Indice = circuitAdapter.getPosition( m_Circuit);
				listecircuit.setSelection(Indice);
				if(LireLigneDepart(m_Circuit)) {
					Etat=ETAT_PRETPOURCHRONO;
					ActualiserBouton();
				} else {
					Etat=ETAT_NEUTRE;
					ActualiserBouton();
				}
			} else {
				Etat=ETAT_NEUTRE;
				ActualiserBouton();
			}
		}
		else if(requestCode == PARAMETRES)
		{
			// Settings may change units, storage folder or devices, so timing state is reset and
			// the list rebuilt before devices are chosen.
			Initialisation();
		
			m_Vocalisation = m_ZaldetorPreferences.getBoolean("Vocalisation", true);
			m_MilesMode = m_ZaldetorPreferences.getBoolean("MilesMode", false);
			
			if(!Rep.Actualise(getApplicationContext(), circuitAdapter, ".resultat.txt", true))
			{
				CarteSDInaccessible();
				StockageOK = false;
			}
			else
				StockageOK = true;

			PremierItemSelected = true;
			listecircuit.setAdapter(circuitAdapter);

			ActualiserBouton();
			
			// Creates the external folder now, so later file writes find it.
			boolean Externe = m_ZaldetorPreferences.getBoolean("StockageExterne", false);
			if(Externe)
			{
				String nom = m_ZaldetorPreferences.getString("NomSupportExterne", "");
				String Repertoire = m_ZaldetorPreferences.getString("RepertoireStockage", "");
				String Nom = nom+"/"+Repertoire;

				File path = new File(Nom);
				path.mkdirs();		// Création du répertoire
			}
			
			// Device choice chain: the external GPS picker (ADRESSE_GPS5HZ) comes first and its
			// result opens the OBD picker when OBD is on; without an external GPS the OBD picker
			// opens directly.
			m_GpsExterne = m_ZaldetorPreferences.getBoolean("GPS5Hz", false);
			if(m_GpsExterne)
			{
				if (!LicencePremium)
				{
					InfoFonctionPremium();
				}
				else
				{
					Intent serverIntent = new Intent(this, ListeBluetooth.class);
					serverIntent.putExtra("Titre",getResources().getText(R.string.txtChoixGPS));
					startActivityForResult(serverIntent, ADRESSE_GPS5HZ);
				}
			}
			else
			{
				m_InterfaceOBD = m_ZaldetorPreferences.getBoolean("InterfaceOBD", false);
				if(m_InterfaceOBD)
				{
					if (!LicencePremium)
					{
						InfoFonctionPremium();
					}
					else
					{
						Intent serverIntent = new Intent(this, ListeBluetooth.class);
						serverIntent.putExtra("Titre",getResources().getText(R.string.txtChoixOBD));
						startActivityForResult(serverIntent, ADRESSE_INTERFACEOBD);
					}
				}
			}
		}
		else if(requestCode==BLUETOOTH_ACTIVATION)
		{
			// Bluetooth enabling has finished or was refused; for premium users, each enabled
			// device with a saved address is connected.
			if (!LicencePremium)
			{
				InfoFonctionPremium();
			}
			else
			{
				if (m_GpsExterne) {
					String Adresse = m_ZaldetorPreferences.getString("IDGPS5Hz", "");
					if(!Adresse.isEmpty()) {
						EtablirConnexionGPS(Adresse);
					}
				}
				if (m_InterfaceOBD) {
					String Adresse = m_ZaldetorPreferences.getString("IDOBD", "");
					if (!Adresse.isEmpty()) {
						EtablirConnexionOBD(Adresse);
					}
				}
			}
		}
		else if(requestCode==ADRESSE_GPS5HZ)
		{
			if (resultCode == Activity.RESULT_OK) {
				// The address is stored even when empty, and the connection is attempted with it.
				String Adresse = data.getStringExtra(GPS_BT_ADRESSE);
				if(Adresse==null)
					Adresse="";
				
				SharedPreferences.Editor editor = m_ZaldetorPreferences.edit();
				editor.putString("IDGPS5Hz", Adresse);
				editor.commit();
				EtablirConnexionGPS(Adresse);
			}
			m_InterfaceOBD = m_ZaldetorPreferences.getBoolean("InterfaceOBD", false);
			if(m_InterfaceOBD)
			{
				if (!LicencePremium)
				{
					InfoFonctionPremium();
				}
				else
				{
					Intent serverIntent = new Intent(this, ListeBluetooth.class);
					serverIntent.putExtra("Titre",getResources().getText(R.string.txtChoixOBD));
					startActivityForResult(serverIntent, ADRESSE_INTERFACEOBD);
				}
			}
		}
		else if(requestCode==ADRESSE_INTERFACEOBD)
		{
			if (resultCode == Activity.RESULT_OK) {
				String Adresse = data.getStringExtra(GPS_BT_ADRESSE);
				if (Adresse == null)
					Adresse = "";
				
				SharedPreferences.Editor editor = m_ZaldetorPreferences.edit();
				editor.putString("IDOBD", Adresse);
				editor.commit();

				// Input for the legend screen: ParamAffichable marks the PIDs the user may pick,
				// AfficherParam those already configured. Slot 0 (speed, taken from GPS) and slots
				// 18 to 21 are not offered.
				for(int i=0;i<OBD.MAXVALOBD;i++)
				{
					ParamAffichable[i]=true;
				}
				for(int i=0;i<Obd.nb_PID;i++)
				{
					AfficherParam[Obd.PIDs[i]]=true;
				}
				
				ParamAffichable[0]=false;	// Le PID de la vitesse est obtenue par le GPS
				ParamAffichable[18]=false;
				ParamAffichable[19]=false;
				ParamAffichable[20]=false;
				ParamAffichable[21]=false;
				
				Intent i = new Intent(Zaldetor.this, Legende.class);
				i.putExtra("ParamAffichable", ParamAffichable);
				i.putExtra("AfficherParam", AfficherParam);
				i.putExtra("TraceCircuit", false);
				startActivityForResult(i, LEGENDE);
			}
		}
		else if(requestCode==LEGENDE)
		{
			if (resultCode == Activity.RESULT_OK) {
				AfficherParam = data.getBooleanArrayExtra("AfficherParam");
				String ListPID = "";
				// Joins the selected indices into a comma list such as "4,12,13"; the last three
				// slots of the array are never written.
				for(int i=0;i<OBD.MAXVALOBD-3;i++)
				{
					if(AfficherParam[i]) {
						if (ListPID != "")
							ListPID += ",";
						ListPID += String.format(Locale.US, "%1$d", i);
					}
				}
				SharedPreferences.Editor editor = m_ZaldetorPreferences.edit();
				editor.putString("LISTPID", ListPID);
				editor.commit();
				EtablirConnexionOBD();
			}
		}
		else if(requestCode==PARAMOBD)
		{
			// The OBD link was closed before the test screen started, so it is reopened here.
			EtablirConnexionOBD();
		}
		else if(requestCode==DEMANDEMAIL)
		{
			if (resultCode == Activity.RESULT_OK) {
				String Adresse = data.getStringExtra(ADRESSE_MAIL);
				if(Adresse!=null)
					EnvoyerParEmail(Adresse);
			}
		}
		else if(requestCode==VALIDATIONLICENCE)
		{
			if (resultCode == Activity.RESULT_OK) {
				LicencePremium=ControleLicence();
			}
		}
		else if (requestCode == INIT_TTS)
		{
			// A passing voice check creates the engine with this activity as listener, so onInit
			// runs when it is ready; otherwise the installer opens and mTts stays null, which
			// keeps speech off.
			if(resultCode==TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)	// Moteur TTS par défaut trouvé
			{
				mTts = new TextToSpeech(this, this);
			}
			else
			{
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// GPS is started on every resume, while the wake lock is the only thing onPause undoes.
		EtablirConnexionGPS();
		if(wl!=null)
			wl.acquire();
	}

	@Override
	protected void onPause() {
        super.onPause();

        if(wl!=null)
        wl.release();
	}

	@Override
	protected void onDestroy() {
		// Links are closed before super.onDestroy; the receiver, sensor listener and billing
		// binding are released after it.
		TerminerConnexionGPS();
		TerminerConnexionOBD();
		super.onDestroy();
		if(br!=null)
			unregisterReceiver(br);
		if(sensor!=null)
			sensor.unregisterListener(EcouteAccel);

	    if(mServiceConn != null)
	        unbindService(mServiceConn);

	}

	
	
	public void onLocationChanged(Location location) {

		// Any fix marks the position as known, which enables the button in the waiting and timing
		// states.
		m_FixGps=true;
		ActualiserBouton();
		
  		// Heure
		Time time=new Time();
		// getTime is in milliseconds; a value ending in 567 gives centisecond 56.
		int centisecond = (int)(location.getTime()%1000)/10;		// En centièmes, comme Coordonnees et CTime
        
        // The OBD link is opened on the first fix only.
        if(!DemarrageGps)
        {
        	DemarrageGps = true;
        	EtablirConnexionOBD();
        }
		
		time.set(location.getTime());
		// Status line such as "12:41:18:56 / 45.12345, 5.12345 (230 m)".
		String textStatus = String.format(Locale.US,"%1$02d:%2$02d:%3$02d:%4$02d / %5$.5f, %6$.5f (%7$.0f m)",
				time.hour,time.minute,time.second,centisecond,location.getLatitude(),location.getLongitude(),location.getAltitude()	);
		Status.setText(textStatus);

		// getSpeed is in m/s: 25 m/s gives 90 km/h.
		VitesseCourante = location.getSpeed()*3.6;
	    AfficheZoneParametrable();

		// Fixes are recorded in every state from CLICDEPART to CHRONOENCOURS, PRETPOURCHRONO
		// included, but log lines are written only while timing.
		if(Etat>=ETAT_CLICDEPART && Etat<= ETAT_CHRONOENCOURS)
		{
			double[] Val = new double[OBD.MAXVALOBD];
			Val[0] = location.getSpeed()*3.6;
				
			// All three at zero means no sensor sample came since the last fix, or logging is off,
			// so the previous peaks are reused.
			if(AccX==0 && AccY==0 && AccZ==0) {
				AccX = LastAccX;
				AccY = LastAccY;
				AccZ = LastAccZ;
			}
				
			// Val is indexed by PID: slot 0 holds GPS speed, slots 19 to 21 hold accelerations,
			// and each configured PID copies the latest OBD reading.
			if(m_InterfaceOBD) {
				for (int i = 0; i < Obd.nb_PID; i++) {
					Val[Obd.PIDs[i]] = Obd.LastValeur[i];
				}
			}
			Val[19]=AccX;
			Val[20]=AccY;
			Val[21]=AccZ;
				
			LastAccX = AccX;
			LastAccY = AccY;
			LastAccZ = AccZ;
				
			Coordonnees pos = new Coordonnees(
				location.getLatitude(), 
				location.getLongitude(), 
				location.getAltitude(),
				
				time.hour,
				time.minute,
				time.second,
				centisecond,
				
				Val
				);

			LP.add(pos);
				
			if(Etat==ETAT_CHRONOENCOURS)
				AjouteLigneLog(pos,0);
				
			// Peaks restart for the next interval between fixes.
			AccX = AccY = AccZ = 0;
				
			Echantillon = 0;

			if(Etat==ETAT_CLICDEPART) 
			{
				// Once a start line exists, a separate finish waits for another tap; otherwise the
				// finish copies the start line, the results file is rewritten, timing begins and
				// both line ends are logged.
				if(GenereLigneDepart()) {
					if(m_DepartArriveeDifferente)
					{
						Etat=ETAT_ATTENTECLICARRIVEE;
					}
					else
					{
						m_arrX3 = m_depX1;
						m_arrY3 = m_depY1;
						m_arrX4 = m_depX2;
						m_arrY4 = m_depY2;
						
						EnregistreLigneDepartArrivee();
				
						Etat=ETAT_CHRONOENCOURS;
								
						// Enregistrement des messages de départ et d'arrivée			
						double X;
						double Y;
								
						// pos stays in LP, so its X and Y are borrowed to log each line end with
						// this fix's position and time, then restored.
						X=pos.X;Y=pos.Y;
							
						pos.X=m_depX1;
						pos.Y=m_depY1;
						AjouteLigneLog(pos,1);
						pos.X=m_depX2;
						pos.Y=m_depY2;
						AjouteLigneLog(pos,1);
							
						pos.X=X;
						pos.Y=Y;
					}
					ActualiserBouton();
				}
			}
			else if(Etat==ETAT_CLICARRIVEE)
			{
				if(GenereLigneArrivee()) {
					EnregistreLigneDepartArrivee();

					Etat=ETAT_CHRONOENCOURS;
					
					// Enregistrement des messages de départ et d'arrivée			
					double X;
					double Y;
					X=pos.X;Y=pos.Y;
						
					pos.X=m_depX1;
					pos.Y=m_depY1;
					AjouteLigneLog(pos,1);
					pos.X=m_depX2;
					pos.Y=m_depY2;
					AjouteLigneLog(pos,1);

					pos.X=m_arrX3;
					pos.Y=m_arrY3;
					AjouteLigneLog(pos,2);
					pos.X=m_arrX4;
					pos.Y=m_arrY4;
					AjouteLigneLog(pos,2);
						
					pos.X=X;
					pos.Y=Y;
				}
			}
			else if(Etat==ETAT_CHRONOENCOURS)
			{
				if(m_Vmax < location.getSpeed()*3.6)
					m_Vmax = location.getSpeed()*3.6;

				// A crossing test needs a move, from the second-last to the last fix.
				if(LP.size()>1) {
				
					double XCourant = LP.get(LP.size()-1).X;
					double YCourant = LP.get(LP.size()-1).Y;
									
					double XPrecedent = LP.get(LP.size()-2).X;
					double YPrecedent = LP.get(LP.size()-2).Y;

					double ZCourant = LP.get(LP.size()-1).Z;
					double ZPrecedent = LP.get(LP.size()-2).Z;
										
					boolean Valide;
				
					// Before the first crossing the start line is tested, afterwards the finish
					// line. With one shared line m_PremierChrono stays false, so every later
					// crossing ends a lap.
					if(m_PremierChrono)
						Valide = FranchissementLigne(m_depX1,m_depY1,m_depX2,m_depY2,ret,XCourant,YCourant,XPrecedent,YPrecedent, ZCourant,ZPrecedent);
					else
						Valide = FranchissementLigne(m_arrX3,m_arrY3,m_arrX4,m_arrY4,ret,XCourant,YCourant,XPrecedent,YPrecedent, ZCourant,ZPrecedent);
						
					if(Valide) {
		
						if(m_PremierChrono) {
	
								// Crossing instant interpolated between the two fixes, in
								// centiseconds since midnight: t3=4567850, t4=4567870 and fraction
								// 0.5 give tl=4567860, which splits into 12 h, 41 min, 18 s and 60
								// cs.
								long t3,t4,tl;
								
								t3 = LP.get(LP.size()-2).m_Temps;
								t4 = LP.get(LP.size()-1).m_Temps;
								tl = t3+(int)((t4-t3)*ret.fraction+0.01);
								
								
								depart.hour =	(int)(tl/(100*60*60));
								depart.minute = (int)(tl-depart.hour*(100*60*60))/(100*60);
								depart.second = (int)(tl-depart.hour*(100*60*60)-depart.minute*(100*60))/100;
								depart.centisecond = (int)(tl-depart.hour*(100*60*60)-depart.minute*(100*60)-depart.second*100);

								// Distance restarts with the part of the move past the line, and
								// m_IndiceTopDepart points at the fix just before the crossing.
								m_PremierChrono =false;
								
								m_Vmax = 0;
								ret.distancetotale=ret.distanceapresligne;
								m_IndiceTopDepart = LP.size()-2;
							}
							else
							{
								long t3,t4,tl;
								
								t3 = LP.get(LP.size()-2).m_Temps;
								t4 = LP.get(LP.size()-1).m_Temps;
								tl = t3+(int)((t4-t3)*ret.fraction+0.01);
								
								arrivee.hour =	(int)(tl/(100*60*60));
								arrivee.minute = (int)(tl-arrivee.hour*(100*60*60))/(100*60);
								arrivee.second = (int)(tl-arrivee.hour*(100*60*60)-arrivee.minute*(100*60))/100;
								arrivee.centisecond = (int)(tl-arrivee.hour*(100*60*60)-arrivee.minute*(100*60)-arrivee.second*100);
								
								// Duree comes in hundredths, so dur is in tenths, rounded: 8347
								// gives 835. dur/10 is whole seconds, so the test picks the
								// format: 452 gives "45''2" and 835 gives "1'23''5".
								int dur = (int)(CTime.Duree(depart, arrivee)/10.0+0.5);
								int Minutes = dur/10;
								if(Minutes<59)
									m_TempsTourTxt = String.format("%1$d''%2$d",dur/10,dur%10);
								else
									m_TempsTourTxt = String.format("%1$d'%2$02d''%3$d",(dur/10)/60,(dur/10)%60,dur%10);
								
								// Enregistrement du résultat dans la fiche résultat
								AjouteLigneResultat(String.format("%1$d;%2$s;%3$d;%4$d;%5$d;%6$02d:%7$02d:%8$02d:%9$02d;%10$02d:%11$02d:%12$02d:%13$02d"
										,LR.size()+1,m_TempsTourTxt,(int)m_Vmax
										,(int)((ret.distancetotale/1000.0)/dur*(10.0*3600.0))
										,(int)ret.distancetotale
										,depart.hour,depart.minute,depart.second,depart.centisecond
										,arrivee.hour,arrivee.minute,arrivee.second,arrivee.centisecond));

								Resultat res = new Resultat();
								res.Lap = (LR.size()+1);
								res.Moyenne = (int)((ret.distancetotale/1000.0)/dur*(10.0*3600.0));
								res.Vmax = (int)m_Vmax;
								res.Distance = (int)ret.distancetotale;
								res.Temps = m_TempsTourTxt;

								res.depart.hour = depart.hour;
								res.depart.minute = depart.minute;
								res.depart.second = depart.second;
								res.depart.centisecond = depart.centisecond;

								res.arrivee.hour = arrivee.hour;
								res.arrivee.minute = arrivee.minute;
								res.arrivee.second = arrivee.second;
								res.arrivee.centisecond = arrivee.centisecond;
								LR.add(res);
						
								// A new best lap updates the best-time text and the flag that
								// colours the zone and picks the spoken label.
								if(dur < m_TempsMini) {
									m_TempsMini = dur;
									m_MeilleurTempsTxt = m_TempsTourTxt;
									m_AmeliorationTemps = true;
								}
								else
									m_AmeliorationTemps = false;
									
								AfficheTableau(0);
								
								// SMS and speech come before m_MeilleurVMax is updated, so
								// VocaliserChrono can still detect a new top speed.
								EnvoiTemp(m_TempsTourTxt);
								VocaliserChrono();
								
								// L'arrivée devient le départ du tour suivant
								depart.hour = arrivee.hour;
								depart.minute = arrivee.minute;
								depart.second = arrivee.second;
								depart.centisecond = arrivee.centisecond;

								
								if(m_MeilleurVMax < m_Vmax)
								{
									m_MeilleurVMax = m_Vmax;
								}
								m_Vmax=0;
								
								// The next lap's distance starts with the part of the move past
								// the line.
								ret.distancetotale = ret.distanceapresligne;
								// With one shared line, elapsed time now runs from LP[0], which
								// after trimming is the last fix; with a separate finish, the code
								// waits again for a start crossing.
								if(LigneArriveDifferenteLigneDepart()==false)
								{
									m_IndiceTopDepart=0;
								}
								else {
									m_IndiceTopDepart=-1;
									m_PremierChrono =true;
								}
								// Only the last fix is kept, so the next move test and the
								// elapsed-time origin start from it.
								Coordonnees Dernier = LP.get(LP.size()-1);
								LP.removeAll(LP);
								LP.add(Dernier);
								
							}
					}
					else if(m_IndiceTopDepart>=0) // Uniquement si le départ est connu
				    {
						// Running time from the fix before the start to the latest fix, formatted
						// like lap times.
						double Duree =
								CTime.Duree(LP.get(m_IndiceTopDepart).m_Heure, LP.get(LP.size()-1).m_Heure);
							
						int dur = (int)(Duree/10+0.5);
						int Minutes = dur/10;
								
						if(Minutes<59)
							m_TempsEcouleTxt = String.format("%1$d''%2$d",dur/10,dur%10);
						else
							m_TempsEcouleTxt = String.format("%1$d'%2$02d''%3$d",(dur/10)/60,(dur/10)%60,dur%10);
						AfficheZoneParametrable();
					}
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

		// Losing the provider disables the button in the waiting and timing states.
		m_FixGps = false;
		ActualiserBouton();
		String Affichage = getResources().getString(R.string.txtPasSignalGps);
		Status.setText(Affichage);
	}

	@Override
	public void onProviderEnabled(String provider) {
		
		m_FixGps = true;
		ActualiserBouton();
		String Affichage = getResources().getString(R.string.txtSignalGps);
		Status.setText(Affichage);
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
		// The first callback after each setAdapter is ignored.
		if(PremierItemSelected)
		{
			PremierItemSelected = false;
		}
		else {
			if(pos==0)	// Calcul d'un circuit en roulant
			{
				Editor editor = m_ZaldetorPreferences.edit();
				editor.putBoolean("adefinir", false);
				editor.commit();
				startActivityForResult(new Intent(Zaldetor.this,DefinitioncircuitEnRoulant.class),DEFINITION_CIRCUITENROULANT);
			}
			else if(pos==1)		// Ajouter un circuit connu
			{
				startActivityForResult(new Intent(Zaldetor.this,Definitioncircuit.class),DEFINITION_CIRCUIT);
			}
			else if (pos>=2)	// Selection d'un des circuits sauvegardés
			{
				Editor editor = m_ZaldetorPreferences.edit();
				// The chosen name is saved because results and logs are written under the circuit
				// name stored in preferences.
				editor.putString("circuit", circuitAdapter.getItem(pos));
				editor.commit();
				
				if(LireLigneDepart(circuitAdapter.getItem(pos)))
				{
					Etat=ETAT_PRETPOURCHRONO;
					ActualiserBouton();
				}
				else
				{
					Etat=ETAT_NEUTRE;
					ActualiserBouton();
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	boolean GenereLigneDepart()	// Recherche la ligne de depart en fonction de la position
	{
		boolean	trouve=false;
		double dx;
		double dy;
		
		// The first recorded fix is the line's centre, and the first later fix more than 20 units
		// away gives the direction; the line is perpendicular to it, with half-length equal to
		// that distance. Centre (0,0) and fix (30,0) give dx=30 and dy=0, so the ends are (0,-30)
		// and (0,30). Returns false while no fix is far enough away.
		if(LP.size()>1)
		{
			double XReference = LP.get(0).X;
			double YReference = LP.get(0).Y;
		
			for(int i=1;i<LP.size() && !trouve;i++) 
			{
				double X = LP.get(i).X;
				double Y = LP.get(i).Y;
			
				dx = X - XReference;
				dy = Y - YReference;
					
				if(Math.sqrt(dx*dx+dy*dy)>20) // Ligne de départ doit être supérieur à 20 mètres
				{
					m_depX1 = XReference+dy;
					m_depY1 = YReference-dx;
					m_depX2 = XReference-dy;
					m_depY2 = YReference+dx;
					trouve = true;
				}
			}
		}
		return trouve;
		
	}
	
	boolean GenereLigneArrivee()	// Recherche la ligne d'arrivée en fonction de la position
	{
		boolean	trouve=false;
		double	dx;
		double	dy;
		
		if(LP.size()>1)
		{
			// Works like GenereLigneDepart, but the centre is the latest fix and the search walks
			// backwards to the nearest earlier fix more than 20 units away.
			double XReference = LP.get(LP.size()-1).X;
			double YReference = LP.get(LP.size()-1).Y;
			
			for(int i=LP.size()-2;i>=0 && !trouve;i--) 
			{
				double X = LP.get(i).X;
				double Y = LP.get(i).Y;
	
				dx = X - XReference;
				dy = Y - YReference;
					
				if(Math.sqrt(dx*dx+dy*dy)>20) // Ligne d'arrivée doit être supérieur à 20 mètres
				{
					m_arrX3 = XReference+dy;
					m_arrY3 = YReference-dx;
					m_arrX4 = XReference-dy;
					m_arrY4 = YReference+dx;
					trouve = true;
				}
			}
		}
		return trouve;
		
	}
	
	/*************************************************************
	 * 
	 * Méthode		: FranchissementLigne
	 * Description	: Indique si la droite définie par p et q intersèque la ligne de 
	 * 				  départ et d'arrivée et recalcule les paramètres du tour.
	 * 				  Le recalcul s'appuie sur le calcul de la distance.
	 * 
	 * Entrée		: 
	 * 				: q,p		Coordonnées, latitude et longitude de la position courante p
	 * 							et de la position précédente q
	 * 
	 * Sortie		: ret.distancetotale		distance depuis le départ
	 * 				: ret.fraction 			fraction de la ligne entre p et q
	 * 				: ret.distanceapresligne distance entre la ligne et la position courante
	 * 
	 *************************************************************/
	boolean FranchissementLigne(double r1x,double r1y,double r2x,double r2y,
									InfoRetour ret,
									double px,double py,double qx,double qy,
									double pz,double qz)
	{
		boolean Trouve = false;

		double a,b;

		double pvx;
		double	pvy;
		
		// a and b are the slopes of the move and of the line; when either is vertical, x is taken
		// from the vertical one instead of solving.
		a = (qy-py)/(qx-px);
		b = (r2y - r1y)/(r2x - r1x);
		if(a - b != 0)
		{
			if(r2x == r1x)
				pvx = r1x;
			else if (qx == px)
				pvx = qx;
			else
				pvx = (r1y - r1x*(r2y - r1y)/(r2x - r1x) - py + px*(qy - py)/(qx - px))/(a - b);
	
			pvy = r1y + (pvx - r1x)*(r2y - r1y)/(r2x - r1x);

			// The intersection must lie within the bounding boxes of both segments, which rejects
			// crossings of the extended lines only.
			if((pvx >= (r2x<r1x ? r2x : r1x)) && (pvx <= (r2x>r1x ? r2x : r1x))
				&& (pvy >= (r2y<r1y ? r2y : r1y)) && (pvy <= (r2y>r1y ? r2y : r1y))
				&& (pvx >= (qx<px ? qx : px)) && (pvx <= (qx>px ? qx : px))
				&& (pvy >= (qy<py ? qy : py)) && (pvy <= (qy>py ? qy : py)))
			{
				double Distance2 = (qx-px)*(qx-px)+(qy-py)*(qy-py);
				// A zero-length move counts as a crossing at the previous fix and adds no
				// distance.
				if(Distance2==0) {
					ret.fraction= 0;			// Suppression du mouvement égal à 0
					ret.distanceapresligne = 0;
					ret.distancetotale+=0;
				}
				else
				{
					double Segment = Math.sqrt(Distance2+(qz-pz)*(qz-pz));
					// fraction is the share of the move made before the line, measured from the
					// previous fix: in the example |pv - p| is 5 out of 10, so fraction is 0.5,
					// distancetotale gains 5 and distanceapresligne is 5 at equal altitudes.
					ret.fraction = 1-(Math.sqrt((pvx-px)*(pvx-px)+(pvy-py)*(pvy-py))/Math.sqrt(Distance2));
					ret.distancetotale +=ret.fraction*Segment;
					ret.distanceapresligne = Segment*(1-ret.fraction);
				}
				Trouve = true;
			}
	
		}

		// Without a crossing, the whole three-dimensional length of the move is added.
		if(Trouve==false)
			ret.distancetotale+=Math.sqrt((qx-px)*(qx-px)+(qy-py)*(qy-py)+(qz-pz)*(qz-pz));

		return Trouve;
	}

	/*************************************************************
	 * 
	 * Méthode		: InitDepartArrivee
	 * Description	: Initialise les coordonnées de départ et d'arrivée
	 * 
	 *************************************************************/
	void InitDepartArrivee() {
		// Zeroing the start values makes DefinitionConnue return false.
		m_depX1=0;m_depX2=0;m_depY1=0;m_depY2=0;
		m_arrX3=0;m_arrX4=0;m_arrY3=0;m_arrY4=0;
	}

	boolean LigneArriveDifferenteLigneDepart() {
		// Exact equality tells whether the finish line is a copy of the start line, as set in
		// onLocationChanged or read back from the file.
		if(m_depX1!=m_arrX3 || m_depY1!=m_arrY3 || m_depX2!=m_arrX4 || m_depY2!=m_arrY4)
			return true;
		return false;
	}
	
	/*************************************************************
	 * 
	 * Méthode		: DefinitionConnue
	 * Description	: Indique si la définition du circuit est connue
	 * 
	 * Sortie		: TRUE		Définition connue
	 * 
	 *************************************************************/
	boolean DefinitionConnue() {
		if(m_depX1==0 && m_depX2==0 && m_depY1==0 && m_depY2==0)
			return false;
		return true;
	}
	
	/*************************************************************
	 * 
	 * Méthode		: LireLigneDepart
	 * Description	: Lit le fichier résultat du circuit.
	 * 				  La première ligne contient :
	 * 				  - les coordonnées des lignes de départ et d'arrivée,
	 * 				  - les positions GPS associées.
	 * 				  Les lignes suivantes contiennent les résultats des tours.
	 * 
	 * Sortie		: TRUE		Définition du circuit connue
	 * 
	 *************************************************************/
	boolean LireLigneDepart(String TexteFichier)
	{
		// Initialisation clears the previous circuit state, m_Circuit included, before the file is
		// read.
		Initialisation();

		BufferedReader entree = null;
		FileReader fichier = null;
		try {
			
			SharedPreferences prefe = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			
			boolean Externe = prefe.getBoolean("StockageExterne", false);
			String nom = prefe.getString("NomSupportExterne", "");
			String Repertoire = prefe.getString("RepertoireStockage", "");
			String Nom;
			
			if(Externe)
			{
				Nom = nom+"/"+Repertoire;
			}
			else
			Nom = "/data/data/com.zaldetor";

			File Res = new File(Nom,TexteFichier+".resultat.txt");
			
			fichier = new FileReader(Res);
			entree = new BufferedReader(fichier);
			String Ligne = entree.readLine();
			StringTokenizer st1;
			if(Ligne!=null)
			{
				// A trailing ';' is appended; StringTokenizer skips empty fields, so an empty
				// column shifts the following values left rather than leaving a gap.
				Ligne+=";";
				st1=new StringTokenizer(Ligne,";");
				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						// A value that fails to parse keeps the zero set by Initialisation.
						try		{ m_depX1 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_depY1 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_depX2 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}
					
				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_depY2 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_arrX3 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_arrY3 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_arrX4 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}
					
				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_arrY4 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}
				
				// Optional GPS positions follow the eight line coordinates.
				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_lat1 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_lon1 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_alt1 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_lat2 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_lon2 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_alt1 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_lat3 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_lon3 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_alt2 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_lat4 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_lon4 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ m_alt2 = Double.valueOf(Col); }
						catch(Exception E) {}
					}
				}
			}

			// Each remaining line is one lap; the best time is recomputed from them when the table
			// is drawn.
			LR.removeAll(LR);
			m_TempsMini = 999999999;

			Ligne = entree.readLine();
			while(Ligne!=null) {
				Resultat res = new Resultat();
				Ligne+=";";
				st1=new StringTokenizer(Ligne,";");
				
// Numéro du tour
				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ res.Lap = Integer.valueOf(Col); }
						catch(Exception E) {}
					}
				}

// Temps du tour

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					res.Temps=Col;
				}
				
// Vitesse maximale

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ res.Vmax = Integer.valueOf(Col); }
						catch(Exception E) {}
					}
				}

// Vitesse moyenne

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ res.Moyenne = Integer.valueOf(Col); }
						catch(Exception E) {}
					}
				}

// Distance

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken(); 
					if(Col.length()>0)
					{
						try		{ res.Distance = Integer.valueOf(Col); }
						catch(Exception E) {}
					}
				}

//============================================================
// Temps de départ

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken()+":"; 
					
					// Times look like "hh:mm:ss:cc"; a ':' is appended so the last part is read
					// the same way as the others.
					StringTokenizer st2=new StringTokenizer(Col,":");
									
					if(st2.hasMoreTokens())
					{
						String Temps = st2.nextToken();
						if(Temps.length()>0)
							res.depart.hour = Integer.valueOf(Temps);
					}
									
					if(st2.hasMoreTokens())
					{
						String Temps = st2.nextToken();
						if(Temps.length()>0)
							res.depart.minute = Integer.valueOf(Temps); 
					}
									
					if(st2.hasMoreTokens())
					{
						String Temps = st2.nextToken();
						if(Temps.length()>0)
							res.depart.second = Integer.valueOf(Temps);
					}
									
					if(st2.hasMoreTokens())
					{
						String Temps = st2.nextToken();
						if(Temps.length()>0)
							res.depart.centisecond = Integer.valueOf(Temps);
					}
				}
				
//============================================================
// Temps d'arrivée

				if(st1.hasMoreTokens())
				{
					String Col = st1.nextToken()+":"; 
					
					StringTokenizer st2=new StringTokenizer(Col,":");
									
					if(st2.hasMoreTokens())
					{
						String Temps = st2.nextToken();
						if(Temps.length()>0)
							res.arrivee.hour = Integer.valueOf(Temps);
					}
									
					if(st2.hasMoreTokens())
					{
						String Temps = st2.nextToken();
						if(Temps.length()>0)
							res.arrivee.minute = Integer.valueOf(Temps);
					}
									
					if(st2.hasMoreTokens())
					{
						String Temps = st2.nextToken();
						if(Temps.length()>0)
							res.arrivee.second = Integer.valueOf(Temps);
					}
									
					if(st2.hasMoreTokens())
					{
						String Temps = st2.nextToken();
						if(Temps.length()>0)
							res.arrivee.centisecond = Integer.valueOf(Temps);
					}
				}

				LR.add(res);								// Ajout de l'enregistrement résultat au tableau des résultats
				Ligne = entree.readLine();
			}
			// A missing file leaves every coordinate at zero, so the method returns false and the
			// table is drawn empty.
			entree.close();
		} catch (FileNotFoundException E) {
		//  Fichier de définition du circuit non trouvé
			
			
		} catch (IOException E) {
		}
		// Drawing the table also sets m_TempsMini and the best-time text from the loaded laps.
		AfficheTableau(0);
		
		return DefinitionConnue();
	}
	
	/*************************************************************
	 * 
	 * Méthode		: EnregistreLigneDepartArrivee
	 * Description	: Ecriture dans le fichier résultat du circuit
	 * 				  des coordonnées de la ligne de départ
	 * 				  et de la ligne d'arrivée.
	 * 
	 *************************************************************/
	void EnregistreLigneDepartArrivee() {

		m_ZaldetorPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		boolean Externe = m_ZaldetorPreferences.getBoolean("StockageExterne", false);
		String nom = m_ZaldetorPreferences.getString("NomSupportExterne", "");
		String Repertoire = m_ZaldetorPreferences.getString("RepertoireStockage", "");
		String Nom;
		
		if(Externe)
		{
			Nom = nom+"/"+Repertoire;
		}
		else
		Nom = "/data/data/com.zaldetor";
		
		String Circuit = m_ZaldetorPreferences.getString("circuit", "");
		
		try {
			File Res = new File(Nom,Circuit+ ".resultat.txt");

			// Opened without append, so the file is rewritten holding only the line coordinates
			// and any earlier lap lines are dropped.
			FileWriter fichier = new FileWriter(Res);
			BufferedWriter out = new BufferedWriter(fichier);

			// Ecriture des coordonnées de la ligne de départ et d'arrivée
			out.write(m_depX1+";"+m_depY1+";"+m_depX2+";"+m_depY2+";"+
					m_arrX3+";"+m_arrY3+";"+
					m_arrX4+";"+m_arrY4+";\r\n");
			
			out.close();
			fichier.close();
		} catch (IOException E) {
			CarteSDInaccessible();
		}

		// Clears the pending-definition flags, so a restart does not ask for the lines again.
		Editor editor = m_ZaldetorPreferences.edit();
		editor.putBoolean("adefinir", false);
		editor.putBoolean("arriveedifferente", false);
		editor.commit();
	}
	
	void AjouteLigneResultat(String Ligne)
	{
		m_ZaldetorPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		boolean Externe = m_ZaldetorPreferences.getBoolean("StockageExterne", false);
		String nom = m_ZaldetorPreferences.getString("NomSupportExterne", "");
		String Repertoire = m_ZaldetorPreferences.getString("RepertoireStockage", "");
		String Nom;
		
		if(Externe)
		{
			Nom = nom+"/"+Repertoire;
		}
		else
		Nom = "/data/data/com.zaldetor";

		String Circuit = m_ZaldetorPreferences.getString("circuit", "");
		try {
			File Res = new File(Nom,Circuit+ ".resultat.txt");
			// Appends one lap line after the definition line; write errors are ignored.
			FileWriter fichier = new FileWriter(Res,true);
			BufferedWriter out = new BufferedWriter(fichier);

			// Ecriture de la ligne de résultat du tour
			out.write(Ligne+";\r\n");
			
			out.close();
			fichier.close();
		} catch (IOException E) {
		}
		Editor editor = m_ZaldetorPreferences.edit();
		editor.putBoolean("adefinir", false);
		editor.commit();
	}

	void AjouteLigneLog(Coordonnees pos,int Mode)
	{
		m_ZaldetorPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Nothing is written unless trip logging is on.
		if(!m_ZaldetorPreferences.getBoolean("EnregistrerTrajet", false))
			return;

		boolean Externe = m_ZaldetorPreferences.getBoolean("StockageExterne", false);
		String nom = m_ZaldetorPreferences.getString("NomSupportExterne", "");
		String Repertoire = m_ZaldetorPreferences.getString("RepertoireStockage", "");
		String Nom;
		
		if(Externe)
		{
			Nom = nom+"/"+Repertoire;
		}
		else
		Nom = "/data/data/com.zaldetor";

		String Circuit = m_ZaldetorPreferences.getString("circuit", "");
		
		try {
			File Res = new File(Nom,Circuit+ ".log.txt");
			FileWriter fichier = new FileWriter(Res,true);
			BufferedWriter out = new BufferedWriter(fichier);

			String Ligne;
			// Modes 1 and 2 write a line-end marker, with text in place of the time. Mode 0 writes
			// lat;lon;alt;hh:mm:ss:cc;X;Y;speed, then code;value pairs for the accelerations and
			// each OBD PID when those are enabled.
			if(Mode==1)
				Ligne = String.format(Locale.US,"%1$.6f;%2$.6f;%3$.6f;%4$s;%5$.6f;%6$.6f;0"
						,pos.m_Latitude,pos.m_Longitude,pos.m_Altitude
						,"ligne depart",pos.X,pos.Y,pos.m_Valeur[0]);
			else if(Mode==2)
				Ligne = String.format(Locale.US,"%1$.6f;%2$.6f;%3$.6f;%4$s;%5$.6f;%6$.6f;0"
						,pos.m_Latitude,pos.m_Longitude,pos.m_Altitude
						,"ligne arrivee",pos.X,pos.Y,pos.m_Valeur[0]);
			else {
				Ligne = String.format(Locale.US,"%1$.6f;%2$.6f;%3$.6f;%4$02d:%5$02d:%6$02d:%7$02d;%8$.6f;%9$.6f;%10$.6f",
						pos.m_Latitude,pos.m_Longitude,pos.m_Altitude
					,pos.m_Heure.hour, pos.m_Heure.minute, pos.m_Heure.second, pos.m_Heure.centisecond
					,pos.X,pos.Y,pos.m_Valeur[0]);
				
				if(m_LogAccel) {
					Ligne+=String.format(Locale.US,";%1$d;%2$.2f;%3$d;%4$.2f;%5$d;%6$.2f"
							,19,pos.m_Valeur[19]
							,20,pos.m_Valeur[20]
							,21,pos.m_Valeur[21]
							);
				}

				if(m_InterfaceOBD)
				{
					for (int i = 0; i < Obd.nb_PID; i++)
					{
						Ligne+=String.format(Locale.US,";%1$d;%2$.2f",
							Obd.PIDs[i],pos.m_Valeur[Obd.PIDs[i]]);
					}
				}
			}

			// Ecriture de la ligne du trajet
			out.write(Ligne+";\r\n");
			
			out.close();
			fichier.close();
		} catch (IOException E) {
		}
	}
	
	void AfficheTableau(int Tour) {
		ListView L = (ListView)findViewById(R.id.TableauGrille);
		
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		// With no laps, an empty adapter is set, so not even the header row shows.
		if(LR.size()==0)
		{
		    L.setAdapter(
			    new SimpleAdapter(
				    this, mylist, R.layout.ligne,
					new String[] {"numtour","chrono","vmax","vmoy","distance","depart","arrivee"},
					new int[] {R.id.TabNumtour,R.id.TabChrono,R.id.TabVMax,R.id.TabVMoy,R.id.TabDistance,R.id.TabDepart,R.id.TabArrivee}
			    )
		    );		
		    setListViewHeightBasedOnChildren(L);
		    return;
		}
	    
	    // The first row is a header built with the same keys as the lap rows.
	    HashMap<String, String> entete = new HashMap<String, String>();
		entete.put("chrono",getResources().getString(R.string.txtTemps));
		entete.put("numtour","#");
		entete.put("vmax",getResources().getString(R.string.txtVmax));
		entete.put("vmoy",getResources().getString(R.string.txtVmoy));
		entete.put("distance",getResources().getString(R.string.txtDistance));
		entete.put("depart",getResources().getString(R.string.txtDepart));
		entete.put("arrivee",getResources().getString(R.string.txtArrivee));
		mylist.add(entete);

	    // Rows start at index Tour; every caller in this class passes 0.
	    for(int i=Tour;i<LR.size();i++) {

			double d = CTime.Duree(LR.get(i).depart,LR.get(i).arrivee);
			// Lap time in tenths, recomputed from the stored start and finish; m_TempsMini follows
			// the lowest.
			int dur = (int)(d/10+0.5);
			if(m_TempsMini > dur)
				m_TempsMini = dur;
			
			String minchr;
			int Minutes = dur/10;
			if(Minutes<59)
				minchr = String.format("%1$d''%2$d",dur/10,dur%10);
			else
				minchr = String.format("%1$d'%2$02d''%3$d",(dur/10)/60,(dur/10)%60,dur%10);

		    HashMap<String, String> item = new HashMap<String, String>();
			item.put("chrono",minchr);
			item.put("numtour",String.format("%1$d", LR.get(i).Lap));
			item.put("vmax",String.format("%1$d", (int)ConversionMiles(LR.get(i).Vmax)));
			// Average in the chosen unit: distance / 1000 / tenths × 36000.
			item.put("vmoy",String.format("%1$d", (int)(ConversionMiles(LR.get(i).Distance)/1000.0/dur*(10.0*3600.0))));
			item.put("distance",String.format("%1$d", (int)ConversionFeet(LR.get(i).Distance)));
			// Times are shown to the tenth: centisecond 56 displays as 5.
			item.put("depart",String.format("%1$02d:%2$02d:%3$02d:%4$1d",
					LR.get(i).depart.hour,
					LR.get(i).depart.minute,
					LR.get(i).depart.second,
					LR.get(i).depart.centisecond/10));
			item.put("arrivee",String.format("%1$02d:%2$02d:%3$02d:%4$1d",
					LR.get(i).arrivee.hour,
					LR.get(i).arrivee.minute,
					LR.get(i).arrivee.second,
					LR.get(i).arrivee.centisecond/10));
		    mylist.add(item);
	    }
	    
	    L.setAdapter(
		    new SimpleAdapter(
			    this, mylist, R.layout.ligne,
				new String[] {"numtour","chrono","vmax","vmoy","distance","depart","arrivee"},
				new int[] {R.id.TabNumtour,R.id.TabChrono,R.id.TabVMax,R.id.TabVMoy,R.id.TabDistance,R.id.TabDepart,R.id.TabArrivee}
		    )
	    );
	    setListViewHeightBasedOnChildren(L);
	    
	    if(m_TempsMini/10<59)
	    	m_MeilleurTempsTxt = String.format("%1$d''%2$d",m_TempsMini/10,m_TempsMini%10);
	    else
	    	m_MeilleurTempsTxt = String.format("%1$d'%2$02d''%3$d",(m_TempsMini/10)/60,(m_TempsMini/10)%60,m_TempsMini%10);

	    AfficheZoneParametrable();
	    
	}
	
	public static void setListViewHeightBasedOnChildren(ListView listView) {
	    SimpleAdapter listAdapter = (SimpleAdapter) listView.getAdapter();
	    if (listAdapter == null) {
	        // pre-condition
	        return;
	    }

	    int totalHeight = 0;
	    int width = listView.getWidth();
	    // Each row is measured at the list's width with free height, and the list's height is set
	    // to the total plus one divider between each pair of rows, so every row is laid out at
	    // once.
	    int widthMeasureSpec = MeasureSpec.makeMeasureSpec(listView.getWidth() , MeasureSpec.AT_MOST);
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	        View listItem = listAdapter.getView(i, null, listView);
	        
	        listItem.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
	        totalHeight += listItem.getMeasuredHeight();
	    }

	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = totalHeight
	            + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	    listView.setLayoutParams(params);
	    listView.requestLayout();

	}
	
	void ActualiserBouton() {
		Button Action = (Button)findViewById(R.id.Action);
		
		switch(Etat)	 {
		case ETAT_NEUTRE:	
			Action.setText(getResources().getString(R.string.ETAT_NEUTRE));
			// Waiting and timing states need both a fix and readable storage; the two click states
			// stay disabled while a line is being computed.
			Action.setEnabled(m_FixGps & StockageOK);
			break;
		case ETAT_ATTENTECLICDEPART:
			Action.setText(getResources().getString(R.string.ETAT_ATTENTECLICDEPART));
			Action.setEnabled(m_FixGps & StockageOK);
			break;
		case ETAT_CLICDEPART:
			Action.setText(getResources().getString(R.string.ETAT_CLICDEPART));
			Action.setEnabled(false);
			break;
		case ETAT_ATTENTECLICARRIVEE:
			Action.setText(getResources().getString(R.string.ETAT_ATTENTECLICARRIVEE));
			Action.setEnabled(m_FixGps & StockageOK);
			break;
		case ETAT_CLICARRIVEE:
			Action.setText(getResources().getString(R.string.ETAT_CLICARRIVEE));
			Action.setEnabled(false);
			break;
		case ETAT_CHRONOENCOURS:
			Action.setText(getResources().getString(R.string.ETAT_CHRONOENCOURS));
			Action.setEnabled(m_FixGps & StockageOK);
			break;
		case ETAT_PRETPOURCHRONO:
			Action.setText(getResources().getString(R.string.ETAT_PRETPOURCHRONO));
			Action.setEnabled(m_FixGps & StockageOK);
			break;
		}
   }

	/*************************************************************
	 * 
	 * Méthode		: TestDate
	 * Description	: Test la date de validité de la version
	 * 
	 *************************************************************/
	void TestDate() {
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so 5 is the sixth month; when the test passes, the
		// dialog's OK button closes the activity.
		int mMonth = c.get(Calendar.MONTH);
		
		if(mYear>=2011 && mMonth >= 5)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Fin de validité de la bèta version de Zaldetor. Connectez-vous sur www.laptimer.example pour télécharger la nouvelle version.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			builder.create().show();
		}
	}
	
	/*************************************************************
	 * 
	 * Méthode		: ActiveBluetooth
	 * Description	: Demande l'activation du bluetooth s'il est inactif
	 * 
	 * Sortie		: TRUE		Activation demandée
	 * 
	 *************************************************************/
	boolean ActiveBluetooth()
	{
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Temporary receiver that shows Bluetooth state changes as toasts and unregisters itself
		// once Bluetooth is on.
		BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				String txtInfo="";
				switch (state) {
				case BluetoothAdapter.STATE_TURNING_ON:
					txtInfo = (String) getResources().getText(R.string.txtBTTurningON);
					break;
				case BluetoothAdapter.STATE_ON:
					txtInfo = (String) getResources().getText(R.string.txtBTON);
					unregisterReceiver(this);
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					txtInfo = (String) getResources().getText(R.string.txtBTTurningOFF);
					break;
				default:
					break;
				}
				Toast.makeText(context, txtInfo, Toast.LENGTH_LONG).show();
			}
		};

		// Returns true when enabling was requested; the answer then arrives as
		// BLUETOOTH_ACTIVATION, where the connections are opened.
		if (!mBluetoothAdapter.isEnabled()) {
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(mReceiver, filter);
			
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, BLUETOOTH_ACTIVATION);
			return true;
		}
		return false;
	}
	
	boolean EtablirConnexionGPS()
	{
		TextView StatusBT = (TextView)findViewById(R.id.StatusBis);
		
		// Premium users with an external GPS and a saved address use it, waiting first for
		// Bluetooth to be enabled if needed; both cases return true. Otherwise the built-in GPS is
		// used and the result is false.
		if (LicencePremium) {
			m_GpsExterne = m_ZaldetorPreferences.getBoolean("GPS5Hz", false);
			if (m_GpsExterne) {
				String Adresse = m_ZaldetorPreferences.getString("IDGPS5Hz", "");
				if (!Adresse.isEmpty()) {
					if (!ActiveBluetooth())
					{
						CharSequence Txt = getResources().getText(R.string.txtDemarrageGpsExterne);
						StatusBT.setText(Txt);
						EtablirConnexionGPS(Adresse);
					}

					return true;
				}
			}
		}
		
		if(mgr==null)
			mgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		// Zero time and zero distance ask for every fix the provider produces.
		if(mgr!=null)
			mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0 , this);

		CharSequence Txt = getResources().getText(R.string.txtDemarrageGpsInterne);
		StatusBT.setText(Txt);
		
		return false;
	}

	void EtablirConnexionGPS(String Adresse)
	{
		TextView StatusBT = (TextView)findViewById(R.id.StatusBis);

		// Listener and thread are created once, so repeated calls while connected do nothing.
		if(GPS5HzBT==null)
		{
			GPS5HzBT = new GPS5HzListener(Adresse, handler, StatusBT,this);
		}

		if(ThreadGPS5Hz==null && GPS5HzBT!=null)
		{
			ThreadGPS5Hz = new Thread(GPS5HzBT);
    		ThreadGPS5Hz.start();
		}
	}

	void TerminerConnexionGPS()
	{
		TextView StatusBT = (TextView)findViewById(R.id.StatusBis);
		
		// Which source is stopped follows m_GpsExterne as last read.
		if (m_GpsExterne) {
			if(GPS5HzBT!=null)
				GPS5HzBT.Terminer();
			GPS5HzBT=null;
			ThreadGPS5Hz=null;
			
			CharSequence Txt = getResources().getText(R.string.txtArretGpsExterne);
			StatusBT.setText(Txt);
		} else {
			CharSequence Txt = getResources().getText(R.string.txtArretGpsInterne);
			StatusBT.setText(Txt);

			if (mgr != null) {
				mgr.removeUpdates(this);
			}
		}
	}

	boolean EtablirConnexionOBD()
	{
		TextView StatusBT = (TextView)findViewById(R.id.StatusTer);

		if (!LicencePremium)
			return false;
		
		m_InterfaceOBD = m_ZaldetorPreferences.getBoolean("InterfaceOBD", false);
		if (m_InterfaceOBD) {

	        // Obd.Init(true) runs before the address check, whether or not a device is saved.
	        Obd.Init(true);

	        String Adresse = m_ZaldetorPreferences.getString("IDOBD", "");
			if (!Adresse.isEmpty()) {
				{
					if(!ActiveBluetooth())
					{
						CharSequence Txt = getResources().getText(R.string.txtDemarrageOBD);
						StatusBT.setText(Txt);

						EtablirConnexionOBD(Adresse);
					}
				}

				return true;
			}
		}
		return false;
	}

    void EtablirConnexionOBD(String Adresse)
    {
		TextView StatusBT = (TextView)findViewById(R.id.StatusTer);

		// The mode is set to NORMAL before each start, even when a listener already exists.
		Obd.Mode = OBD.NORMAL;

    	if(OBDBT==null)
    	{
    		OBDBT = new OBDListener(Adresse, handler, StatusBT, Obd);
    	}

		if (ThreadOBD == null && OBDBT != null)
		{
			ThreadOBD = new Thread(OBDBT);
			ThreadOBD.start();
       	}
    }

	void TerminerConnexionOBD()
    {
		TextView StatusBT = (TextView)findViewById(R.id.StatusTer);

		// Acts only when the OBD interface is flagged as in use.
		if (m_InterfaceOBD) {
			if (OBDBT != null)
				OBDBT.Terminer();
			OBDBT = null;
			ThreadOBD = null;

			CharSequence Txt = getResources().getText(R.string.txtArretOBD);
			StatusBT.setText(Txt);

		}
	}

	void InfoFonctionPremium()
	{
		// The licence screen's result runs ControleLicence again.
		startActivityForResult(new Intent(Zaldetor.this,infopremium.class), VALIDATIONLICENCE);
	}

	private void VisiterWeb  () {
		String VersionLangue = getResources().getString(R.string.txtVitesse);
		Uri uri;
		// Uses the same label test as onCreate to pick the French or English help page.
		if(VersionLangue.indexOf("Vitesse")>=0)	
			uri = Uri.parse("http://www.laptimer.example/FR_Android.htm");
		else
			uri = Uri.parse("http://www.laptimer.example/EN_Android.htm");

		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	void EnvoyerParEmail(String Destinataire){
		
		String text = (String)(getResources().getText(R.string.txtEnvoyer));
		
		Intent Email = null;
		String Circuit = m_ZaldetorPreferences.getString("circuit", "");
		// Nothing is sent when the current circuit has no results file.
		if(FichierExiste(Circuit)) {

			boolean Externe = m_ZaldetorPreferences.getBoolean("StockageExterne", false);
			String nom = m_ZaldetorPreferences.getString("NomSupportExterne", "");
			String Repertoire = m_ZaldetorPreferences.getString("RepertoireStockage", "");
			String Nom;
			
			if(Externe)
			{
				Nom = nom+"/"+Repertoire;
			}
			else
				Nom = "/data/data/com.zaldetor";
	
			String NomFichier = Nom+"/"+Circuit+ ".resultat.txt";
			// Files in the private folder are first copied to a folder on the card, and that copy
			// is attached.
			if(!Externe)
			{
				File repertoire = new File("/sdcard/Zaldetor");
				repertoire.mkdirs();		// Création du répertoire

				String NomExterne = "/sdcard/Zaldetor/"+Circuit+ ".resultat.txt";
				Copy(NomFichier,NomExterne);
				NomFichier = NomExterne;
			}

			Email = new Intent(Intent.ACTION_SEND);
			Email.setType("plain/text");
			
			String [] destinataire = new String[1];
			destinataire[0] = Destinataire;
			Email.putExtra(android.content.Intent.EXTRA_EMAIL, destinataire);
			
			Email.putExtra(android.content.Intent.EXTRA_SUBJECT,"Log Zaldetor");
			Email.putExtra(android.content.Intent.EXTRA_TEXT,"...");
			
			File logResult = new File(NomFichier);
			
			// The attachment is exposed through the app's FileProvider authority, so the receiving
			// app can read it.
			Email.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "com.zaldetor.fileprovider", logResult));
			
			// Two separate chooser dialogs open, the first for the results file and the second for
			// the log.
			startActivity(Intent.createChooser(Email, text));

			NomFichier = Nom+"/"+Circuit+ ".log.txt";
			if(!Externe)
			{
				String NomExterne = "/sdcard/Zaldetor/"+Circuit+ ".log.txt";
				Copy(NomFichier,NomExterne);
				NomFichier = NomExterne;
			}

			Email = new Intent(Intent.ACTION_SEND);
			Email.setType("plain/text");
			
			destinataire = new String[1];
			destinataire[0] = Destinataire;
			Email.putExtra(android.content.Intent.EXTRA_EMAIL, destinataire);
			
			Email.putExtra(android.content.Intent.EXTRA_SUBJECT,"Log Zaldetor");
			Email.putExtra(android.content.Intent.EXTRA_TEXT,"...");
			
			logResult = new File(NomFichier);

			Email.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "com.zaldetor.fileprovider", logResult));

			startActivity(Intent.createChooser(Email, text));

		}
		
	}
	
	private void Copy(String srFile, String dtFile){
		  // Ecrase le fichier destination
		  try(InputStream in = new FileInputStream(srFile); OutputStream out = new FileOutputStream(dtFile)){
		      copyFile(in, out);
		    }
		    catch(Exception e){
		      Log.e("tag", e.getMessage());  
		    }
		  }

	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    // Copies in 1024-byte chunks until read returns -1.
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}

	void CarteSDInaccessible() {
		String Fermer = getResources().getString(R.string.txtFermer);
		String MsgStockage = getResources().getString(R.string.msgStockageExterneInvalide);

		// Non-cancellable dialog whose single button closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(MsgStockage)
		.setCancelable(false)
		.setNegativeButton(Fermer, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	boolean FichierExiste(String Circuit) {
		SharedPreferences prefe = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		boolean Externe = prefe.getBoolean("StockageExterne", false);
		String nom = prefe.getString("NomSupportExterne", "");
		String Repertoire = prefe.getString("RepertoireStockage", "");
		String Nom;
		
		if(Externe)
		{
			Nom = nom+"/"+Repertoire;
		}
		else
		Nom = "/data/data/com.zaldetor";
		try {
        	// Opening a reader checks both existence and readability; it is closed at once.
        	File Res = new File(Nom,Circuit+ ".resultat.txt");
        	FileReader fichier = new FileReader(Res);
        	fichier.close();
		} catch (IOException E) {
			return false;
		}
		return true;
	}
	
	/**
	 * Standard gravity, used to turn sensor readings in m/s² into g.
	 */
	private static final double	ACCELERATION_G		= 9.80665;

	@Override
	public void onInit(int status) {
    	// Once the engine is ready, the speech preference is read again.
    	if(status == TextToSpeech.SUCCESS)
    		m_Vocalisation = m_ZaldetorPreferences.getBoolean("Vocalisation", true);
		
	}
	
	void LectureTemps(String Chrono)
	{
		int Minutes=0;
		int Secondes=0;
		int Dixieme=0;

		int Pos=0;

		// Parses the lap text: "1'23''5" gives Pos=4, tenth 5, M=1, seconds "23", minutes 1;
		// "45''2" has its first quote at Pos, so the seconds are 45 with no minutes.
		Pos = Chrono.indexOf("''");
		if(Pos>0)
		{
			Dixieme = Integer.valueOf(Chrono.substring(Pos+2));
			int M = Chrono.indexOf("'");
			if(M==Pos)	
			{
				Secondes= Integer.valueOf(Chrono.substring(0,Pos));
			}
			else
			{
				Secondes= Integer.valueOf(Chrono.substring(M+1,M+3));
				Minutes= Integer.valueOf(Chrono.substring(0,M));
			}
		}
		if(Minutes>0)
		{
			String Rx = getResources().getString(R.string.txtUniteMinute);
			// French wording is used for a single minute or second, since the plain
			// count-plus-unit pattern would read wrongly.
			if(Minutes==1 && francais)
			{
				Rx = "une minute";
			}
			else
			{
				Rx = String.format(Locale.US, "%1$d %2$s",Minutes,Rx);
			}
			mTts.speak(Rx, TextToSpeech.QUEUE_ADD, null);
		}
		// Seconds and tenths are never negative, so they are always spoken, as 0 when the text
		// held no double quote.
		if(Secondes>=0)
		{
			String Rx = getResources().getString(R.string.txtUniteSeconde);
			if(Secondes==1 && francais)
			{
				Rx = "une seconde";
			}
			else
			{
				Rx = String.format(Locale.US, "%1$d %2$s",Secondes,Rx);
			}
			mTts.speak(Rx, TextToSpeech.QUEUE_ADD, null);
		}
		if(Dixieme>=0)
		{
			String Rx = getResources().getString(R.string.txtUniteDixieme);
			Rx = String.format(Locale.US, "%1$d %2$s",Dixieme,Rx);
			mTts.speak(Rx, TextToSpeech.QUEUE_ADD, null);
		}
	}
	
	void VocaliserChrono()
	{
		String Vocalisation;

		if(m_Vocalisation && mTts!=null)
		{
			if(LicencePremium)
			{
				if(m_AmeliorationTemps)
					Vocalisation = getResources().getString(R.string.txtMeilleurTour);
				else
					Vocalisation = getResources().getString(R.string.txtDernierTour);
				mTts.speak(Vocalisation, TextToSpeech.QUEUE_ADD, null);

				LectureTemps(m_TempsTourTxt);

// Vitesse max exprimée en nombre entier
				if(m_MeilleurVMax<m_Vmax)
				{
					String Rx = getResources().getString(R.string.txtNouvelleVMax);
					Rx = String.format(Locale.US, "%1$.0f %2$s",m_Vmax,Rx);
					mTts.speak(Rx, TextToSpeech.QUEUE_ADD, null);
				}
			}
			else
			{
				Vocalisation=getResources().getString(R.string.txtVocalisationPremium);
				mTts.speak(Vocalisation, TextToSpeech.QUEUE_ADD, null);
			}
		}
	}

	double ConversionMiles(double val)
	{
		// Miles per hour from km/h: 100 gives 62.15.
		if(m_MilesMode)
			return val/1.609;
		return val;
	}

	double ConversionFeet(double val)
	{
		// Feet from metres: 1000 gives 3280.
		if(m_MilesMode)
			return val*3.2808399;
		return val;
	}
	
	void EnvoiTemp(String Chrono)
	{
		// Envoi 0 sends nothing, 1 sends only improved laps, any other value sends every lap.
		// Recipients are separated by ",\n", and the message matches the format the SMS receiver
		// in onCreate parses.
		int Envoi = m_ZaldetorPreferences.getInt("Envoi", 0);
		if(Envoi==0 || (Envoi==1 && !m_AmeliorationTemps))
			return;
		String sms = "[Zaldetor] " + m_ZaldetorPreferences.getString("Sujet", "") + " (" + Chrono + ")";
		for(String nom : m_ZaldetorPreferences.getString("Destinataires", "").split(",\n"))
			if(nom.length()>0)
				Choixdestinataire.EnvoiSMS(nom, sms);
	}
	
	ServiceConnection mServiceConn = new ServiceConnection() {
		   @Override
		   public void onServiceDisconnected(ComponentName name) {
		      mService = null;
		   }

		   @Override
		   public void onServiceConnected(ComponentName name, 
		      IBinder service) {
			   // When the licence already passes, mService stays null and the rest is skipped.
			   LicencePremium=ControleLicence();
			   if(!LicencePremium)
				   mService = IInAppBillingService.Stub.asInterface(service);

				if(mService !=null)
				{
					// Stored licence fields are cleared first, so only a purchase found in this
					// query restores premium.
					Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
					LicencePremium=false;
					editor.putBoolean("Google", LicencePremium);
					editor.putString("Paypal","" );
					editor.putString("Code","" );
					editor.commit();

					try {
						// Asks for in-app purchases through billing API version 3, with no
						// continuation token.
						ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					if(ownedItems!=null)
					{
						int response = ownedItems.getInt("RESPONSE_CODE");
						if (response == 0) {
					        ArrayList<String> ownedSkus =
					           ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					        for (int i = 0; i < ownedSkus.size(); ++i) {

					        	try {
									JSONObject ligneinfo = new JSONObject(ownedSkus.get(i));
									ligneinfo.getString("orderId");
									String productId = ligneinfo.getString("productId");
									String purchaseState = ligneinfo.getString("purchaseState");
									String purchaseToken = ligneinfo.getString("purchaseToken");
									// A premium purchase in state "0" sets the store flag that
									// ControleLicence checks first, and saves the token with a key
									// derived from it and the device id.
									if(productId.equals("zaldetor_premium") && purchaseState.equals("0"))
									{
										TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
										String IDAndroid = mTelephonyMgr.getDeviceId();
										if(IDAndroid==null)
										{
											IDAndroid = Settings.Secure.getString(getBaseContext().getContentResolver(),android.provider.Settings.Secure.ANDROID_ID); 
										}
										
										editor.putBoolean("Google", true);
										editor.putString("Paypal",purchaseToken );
										editor.putString("Code",infopremium.CalculeCle(purchaseToken, IDAndroid) );
										editor.commit();
										LicencePremium=true;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
					        }
					     }
					}					
				}
		   }
	};



/**
 * Billing service proxy, set only when the licence check failed at connection; ownedItems keeps
 * the last purchase query answer.
 */
IInAppBillingService mService = null;
Bundle ownedItems = null;

}
