/*
 * Tests the external Bluetooth GPS path. trame builds NMEA sentences with a valid checksum,
 * gpsExterne feeds them through the Robolectric Bluetooth socket to the main screen, and
 * decodageNmea drives NMEA.ParseBuffer directly. One test changes the default time zone, and it is
 * put back after each test.
 */
package com.zaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class Gps5HzTest {

	/** An NMEA sentence with its checksum. */
	static String trame(String corps) {
		// XOR of every character between '$' and '*', the same sum NMEA checks, printed as two
		// upper-case hex digits.
		int somme = 0;
		for (char c : corps.toCharArray())
			somme ^= c;
		return String.format("$%s*%02X\r\n", corps, somme);
	}

	/**
	 * Saved at construction so retablitFuseau can restore the JVM-wide default that gpsExterne
	 * changes.
	 */
	private final java.util.TimeZone fuseau = java.util.TimeZone.getDefault();

	@org.junit.After
	public void retablitFuseau() {
		java.util.TimeZone.setDefault(fuseau);
	}

	/** Job 20: the Bluetooth GPS's GGA and RMC sentences (UTC) give the fixes of the main screen, here a phone at UTC+5:30. */
	@Test
	public void gpsExterne() throws Exception {
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
		Outils.stockage();
		Outils.prefs().edit().putBoolean("GPS5Hz", true).putString("IDGPS5Hz", "00:11:22:33:44:55").commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Zaldetor z = Outils.zaldetorPremium();
		assertEquals("Démarrage du GPS externe", ((TextView) z.findViewById(R.id.StatusBis)).getText().toString());
		// Bytes written here become readable from the socket the app opened.
		OutputStream recepteur = shadowOf(z.GPS5HzBT.Socket).getInputStreamFeeder();
		recepteur.write((trame("GPGGA,123015.200,4530.000,N,00515.000,E,1,08,0.9,250.0,M,47.0,M,,")
				+ trame("GPRMC,123015.200,A,4530.000,N,00515.000,E,100.0,45.0,010626,,")).getBytes());
		recepteur.flush();
		TextView status = z.findViewById(R.id.Status);
		// Waits up to 200 × 10 ms for the status text, running queued main-looper tasks on each
		// pass.
		for (int i = 0; i < 200 && status.getText().length() == 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// 12:30:15.200 UTC at UTC+5:30 shows as 18:00:15:20; 4530.000 N gives 45 + 30/60 = 45.5
		// and 00515.000 E gives 5 + 15/60 = 5.25.
		assertEquals("18:00:15:20 / 45.50000, 5.25000 (250 m)", status.getText().toString());
		// 100 × 1.852 = 185.2 km/h, shown as 185.
		assertEquals("185", ((TextView) z.findViewById(R.id.Z4)).getText().toString());	// 100 knots
		z.GPS5HzBT.Terminer();
		recepteur.close();
	}

	/** GGA and RMC decoding, a sentence cut over two reads, a bad checksum, an invalid RMC. */
	@Test
	public void decodageNmea() {
		NMEA nmea = new NMEA();
		String gga = trame("GNGGA,081502.40,3351.500,S,15112.750,W,1,08,0.9,-12.5,M,,M,,");
		// Only the first 20 characters arrive, with no line end, so no sentence is decoded and the
		// hour stays 0.
		nmea.ParseBuffer(gga.substring(0, 20).getBytes(), 20);
		assertEquals(0, nmea.m_btGGAHour);
		byte[] suite = gga.substring(20).getBytes();
		nmea.ParseBuffer(suite, suite.length);
		// 3351.500 S is -(33 + 51.5/60) = -33.858333; 15112.750 W is -(151 + 12.75/60) =
		// -151.2125.
		assertEquals(-33.858333, nmea.m_dGGALatitude, 1e-6);
		assertEquals(-151.2125, nmea.m_dGGALongitude, 1e-6);
		assertEquals(-12.5, nmea.m_dGGAAltitude, 1e-9);
		assertEquals(8, nmea.m_btGGAHour);
		assertEquals(15, nmea.m_btGGAMinute);
		assertEquals(2, nmea.m_btGGASecond);
		assertEquals(400, nmea.m_btGGAMilliSecond);

		String rmc = trame("GPRMC,081502.40,A,3351.500,S,15112.750,W,12.5,90.0,010626,,") + trame("GPRMC,081502.60,V,,,,,0.0,,010626,,");
		// The checksum is computed on 99.0 before the text is changed, so this sentence fails the
		// check.
		String abimee = trame("GPRMC,081502.80,A,3351.500,S,15112.750,W,99.0,90.0,010626,,").replace("99.0", "98.0");
		byte[] octets = (rmc + abimee).getBytes();
		nmea.ParseBuffer(octets, octets.length);
		// Only the first RMC counts: the second has status V and the third a wrong checksum.
		assertEquals(1, nmea.m_dwRMCCount);
		assertEquals(12.5, nmea.m_dRMCGroundSpeed, 1e-9);
	}
}
