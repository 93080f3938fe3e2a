/*
 * Tests of OBD polling over a shadowed Bluetooth socket, and of OBD reply parsing. repond plays
 * the adapter: it reads the app's next command from the socket's output sink, checks it, then
 * writes a reply into the input feeder. attend polls a condition for up to about three seconds
 * while idling the main looper, because replies are read on another thread. The first two tests
 * script the exact order of init commands. The last two call LectureReponseOBD directly on byte
 * streams, with IndiceCommandeOBD choosing which LastValeur slot a reply fills.
 */
package com.zaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ObdTest {

	/** The ELM adapter's side: the next command the app sent, then the reply. */
	private static void repond(BluetoothSocket socket, String attendue, String reponse) throws Exception {
		// The sink yields the bytes the app wrote. Reading blocks until the app sends something,
		// so repond also keeps the script in step with the app.
		InputStream envoye = shadowOf(socket).getOutputStreamSink();
		StringBuilder commande = new StringBuilder();
		// The command ends at a carriage return, which is not kept in the comparison.
		for (int c = envoye.read(); c != '\r'; c = envoye.read())
			commande.append((char) c);
		assertEquals(attendue, commande.toString());
		OutputStream adaptateur = shadowOf(socket).getInputStreamFeeder();
		// Replies end with a '>' prompt, the marker the app's reader waits for.
		adaptateur.write(reponse.getBytes());
		adaptateur.flush();
	}

	private static void attend(BooleanSupplier condition) throws Exception {
		// 300 tries of 10 ms each give the condition about three seconds. The assertion below then
		// fails with a clear message if it never came true.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Jobs 17 and 18: after the OBD device is picked, the legend's choice is polled and logged while timing. */
	@Test
	public void obdPendantLeChrono() throws Exception {
		File dossier = Outils.stockage();
		Outils.circuit(dossier, "Anneau");
		// PID 12 is the same number the legend's engine-speed box later stores in LISTPID.
		Outils.prefs().edit().putBoolean("InterfaceOBD", true).putInt("zone4", 12).commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Zaldetor z = Outils.zaldetorPremium();
		Outils.fix(45.0, Outils.LON, 20, 0);
		// The settings result leads to the OBD device chooser. Returning an address from that
		// chooser then leads to the legend screen.
		shadowOf(z).clickMenuItem(Zaldetor.MENU_PREF);
		shadowOf(z).receiveResult(Outils.suivante(z), android.app.Activity.RESULT_OK, null);
		Intent choix = Outils.suivante(z);
		assertEquals("Choix de l'interface OBD", choix.getCharSequenceExtra("Titre").toString());
		shadowOf(z).receiveResult(choix, android.app.Activity.RESULT_OK, new Intent().putExtra(Zaldetor.GPS_BT_ADRESSE, "66:77:88:99:AA:BB"));
		Intent demande = Outils.suivante(z);
		Legende legende = Robolectric.buildActivity(Legende.class, demande).setup().get();
		// The first legend entry stays hidden in this flow.
		assertFalse(legende.findViewById(R.id.Para00).isShown());
		CheckBox regime = legende.findViewById(R.id.Para05);
		assertEquals("Régime moteur", regime.getText().toString());
		regime.setChecked(true);
		legende.findViewById(R.id.OK).performClick();
		shadowOf(z).receiveResult(demande, shadowOf(legende).getResultCode(), shadowOf(legende).getResultIntent());
		assertEquals("12", Outils.prefs().getString("LISTPID", ""));

		// Six init commands must arrive in exactly this order, each answered with OK and a prompt,
		// before the first data request.
		for (String init : new String[] {"AT WS", "AT E0", "AT L1", "AT DP", "01 0C", "01 0C"})
			repond(z.OBDBT.Socket, init, "OK\r\n>");
		// Engine speed is ((A × 256) + B) / 4. Here A is 0x1A = 26 and B is 0xF8 = 248, giving
		// 6904 / 4 = 1726 rpm.
		repond(z.OBDBT.Socket, "01 0C", "41 0C 1A F8\r\n\r\n>");
		// The reply is parsed off the main thread, so the value is polled for rather than read at
		// once.
		attend(() -> z.Obd.LastValeur[0] == 1726);

		// Pausing and resuming the last main-screen controller brings the timing screen back.
		// Idling one second lets delayed work run.
		Outils.ecran.pause().resume();		// back on the main screen
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Outils.choisitCircuit(z);
		z.findViewById(R.id.Action).performClick();
		Outils.fix(45.0002, Outils.LON, 20, 1000);
		assertEquals("1726", ((TextView) z.findViewById(R.id.Z5)).getText().toString());
		// Each log line carries the PID and its last value, as ";12;1726.00;".
		assertTrue(Outils.lit(new File(dossier, "Anneau.log.txt")).contains(";12;1726.00;"));
		z.OBDBT.Terminer();
		// Closing the feeder ends the input stream the reading thread may still be blocked on.
		shadowOf(z.OBDBT.Socket).getInputStreamFeeder().close();
	}

	/** Job 19: one init run, the loop with every value shown, and the saved init sequence. */
	@Test
	public void testObd() throws Exception {
		File dossier = Outils.stockage();
		// IDOBD and LISTPID are preset, so Testobd connects and polls PID 12 without going through
		// the chooser.
		Outils.prefs().edit().putBoolean("InterfaceOBD", true).putString("IDOBD", "66:77:88:99:AA:BB").putString("LISTPID", "12").commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Zaldetor z = Outils.zaldetorPremium();
		shadowOf(z).clickMenuItem(Zaldetor.MENU_PARAOBD);
		Testobd t = Robolectric.buildActivity(Testobd.class, Outils.suivante(z)).setup().get();
		TextView sequence = t.findViewById(R.id.initseq);
		TextView resultat = t.findViewById(R.id.resultat);
		// The default init sequence is shown comma-separated. It is replaced by two commands,
		// which the script below then expects.
		assertEquals("AT WS,AT E0,AT L1,AT DP,01 0C,01 0C", sequence.getText().toString());
		sequence.setText("AT Z,AT SP0");
		// "go" runs the init sequence only. "goboucle" runs it again, then polls PID 12.
		t.findViewById(R.id.go).performClick();
		repond(t.OBDBT.Socket, "AT Z", "ELM327 v1.5\r\n>");
		repond(t.OBDBT.Socket, "AT SP0", "OK\r\n>");
		attend(() -> resultat.getText().toString().equals("Init OK"));

		t.findViewById(R.id.goboucle).performClick();
		repond(t.OBDBT.Socket, "AT Z", "ELM327 v1.5\r\n>");
		repond(t.OBDBT.Socket, "AT SP0", "OK\r\n>");
		repond(t.OBDBT.Socket, "01 0C", "41 0C 1A F8\r\n>");
		attend(() -> resultat.getText().toString().equals("Régime moteur = 1726 rpm"));

		BluetoothSocket socket = t.OBDBT.Socket;
		t.findViewById(R.id.sauve).performClick();
		shadowOf(socket).getInputStreamFeeder().close();
		// Saving writes one command per CRLF-ended line. A new Testobd reads the file back as the
		// comma-separated sequence.
		assertEquals("AT Z\r\nAT SP0\r\n", Outils.lit(new File(dossier, "initobd.txt")));
		Testobd suivant = Robolectric.buildActivity(Testobd.class).setup().get();
		assertEquals("AT Z,AT SP0", ((TextView) suivant.findViewById(R.id.initseq)).getText().toString());
	}

	/** Reply parsing: a reply over two reads, the PID's conversion, NO DATA, another PID's reply, no reply. */
	@Test
	public void reponsesObd() {
		// The three PIDs fill LastValeur slots 0, 1 and 2 in list order.
		OBD obd = new OBD(null);
		obd.InitListPID("12,5,13");
		obd.IndiceCommandeOBD = 0;
		// Without the '>' prompt the reply is incomplete, so NODATA is returned. The next read
		// completes it and yields SUCCES.
		assertEquals(OBD.NODATA, obd.LectureReponseOBD(12, new ByteArrayInputStream("41 0C 1A".getBytes())));
		assertEquals(OBD.SUCCES, obd.LectureReponseOBD(12, new ByteArrayInputStream(" F8\r\n\r\n>".getBytes())));
		assertEquals(1726, obd.LastValeur[0], 0);
		obd.IndiceCommandeOBD = 1;
		assertEquals(OBD.SUCCES, obd.LectureReponseOBD(5, new ByteArrayInputStream("41 05 5A\r\n>".getBytes())));
		assertEquals(50, obd.LastValeur[1], 0);		// 90 - 40 °C
		obd.IndiceCommandeOBD = 2;
		// NO DATA is still a success and sets the slot to 0.
		assertEquals(OBD.SUCCES, obd.LectureReponseOBD(13, new ByteArrayInputStream("NO DATA\r\n>".getBytes())));
		assertEquals(0, obd.LastValeur[2], 0);
		// A reply for PID 0x0C while 13 is expected counts as a failure.
		assertEquals(OBD.ECHEC, obd.LectureReponseOBD(13, new ByteArrayInputStream("41 0C 1A F8\r\n>".getBytes())));
		// Empty reads return NODATA NBLECTURE − 1 times, then ECHEC on the next. The count of
		// empty reads therefore carries over between calls.
		for (int i = 1; i < OBD.NBLECTURE; i++)
			assertEquals(OBD.NODATA, obd.LectureReponseOBD(13, new ByteArrayInputStream(new byte[0])));
		assertEquals(OBD.ECHEC, obd.LectureReponseOBD(13, new ByteArrayInputStream(new byte[0])));
		// The conversion functions are checked directly at chosen input bytes.
		assertEquals(78, obd.fonction1(200, 0, 0, 0), 0);
		assertEquals(-100, obd.fonction3(0, 0, 0, 0), 0.01);
		assertEquals(0, obd.fonction7(129, 0, 0, 0), 0);
		assertEquals(3, obd.fonction8(0x01, 0x2C, 0, 0), 0);
	}

	/** Replies with no adapter, after a longer NO DATA, from two ECUs, for a PID past the table; the init reply with no adapter. */
	@Test
	public void reponsesObdParticulieres() {
		OBD obd = new OBD(null);
		obd.InitListPID("12,13,22");
		obd.IndiceCommandeOBD = 0;
		// With no stream, a value is still produced: at least 0x0F00 / 4 = 960.
		assertEquals(OBD.SUCCES, obd.LectureReponseOBD(12, null));
		assertTrue(obd.LastValeur[0] >= 0x0F00 / 4);
		obd.IndiceCommandeOBD = 1;
		// A SEARCHING... line before NO DATA is accepted, and the next reply for PID 13 (0x3C =
		// 60) fills slot 1.
		assertEquals(OBD.SUCCES, obd.LectureReponseOBD(13, new ByteArrayInputStream("SEARCHING...\r\nNO DATA\r\n\r\n>".getBytes())));
		assertEquals(OBD.SUCCES, obd.LectureReponseOBD(13, new ByteArrayInputStream("41 0D 3C\r\n>".getBytes())));
		assertEquals(60, obd.LastValeur[1], 0);
		// Two identical reply lines, as from two ECUs, make the read fail.
		assertEquals(OBD.ECHEC, obd.LectureReponseOBD(13, new ByteArrayInputStream("41 0D 50\r\n41 0D 50\r\n>".getBytes())));
		obd.IndiceCommandeOBD = 0;
		assertEquals(OBD.ECHEC, obd.LectureReponseOBD(12, new ByteArrayInputStream("41 0C 1A F8\r\n41 0C 1A F8\r\n>".getBytes())));
		// The failed read for slot 0 leaves slot 1's earlier 60 in place.
		assertEquals(60, obd.LastValeur[1], 0);
		obd.IndiceCommandeOBD = 2;
		// PID 22 has no conversion in the table, so even a well-formed reply fails.
		assertEquals(OBD.ECHEC, obd.LectureReponseOBD(22, new ByteArrayInputStream("41 16 05\r\n>".getBytes())));
		for (int i = 1; i < OBD.NBLECTURE; i++)
			assertEquals(OBD.NODATA, obd.LectureReponseCommandeInit(null).CodeResultat);
		assertEquals(OBD.ECHEC, obd.LectureReponseCommandeInit(null).CodeResultat);
	}
}
