/*
 * Tests the two licence screens, infopremium and the older Licence. Both go through
 * erreurPuisDemande, which checks that a short e-mail and then a short payment reference are
 * refused with no activity started. It then checks that a valid pair starts an intent carrying the
 * expected request text. Each test then enters an activation code and checks what is saved in the
 * preferences.
 */
package com.zaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	private static void saisit(Activity a, int id, String texte) {
		((TextView) a.findViewById(id)).setText(texte);
	}

	private static void erreurPuisDemande(Activity a, String demande) {
		// The reference is long enough here, so the refusal comes from the e-mail alone.
		saisit(a, R.id.email, "a@b");
		saisit(a, R.id.refpaypal, "PAY-123456789");
		a.findViewById(R.id.envoidemandecode).performClick();
		assertEquals("Adresse e-mail trop courte", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		saisit(a, R.id.email, "pilote@club.example");
		saisit(a, R.id.refpaypal, "PAY-1234");
		a.findViewById(R.id.envoidemandecode).performClick();
		assertEquals("Référence de paiement trop courte", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Neither refusal started an activity.
		assertEquals(null, Outils.suivante(a));
		saisit(a, R.id.refpaypal, "PAY-123456789");
		a.findViewById(R.id.envoidemandecode).performClick();
		// The started intent wraps the mail under EXTRA_INTENT, as a chooser intent does; its body
		// lists IMEI, e-mail and reference, each line ended by \r\n.
		Intent mail = Outils.suivante(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(demande, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Job 11: the premium screen, from a premium item without a licence. */
	@Test
	public void infoPremium() throws Exception {
		// This ANDROID_ID is what the screen shows in the imei field and puts on the IMEI line of
		// the request.
		Settings.Secure.putString(Outils.app().getContentResolver(), Settings.Secure.ANDROID_ID, "3f5a9c2e7b1d4e60");
		Outils.stockage();
		Zaldetor z = Outils.zaldetor();
		// Without a licence, this premium menu item opens infopremium.
		shadowOf(z).clickMenuItem(Zaldetor.MENU_PARAOBD);
		Intent ouverture = Outils.suivante(z);
		infopremium p = Robolectric.buildActivity(infopremium.class, ouverture).setup().get();
		ShadowLooper.idleMainLooper();
		// The purchase button and the e-mail field both start hidden; dejapaye reveals the e-mail
		// field.
		assertEquals(View.GONE, p.findViewById(R.id.achatgoogle).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.email).getVisibility());
		p.findViewById(R.id.dejapaye).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.email).getVisibility());
		assertEquals("3f5a9c2e7b1d4e60", ((TextView) p.findViewById(R.id.imei)).getText().toString());
		erreurPuisDemande(p, "IMEI : 3f5a9c2e7b1d4e60\r\nEMAIL : pilote@club.example\r\nRef paypal : PAY-123456789\r\n");
		saisit(p, R.id.codeactiv, "1A2B3C");
		p.findViewById(R.id.validercode).performClick();
		// Validating returns RESULT_OK and stores the e-mail, code and reference in the
		// preferences.
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals("pilote@club.example", Outils.prefs().getString("Email", ""));
		assertEquals("1A2B3C", Outils.prefs().getString("Code", ""));
		assertEquals("PAY-123456789", Outils.prefs().getString("Paypal", ""));
		// A wrong code leaves the licence check in force
		shadowOf(z).receiveResult(ouverture, Activity.RESULT_OK, null);
		assertFalse(z.LicencePremium);
	}

	/** Job 11, the older form of the same screen. */
	@Test
	public void licence() throws Exception {
		Outils.prefs().edit().putString("Email", "ancien@club.example").commit();
		Licence l = Robolectric.buildActivity(Licence.class).setup().get();
		// The e-mail field is filled from the saved preference.
		assertEquals("ancien@club.example", ((TextView) l.findViewById(R.id.email)).getText().toString());
		// The expected body has an empty IMEI line here.
		erreurPuisDemande(l, "IMEI : \r\nEMAIL : pilote@club.example\r\nRef paypal : PAY-123456789\r\n");
		saisit(l, R.id.codeactiv, "1A2B3C");
		l.findViewById(R.id.validercode).performClick();
		// This form finishes on validation; the reference is not among the preferences checked.
		assertTrue(l.isFinishing());
		assertEquals("pilote@club.example", Outils.prefs().getString("Email", ""));
		assertEquals("1A2B3C", Outils.prefs().getString("Code", ""));
	}
}
