/*
 * Lets the user pick a Bluetooth device and returns its address. Bonded devices are listed at
 * once. The scan button asks to switch Bluetooth on when it is off and starts discovery, whose
 * ACTION_FOUND broadcasts add unbonded devices to a second list. Tapping an entry in either list
 * cancels discovery and finishes with RESULT_OK and the address under GPS_BT_ADRESSE. Leaving any
 * other way keeps RESULT_CANCELED. mReceiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.zaldetor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

public class ListeBluetooth extends Activity {
	/**
	 * Extra key under which the chosen address is returned in the result Intent.
	 */
	public static String GPS_BT_ADRESSE = "GPS_BT_ADRESSE";
	private BluetoothAdapter mBtAdapter;	
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	/**
	 * Request code for the enable request, matched in onActivityResult.
	 */
	private static final int BLUETOOTH_ACTIVATION = 3; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	
		setContentView(R.layout.device_list);
		
		// Set first so that pressing back returns RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		
		// The title comes from the caller's "Titre" extra.
		setTitle(getIntent().getStringExtra("Titre"));
	
		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If Bluetooth was off, ActiveBluetooth launches the enable request, yet
				// doDiscovery still runs right away. onActivityResult then calls doDiscovery again
				// once that request returns. The button is hidden afterwards, so a scan starts
				// only once from here.
				ActiveBluetooth();
				doDiscovery();
				v.setVisibility(View.GONE);
			}
		});

		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One receiver serves both actions, and the single unregisterReceiver in onDestroy removes
		// both registrations.
		this.registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

		// Show paired devices if any
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				// Each entry is the name, a newline, then the address; the click listener relies
				// on the address being the trailing text.
				mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			String noDevices = getResources().getText(R.string.none_paired)
					.toString();
			// A placeholder text entry fills the list when nothing is bonded.
			mPairedDevicesArrayAdapter.add(noDevices);
		}
	}

	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
		    // Cancel discovery
		    mBtAdapter.cancelDiscovery();

		    // Get the device MAC address, which is the last 17 chars in the view
		    String info = ((TextView) v).getText().toString();
		    // The "none paired" and "none found" entries hold no address: a tap on them returns nothing
		    if (info.indexOf('\n') < 0) return;
		    // For example, "Name\nAA:BB:CC:DD:EE:FF" yields AA:BB:CC:DD:EE:FF.
		    String address = info.substring(info.length() - 17);

		    // Create the result Intent and include the MAC address
		    Intent intent = new Intent();
		    intent.putExtra(GPS_BT_ADRESSE, address);
	        
			// Set result and finish this Activity
			setResult(Activity.RESULT_OK, intent);
			finish();		}
	};
    
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Discovery may still be running, so it is stopped before teardown.
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		this.unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		// Shows the spinner requested in onCreate; the ACTION_DISCOVERY_FINISHED branch of
		// mReceiver hides it again.
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);

		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
	
		// A discovery already in progress is cancelled so that startDiscovery begins a fresh one.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
 
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            // When discovery is finished, turn off the progress indicator
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                // The placeholder is added only when the scan found nothing. A repeated scan can
                // therefore append to a list that already holds devices.
                if (mNewDevicesArrayAdapter.getCount() == 0) {
					String noDevices = getResources().getText(R.string.none_found).toString();
					mNewDevicesArrayAdapter.add(noDevices);
					}
            }
		}
	};

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
		switch (requestCode) {
		// doDiscovery runs whatever resultCode the enable request returned.
		case BLUETOOTH_ACTIVATION:
	  		doDiscovery();
		}
	}

	/**
	 * Returns true after launching the system enable request when Bluetooth is off, and false when
	 * it is already on. The local receiver is registered only in the off case. It reports state
	 * changes with a toast and unregisters itself once STATE_ON arrives.
	 */
	boolean ActiveBluetooth() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		final BroadcastReceiver BluetoothReceiver = new BroadcastReceiver() {
		     @Override
		     public void onReceive(Context context, Intent intent) {
		         final String action = intent.getAction();

		         if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
		             final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
		                                                  -1);
		             String s="";
		             switch (state) {
		             case BluetoothAdapter.STATE_TURNING_OFF:
		                     s = (String) getResources().getText(R.string.txtBTTurningOFF);
		                     break;  
		             case BluetoothAdapter.STATE_ON:
		                     s = (String) getResources().getText( R.string.txtBTON);
			                 unregisterReceiver(this);
		                     break;  
		             case BluetoothAdapter.STATE_TURNING_ON:
		                     s = (String) getResources().getText(R.string.txtBTTurningON);
		                     break;  
		             default:
		                     break;
		             }
		             Toast.makeText(context,  s,   Toast.LENGTH_LONG).show();
		         }
		     }
		};
		if (!mBluetoothAdapter.isEnabled()) {
		     // Le Bluetooth est désactivé. On enregistre le récepteur d'intent
		     registerReceiver(BluetoothReceiver,  new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)); 
		     Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		     startActivityForResult(enableBtIntent, BLUETOOTH_ACTIVATION);

		     return true;
		}
		else return false;
	}

}
