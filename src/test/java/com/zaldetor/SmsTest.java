/*
 * Robolectric tests for sending and receiving lap times by SMS. Before each test, the shadow
 * SmsManager is captured and a fake contacts provider is registered. recoit builds a raw
 * SMS-DELIVER PDU and broadcasts SMS_RECEIVED to the app. The sending tests clear the last sent
 * message before each step, so a null result means nothing was sent.
 */
package com.zaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	private ShadowSmsManager sms;

	@Before
	public void telephone() {
		sms = shadowOf(SmsManager.getDefault());
		// The phone's contacts: Alice and Bruno, one number each
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			// The contacts URI returns two people. Any other query is treated as a phone lookup:
			// selection argument "1" gets the first number, any other id gets the second.
			public Cursor query(Uri uri, String[] p, String selection, String[] args, String tri) {
				if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
					MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
					c.addRow(new Object[] {"1", "Alice"});
					c.addRow(new Object[] {"2", "Bruno"});
					return c;
				}
				MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
				c.addRow(new Object[] {"1".equals(args[0]) ? "0611111111" : "0622222222"});
				return c;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues v) {
				return null;
			}

			public int delete(Uri uri, String s, String[] a) {
				return 0;
			}

			public int update(Uri uri, ContentValues v, String s, String[] a) {
				return 0;
			}
		});
	}

	/** An SMS-DELIVER PDU as the radio hands it on. */
	private static void recoit(String expediteur, String texte) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0);		// no SMSC
		pdu.write(0x04);	// SMS-DELIVER
		// The address length is counted in digits. 0x81 is the type-of-address byte.
		pdu.write(expediteur.length());
		pdu.write(0x81);
		// Digits are packed two per byte, low nibble first, and an odd count is padded with F. For
		// example, the digits 0 then 6 become 0x60.
		for (int i = 0; i < expediteur.length(); i += 2)
			pdu.write((expediteur.charAt(i) - '0') | ((i + 1 < expediteur.length() ? expediteur.charAt(i + 1) - '0' : 0xF) << 4));
		pdu.write(0);		// PID
		pdu.write(0);		// GSM 7 bit
		// A seven-octet service-centre timestamp.
		pdu.writeBytes(new byte[] {0x62, 0x21, (byte) 0x81, 0x21, 0, 0, 0});
		// The packed text begins with its septet count, which serves as the PDU's user-data
		// length.
		pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(texte));
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] {pdu.toByteArray()});
		sms.putExtra("format", "3gpp");
		Outils.app().sendBroadcast(sms);
		ShadowLooper.idleMainLooper();
	}

	/** Job 13: recipients chosen among the contacts, the Test button, then each lap is sent. */
	@Test
	public void tempsDesToursAuxContacts() throws Exception {
		java.io.File dossier = Outils.stockage();
		Outils.circuit(dossier, "Anneau");
		Zaldetor z = Outils.zaldetorPremium();
		shadowOf(z).clickMenuItem(Zaldetor.MENU_DEST);
		Choixdestinataire choix = Robolectric.buildActivity(Choixdestinataire.class, Outils.suivante(z)).setup().get();
		ListView contacts = choix.findViewById(R.id.ListContact);
		assertEquals(2, contacts.getCount());
		// Each row shows the name, CRLF, and the number in parentheses.
		assertEquals("Bruno\r\n(0622222222)", contacts.getItemAtPosition(1));
		contacts.setItemChecked(0, true);
		((RadioButton) choix.findViewById(R.id.EnvoiChaqueTour)).setChecked(true);
		((TextView) choix.findViewById(R.id.Sujet)).setText("Essais");
		choix.findViewById(R.id.Test).performClick();
		// The Test button sends to the checked contact only, with the subject and a lap time in
		// brackets after the prefix.
		assertEquals("0611111111", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("[Zaldetor] Essais (1'11''1)", sms.getLastSentTextMessageParams().getText());
		choix.findViewById(R.id.Enregistrer).performClick();
		// The "each lap" button is stored as send mode 2.
		assertEquals(2, Outils.prefs().getInt("Envoi", 0));

		Outils.choisitCircuit(z);
		Outils.fix(45.0, Outils.LON, 20, 0);
		z.findViewById(R.id.Action).performClick();
		// Clearing the messages drops the earlier Test SMS, so only the lap message is checked.
		sms.clearLastSentTextMessageParams();
		// The fixes cross the line's latitude going north between 500 and 1000 ms, and coming back
		// between 2000 and 2500 ms. Those crossings are 1.5 s apart, which matches the expected
		// 1''5.
		double[] lat = {45.0008, 45.0012, 45.0020, 45.0012, 45.0008};
		for (int i = 0; i < lat.length; i++)
			Outils.fix(lat[i], Outils.LON, 20, 500 * (i + 1));
		assertEquals("[Zaldetor] Essais (1''5)", sms.getLastSentTextMessageParams().getText());
		assertEquals("0611111111", sms.getLastSentTextMessageParams().getDestinationAddress());
	}

	/** The send mode: none, the best lap only when it improves, every lap; mail entries are skipped. */
	@Test
	public void modesEnvoi() throws Exception {
		Outils.stockage();
		// Recipients are stored as entries separated by a comma and newline. The second entry has
		// a mail address instead of a number.
		Outils.prefs().edit().putString("Sujet", "GP").putString("Destinataires", "Alice\r\n(0611111111),\nClub\r\n(club@piste.example)").commit();
		Zaldetor z = Outils.zaldetor();
		// Traced by index: mode 0 never sends. Mode 1 sends only when the time improved, so only
		// index 2. Mode 2 sends both times.
		int[] modes = {0, 1, 1, 2, 2};
		boolean[] ameliore = {true, false, true, false, true};
		boolean[] envoye = {false, false, true, true, true};
		for (int i = 0; i < modes.length; i++) {
			Outils.prefs().edit().putInt("Envoi", modes[i]).commit();
			sms.clearLastSentTextMessageParams();
			z.m_AmeliorationTemps = ameliore[i];
			z.EnvoiTemp("58''4");
			if (envoye[i]) {
				assertEquals("0611111111", sms.getLastSentTextMessageParams().getDestinationAddress());
				assertEquals("[Zaldetor] GP (58''4)", sms.getLastSentTextMessageParams().getText());
			} else
				assertNull(sms.getLastSentTextMessageParams());
		}
	}

	/** Job 14: another driver's time fills the zones and is spoken; the toast shows any SMS. */
	@Test
	public void tempsRecuParSms() throws Exception {
		Outils.stockage();
		Zaldetor z = Outils.zaldetorPremium();
		recoit("0622222222", "[Zaldetor] Essais Bruno (1'05''3)");
		assertEquals("SMS reçu de :0622222222\n[Zaldetor] Essais Bruno (1'05''3)", ShadowToast.getTextOfLatestToast());
		// The text inside "[Zaldetor] … (time)" goes to Z6, and the bracketed time goes to Z5.
		assertEquals("Essais Bruno", ((TextView) z.findViewById(R.id.Z6)).getText().toString());
		assertEquals("1'05''3", ((TextView) z.findViewById(R.id.Z5)).getText().toString());
		// 1'05''3 is spoken as its minutes, seconds and tenths, each after its label.
		assertEquals(java.util.Arrays.asList("Message autre", "Essais Bruno", "Temps autre", "une minute", "5 secondes", "3 dixièmes"),
				Outils.parole(z));
	}

	/** An SMS that is not a lap time leaves the zones alone. */
	@Test
	public void smsEtranger() throws Exception {
		Outils.stockage();
		Zaldetor z = Outils.zaldetorPremium();
		recoit("0622222222", "On mange à quelle heure ?");
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("On mange à quelle heure ?"));
		// Both zones keep their "-" placeholder.
		assertEquals("-", ((TextView) z.findViewById(R.id.Z6)).getText().toString());
		assertEquals("-", ((TextView) z.findViewById(R.id.Z5)).getText().toString());
	}
}
