/*
 * Handles requesting and entering an activation code. onCreate shows a device identifier and
 * pre-fills the email and code fields from the default shared preferences. The identifier is the
 * telephony device ID or, when that is null, the Android ID. The request button checks the email
 * and reference fields, then hands an email holding the identifier, email and reference to a
 * chooser. The validate button saves the email and code under the same preference keys that
 * onCreate reads, then finishes with RESULT_OK.
 */
package com.zaldetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class Licence extends Activity implements android.view.View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licence);
		
		
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		TextView myIMEI = (TextView)findViewById(R.id.imei);   
		String currentIMEI = telephonyManager.getDeviceId(); 

		// When the telephony service returns no device ID, the secure Android ID is shown instead.
		// The displayed text is what onClick later sends.
		if (currentIMEI == null) {
			currentIMEI = Settings.Secure.getString(getBaseContext().getContentResolver(),
                    											Settings.Secure.ANDROID_ID);
		}
		myIMEI.setText(currentIMEI);

		
		@SuppressWarnings("deprecation")
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Empty defaults leave the fields blank until something has been saved.
		String GPS_Email = prefs.getString("Email", "");
		((EditText)findViewById(R.id.email)).setText(GPS_Email);
		String GPS_Code = prefs.getString("Code", "");
		((EditText)findViewById(R.id.codeactiv)).setText(GPS_Code);	

		
		findViewById(R.id.envoidemandecode).setOnClickListener(this);
		findViewById(R.id.validercode).setOnClickListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
    }
	@Override
	protected void onPause() {
		super.onPause();
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
    }
	
	@Override
		public void onClick(View v) {
			// Chooser title used by the request branch.
			String str = (String) getResources().getText(R.string.txtEnvoyer);

	  	  	switch (v.getId())  {
	  	  	case R.id.envoidemandecode:
	  	  		
	  	  		//Vérification des données :
	  	  		String email = ((EditText)findViewById(R.id.email)).getText().toString();
	  	  		// Checks are by length only. An email under 5 characters, e.g. "a@b" (3), shows an
	  	  		// error dialog, and break leaves the switch without sending anything.
	  	  		if (email.length() < 5) {
	  	  	  	  	  new AlertDialog.Builder(this)
					  	  	.setTitle(getResources().getString(R.string.txtErreur))
					  	  	.setMessage(getResources().getString(R.string.txtPasmail))
					  	  	.setNeutralButton(
					  	  					getResources().getString(R.string.txtFermeture),
					  	  					new DialogInterface.OnClickListener() {
					  	  	// Empty listener: the neutral button only dismisses the dialog.
					  	  	public void onClick(DialogInterface dialog, int whichButton) {
					  	  			}
					  	  		}).show();
	  	  			break;
	  	  		}
	  	  		String refpaypal = ((EditText)findViewById(R.id.refpaypal)).getText().toString();
	  	  		// The reference field follows the same pattern but needs at least 10 characters.
	  	  		if (refpaypal.length() < 10) {
	  	  	  	  	  new AlertDialog.Builder(this)
			  	  	.setTitle(getResources().getString(R.string.txtErreur))
			  	  	.setMessage(getResources().getString(R.string.txtPasrefpaylpal))
			  	  	.setNeutralButton(
			  	  					getResources().getString(R.string.txtFermeture),
			  	  					new DialogInterface.OnClickListener() {
			  	  	public void onClick(DialogInterface dialog, int whichButton) {
			  	  			}
			  	  		}).show();
	  	  			break;
	  	  		}
	  	  		String code_a_renvoyer = "";
	  	  		// Body lines end in CRLF. The identifier is read back from the TextView that
	  	  		// onCreate filled.
	  	  		code_a_renvoyer = "IMEI : " + ((TextView)findViewById(R.id.imei)).getText().toString() + "\r\n";
	  	  		code_a_renvoyer += "EMAIL : " + ((EditText)findViewById(R.id.email)).getText().toString() + "\r\n";
	  	  		code_a_renvoyer += "Ref paypal : " + ((EditText)findViewById(R.id.refpaypal)).getText().toString() + "\r\n";

	    		// On peut envoyer un mail :
	    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    		emailIntent.setType("plain/text");
	    		String [] destintaires  = new String []{"support@mail.example"};
	    		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, destintaires);
	    		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Demande d'activation Zaldetor");
	    		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, code_a_renvoyer);
	    		// The user picks the mail app. This activity stays open afterwards, so a code can
	    		// then be entered and validated.
	    		startActivity(Intent.createChooser(emailIntent, str));

	  	  		break;
	  	  	case R.id.validercode:
	  	  		//Enregistre le code :
		  	  	@SuppressWarnings("deprecation")
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
		  	  	// This path has no length check, so whatever the fields hold is stored, including
		  	  	// empty text.
		  	  	editor.putString("Email", ((EditText)findViewById(R.id.email)).getText().toString());
		  	  	editor.putString("Code", ((EditText)findViewById(R.id.codeactiv)).getText().toString());	
		  	  	// commit writes synchronously, so the values are stored before finish returns to
		  	  	// the caller.
		  	  	editor.commit();
		  		
	 	    	// RESULT_OK carries no data; the saved email and code are only available through
	 	    	// the preferences.
	 	    	setResult(RESULT_OK);
	 	    	finish();

	  	  		break;
	  	  	}
		}  
}
