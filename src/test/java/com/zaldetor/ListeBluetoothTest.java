/*
 * Robolectric tests for the ListeBluetooth device picker, run against a shadowed Bluetooth
 * adapter. Paired devices are set on the adapter before the activity is built. Discovery is
 * simulated by sending "device found" and "discovery finished" broadcasts through the activity.
 * The result the activity sets when a row is tapped is read back from its shadow.
 */
package com.zaldetor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ListeBluetoothTest {

	/** Job 21: paired devices, a scan adds a found one, a tap returns its address. */
	@Test
	public void choixAppareil() {
		BluetoothAdapter adaptateur = BluetoothAdapter.getDefaultAdapter();
		// The paired list is checked right after setup, so the adapter must be enabled and its
		// bonded set filled before the activity is built.
		shadowOf(adaptateur).setEnabled(true);
		BluetoothDevice gps = adaptateur.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(gps).setName("GPS 5Hz");
		shadowOf(adaptateur).setBondedDevices(Collections.singleton(gps));
		ListeBluetooth liste = Robolectric.buildActivity(ListeBluetooth.class,
				new Intent(Outils.app(), ListeBluetooth.class).putExtra("Titre", "Choix du GPS Bluetooth")).setup().get();
		assertEquals("Choix du GPS Bluetooth", liste.getTitle().toString());
		ListView appaires = liste.findViewById(R.id.paired_devices);
		// A paired row shows the device name, a newline, then its address.
		assertEquals("GPS 5Hz\n00:11:22:33:44:55", appaires.getItemAtPosition(0));

		liste.findViewById(R.id.button_scan).performClick();
		BluetoothDevice obd = adaptateur.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(obd).setName("OBDII");
		// The found device travels in EXTRA_DEVICE. The "discovery finished" broadcast follows it,
		// as it would in a real scan.
		liste.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, obd));
		liste.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Idling the main looper lets the activity's receivers handle both broadcasts before the
		// found list is counted.
		ShadowLooper.idleMainLooper();
		ListView trouves = liste.findViewById(R.id.new_devices);
		assertEquals(1, trouves.getCount());
		// The tap uses a row view taken from the list's own adapter. The address returned must be
		// the found device's, not the paired one's.
		trouves.performItemClick(trouves.getAdapter().getView(0, null, trouves), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(liste).getResultCode());
		assertEquals("66:77:88:99:AA:BB", shadowOf(liste).getResultIntent().getStringExtra(ListeBluetooth.GPS_BT_ADRESSE));
	}

	/** With nothing paired, a tap on the list's "none paired" entry returns no address. */
	@Test
	public void aucunAppareil() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ListeBluetooth liste = Robolectric.buildActivity(ListeBluetooth.class).setup().get();
		ListView appaires = liste.findViewById(R.id.paired_devices);
		// With no bonded devices, row 0 holds a placeholder text instead of a device.
		assertEquals("Aucun appareil appairé", appaires.getItemAtPosition(0));
		appaires.performItemClick(appaires.getAdapter().getView(0, null, appaires), 0, 0);
		// Tapping the placeholder leaves the result cancelled and the picker open, so no empty
		// address is returned.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(liste).getResultCode());
		assertEquals(false, liste.isFinishing());
	}
}
