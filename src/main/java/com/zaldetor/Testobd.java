/*
 * Test screen for an OBD link. The user edits the init sequence text, then runs it once, runs it
 * followed by verbose PID polling, or saves it. Each run resets the shared OBD object, sets its
 * Mode and starts an OBDListener thread that writes to the resultat TextView through this
 * activity's Handler. A connection needs the InterfaceOBD preference, an IDOBD address and
 * Bluetooth switched on.
 */
package com.zaldetor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class Testobd extends Activity implements View.OnClickListener 
{
	OBDListener OBDBT=null;
	Thread ThreadOBD=null;
	boolean m_InterfaceOBD;

	OBD Obd;
	Spinner commande;
	Handler handler;	

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testobd);

		// on cree l'objet OBD
		Obd = new OBD(this);

		// Created on the UI thread, so runnables posted by the listener thread run there.
		handler = new Handler();

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on; it is acquired in onResume and released in onPause,
		// so it is held only while the activity is resumed.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Zaldetor");

		EditText editText = (EditText) findViewById(R.id.initseq);
		if (!Obd.SeqInit.isEmpty()) editText.setText(Obd.SeqInit);
		else editText.setText("AT WS,AT E0,AT L1,AT DP,01 0C,01 0C");	

		findViewById(R.id.go).setOnClickListener(this);  
		findViewById(R.id.goboucle).setOnClickListener(this); 
		findViewById(R.id.sauve).setOnClickListener(this); 


	}

	PowerManager pm;
	PowerManager.WakeLock wl;

	@Override
	protected void onResume()
	{
		super.onResume();
		wl.acquire();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		wl.release();
	}

	protected void onDestroy()
	{
		TerminerConnexionOBD();
		super.onDestroy();		
	}

	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.go:	
				EditText editText = (EditText) findViewById(R.id.initseq);
				String seqinit = editText.getText().toString() ;

				// TEST mode: the listener runs the init list once, posts Init OK and sets Mode to
				// INACTIF.
				Obd.Init(false);
				Obd.MajInit(seqinit);
				Obd.Status=Obd.INIT;
				Obd.Mode=Obd.TEST;
				EtablirConnexionOBD();
				break;

			case R.id.goboucle:
				editText = (EditText) findViewById(R.id.initseq);
				seqinit = editText.getText().toString() ;
				Obd.Init(false);
				Obd.MajInit(seqinit);
				// NORMAL with verbose: after init the listener keeps polling and posts every PID's
				// value after each full round.
				Obd.Mode=Obd.NORMAL;
				Obd.verbose=true;
				EtablirConnexionOBD();
				break;

			case R.id.sauve:
				// The listener is stopped before the sequence is written out.
				TerminerConnexionOBD();
				editText = (EditText) findViewById(R.id.initseq);
				seqinit = editText.getText().toString() ;
				Obd.EcrirefichierInit(seqinit);
				break;

			default:
				break;

		}
	}	


	/**
	 * Returns true when Bluetooth was off and enabling was requested. The receiver toasts each
	 * state change and unregisters itself once STATE_ON arrives.
	 */
	boolean ActiveBluetooth()
	{
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		final BroadcastReceiver mReceiver = new BroadcastReceiver() 
		{
			public void onReceive(Context context, Intent intent) 
			{
				int State = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

				String strMsg ="";

				switch (State) {
					case BluetoothAdapter.STATE_TURNING_ON:
						strMsg = (String) getResources().getText(R.string.txtBTTurningON);
						break;
					case BluetoothAdapter.STATE_ON:
						strMsg = (String) getResources().getText(R.string.txtBTON);
						unregisterReceiver(this);
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						strMsg = (String) getResources().getText(R.string.txtBTTurningOFF);
						break;
					default:
						break;
				}
				Toast toast = Toast.makeText(context, strMsg, Toast.LENGTH_LONG);
				toast.show();

			}
		};
		if (!mBluetoothAdapter.isEnabled()) 
		{ 
			// Register the BroadcastReceiver
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(mReceiver, filter);            

			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent,Zaldetor.BLUETOOTH_ACTIVATION);	
			return true;
		}
		else return false;
	}

	boolean EtablirConnexionOBD()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		m_InterfaceOBD = prefs.getBoolean("InterfaceOBD", false);
		if (m_InterfaceOBD)
		{
			String IDOBD = prefs.getString("IDOBD", "");
			if (!IDOBD.equals(""))
			{
				// When enabling had to be requested, no connection starts here, yet true is still
				// returned.
				if (!ActiveBluetooth()) EtablirConnexionOBD(IDOBD);
				return true;
			}
			else return false;				
		}
		else return false;		
	}

	void EtablirConnexionOBD(String Adresse)
	{
		TextView textView = (TextView) findViewById(R.id.resultat);

		// An existing listener or thread is reused, so repeated clicks start no second link. A new
		// listener connects inside its constructor, on this UI thread.
		if (OBDBT==null)
		{
			OBDBT= new OBDListener(Adresse,handler,textView,Obd);
		}

		if (ThreadOBD ==null)
		{
			ThreadOBD = new Thread(OBDBT);	
			ThreadOBD.start();
		}
	}

	void TerminerConnexionOBD()
	{
		if (m_InterfaceOBD)
		{

			// This only signals the loop to end, without joining the thread. Dropping both
			// references lets the next connect create fresh ones.
			if (OBDBT != null) OBDBT.Terminer();

			OBDBT = null;
			ThreadOBD= null;
		}
	}

}
