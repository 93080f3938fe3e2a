/*
 * Shows the about screen with clickable links in the web text. When the launching intent carries a
 * true "Premium" extra, it also replaces the licence text with the premium string plus details
 * read from default shared preferences.
 */
package com.zaldetor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.widget.TextView;

public class APropos extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apropos);

		TextView web = (TextView) findViewById(R.id.web);
		Linkify.addLinks(web, Linkify.ALL);

		// valeur de l'intent (incruster la notion premium)
		Intent intent = getIntent();
		boolean premium = intent.getBooleanExtra("Premium", false);
		if (premium == true) {
			TextView tv = (TextView) findViewById(R.id.Typelicence);
			String txtpremium = getResources().getString(R.string.txtPremium);
			SharedPreferences gp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			Boolean premiumgoogle = gp.getBoolean("Google", false);
			// Unless the "Google" preference is true, the saved email, Paypal and code follow on
			// their own CRLF-separated lines, each left empty when never stored.
			if (premiumgoogle == false) {
				String email = gp.getString("Email", "");
				txtpremium = txtpremium + "\r\nEmail : " + email;
				String paypal = gp.getString("Paypal", "");
				txtpremium = txtpremium + "\r\nPaypal : " + paypal;
				String code = gp.getString("Code", "");
				txtpremium = txtpremium + "\r\nCode : " + code;				
			}
			tv.setText(txtpremium);
		}
	}
}
