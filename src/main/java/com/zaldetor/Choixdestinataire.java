/*
 * Lets the user pick SMS recipients among the device contacts, a send mode and a subject, kept in
 * default shared preferences under "Destinataires", "Envoi" and "Sujet". onCreate fills the list
 * once in single-line rows only to size the ListView, then refills it for multiple choice and
 * restores the saved state through LectureParametre. Enregistrer stores the choices and closes the
 * screen, while Test texts each checked entry at once. Each row holds name and number in one
 * string that EnvoiSMS takes apart.
 */
package com.zaldetor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.gsm.SmsManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

public class Choixdestinataire extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	ListView listecontact;
	ArrayAdapter<String> contactAdapter;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choixdest);
		listecontact = (ListView) findViewById(R.id.ListContact);
		contactAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		this.Remplir(contactAdapter);
		
		// redimensionner la liste en fonction du contenu
		int totalHeight = 0;
	    // The height is the sum of each row's measured height plus one divider between consecutive
	    // rows, e.g. three 60 px rows with 2 px dividers give 180 + 4 = 184, so every row shows
	    // without scrolling inside the list.
	    for (int i = 0; i < contactAdapter.getCount(); i++)
	    {
	        View listItem = contactAdapter.getView(i, null, listecontact);
	        listItem.measure(0, 100);
	        totalHeight += listItem.getMeasuredHeight();
	    }
	    totalHeight += (listecontact.getDividerHeight() * (contactAdapter.getCount() - 1));
	    
		ViewGroup.LayoutParams lp = listecontact.getLayoutParams();
		lp.height = totalHeight;
		listecontact.setLayoutParams(lp);
		listecontact.requestLayout();
		// remplir a nouveau en choix multiple
		contactAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
		this.Remplir(contactAdapter);
		listecontact.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listecontact.setAdapter(contactAdapter);
		listecontact.setOnItemSelectedListener(this);
		findViewById(R.id.Test).setOnClickListener(this);
		findViewById(R.id.Enregistrer).setOnClickListener(this);
		// Must come after setAdapter, since saved recipients are checked by their position in the
		// filled list.
		LectureParametre();
	}

	/**
	 * Clears the adapter, then adds one row per phone number of each contact in display-name
	 * order: a contact with two numbers yields two rows, one with none yields no row. Each row
	 * reads "name\r\n(number)", the shape that EnvoiSMS and the saved "Destinataires" text rely
	 * on.
	 */
	void Remplir(ArrayAdapter<String> a) {
		a.clear();
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		ContentResolver u = this.getContentResolver();

		Cursor c = u.query(uri, null, null, null,ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
				String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				Cursor phones = u.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
				while (phones.moveToNext()) {
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					a.add(name + "\r\n(" + phoneNumber + ")");
				}
				phones.close();
			}
		}
		c.close();
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	void LectureParametre() {
		SharedPreferences gp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String listedest = gp.getString("Destinataires", "");
		if (listedest != "") {
			for (int i = 0; i < listecontact.getCount(); i++) {
				String nom = contactAdapter.getItem(i);
				// Matching is by substring: a row is checked when its full text appears anywhere
				// in the saved list.
				int p = listedest.indexOf(nom);
				if (p >= 0)
					listecontact.setItemChecked(i, true);
			}
		}
		int envoi = gp.getInt("Envoi", 0);
		// 0 checks PasEnvoi, 1 checks EnvoiMeilleurTour and 2 checks EnvoiChaqueTour; any other
		// stored value leaves the three buttons as laid out.
		switch (envoi) {
		case 0:
			RadioButton pasenvoi = (RadioButton) findViewById(R.id.PasEnvoi);
			pasenvoi.setChecked(true);
			break;
		case 1:
			RadioButton meilleurtour = (RadioButton) findViewById(R.id.EnvoiMeilleurTour);
			meilleurtour.setChecked(true);
			break;
		case 2:
			RadioButton chaquetour = (RadioButton) findViewById(R.id.EnvoiChaqueTour);
			chaquetour.setChecked(true);
			break;
		}
		String sujet = gp.getString("Sujet", "");
		EditText e = (EditText) findViewById(R.id.Sujet);
		e.setText(sujet);

	}

	@Override
	public void onClick(View v) {
		String sujet;
		switch (v.getId()) {
		case R.id.Enregistrer:
			SharedPreferences gp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = gp.edit();
			int envoi = 0;
			if (((RadioButton) findViewById(R.id.PasEnvoi)).isChecked())
				envoi = 0;
			else if (((RadioButton) findViewById(R.id.EnvoiMeilleurTour)).isChecked())
				envoi = 1;
			else if (((RadioButton) findViewById(R.id.EnvoiChaqueTour)).isChecked())
				envoi = 2;
			editor.putInt("Envoi", envoi);
			editor.putString("Sujet", ((EditText) findViewById(R.id.Sujet)).getText().toString());
			SparseBooleanArray chx = listecontact.getCheckedItemPositions();
			String destinataires = "";
			// Checked rows are joined in list order with ",\n", e.g. two rows give
			// "A\r\n(1),\nB\r\n(2)"; with nothing checked an empty string is stored.
			for (int i = 0; i < contactAdapter.getCount(); i++) {
				if (chx.get(i)) {
					if (destinataires != "")
						destinataires = destinataires + ",\n";
					String nom = contactAdapter.getItem(i);
					destinataires = destinataires + nom;
				}
			}
			editor.putString("Destinataires", destinataires);
			editor.commit();
			finish();
			break;
		case R.id.Test:
			sujet = ((EditText) findViewById(R.id.Sujet)).getText().toString();
			// Sends the current, unsaved selection and subject with a fixed sample time appended
			// and the "[Zaldetor] " prefix, without storing anything.
			sujet = sujet + " (1'11''1)";
			SparseBooleanArray chxtest = listecontact.getCheckedItemPositions();
			for (int i = 0; i < contactAdapter.getCount(); i++) {
				if (chxtest.get(i)) {
					EnvoiSMS(contactAdapter.getItem(i), "[Zaldetor] " + sujet);
				}
			}
			break;
		}

	}

	/**
	 * Sends sms to the number of a recipient entry (name, CRLF, then the number in brackets).
	 */
	static void EnvoiSMS(String nom, String sms) {
		// Trace for "A\r\n(555)": p is the index of \n, p + 2 skips "\n(" to leave "555)", and
		// dropping the last character gives "555". Text without \n is used whole.
		int p = nom.indexOf("\n");
		if (p >= 0) {
			nom = nom.substring(p + 2);
			nom = nom.substring(0, nom.length() - 1);
		}
		p = nom.indexOf("@");
		// Only entries without '@' are texted; an address containing '@' gets nothing.
		if (p < 0) {
			SmsManager.getDefault().sendTextMessage(nom, null, sms, null, null);
		}
	}
}
