/*
 * Lets the user define a track by four points, each with a latitude and longitude and one altitude
 * per pair, and save it as one line in "<name>.resultat.txt". While the screen is in the
 * foreground, the GPS provider feeds the latest fix into m_latitude, m_longitude and m_altitude,
 * and the GPS buttons copy that fix into the matching fields. Enregistrer refuses an empty or
 * already used name, converts the points to Cartesian form through Coordonnees and writes the
 * file. It then records the name under "circuit" with "adefinir" false and closes; a failed write
 * or a bad number deletes the file instead.
 */
package com.zaldetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class Definitioncircuit extends Activity implements View.OnClickListener, LocationListener {
	public LocationManager mgr;
	/**
	 * These hold the last fix from the GPS provider, or 0 before any fix and after a provider or
	 * status change.
	 */
	public double m_latitude;
	public double m_longitude;
	public double m_altitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deftrack);
		m_altitude = 0;
		m_longitude = 0;
		m_latitude = 0;
		String defnocircuit = this.getResources().getString(R.string.txtNomCircuit);
		EditText e = (EditText) findViewById(R.id.nomcircuit);
		e.setText(defnocircuit);

		findViewById(R.id.GPS1).setOnClickListener(this);
		findViewById(R.id.GPS2).setOnClickListener(this);
		findViewById(R.id.GPS3).setOnClickListener(this);
		findViewById(R.id.GPS4).setOnClickListener(this);
		findViewById(R.id.Enregistrer).setOnClickListener(this);

		mgr = (LocationManager) getSystemService(LOCATION_SERVICE);
	}

	@Override
	public void onClick(View v) {
		boolean creerfdefcircuit = true;
		EditText le;
		SharedPreferences gp = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		boolean stockageexterne = gp.getBoolean("StockageExterne", false);
		String nomsupportexterne = gp.getString("NomSupportExterne", "");
		String rep = gp.getString("RepertoireStockage", "");
		// External storage gives NomSupportExterne + "/" + RepertoireStockage, e.g. "/sdcard" and
		// "tracks" give "/sdcard/tracks"; otherwise a fixed app data folder is used.
		String defrepertoire;
		if (stockageexterne)
			defrepertoire = nomsupportexterne + "/" + rep;
		else
			defrepertoire = "/data/data/com.zaldetor";
		
		switch (v.getId()) {
		case R.id.GPS1:
			le = (EditText) findViewById(R.id.latitude1);
			EditText e = (EditText) findViewById(R.id.longitude1);
			EditText t = (EditText) findViewById(R.id.altitude1);
			// Locale.US keeps a dot decimal separator so Double.parseDouble can read the text back
			// on save; latitude and longitude get six decimals, altitude two.
			le.setText(String.format(Locale.US,"%1$.6f", m_latitude));
			e.setText(String.format(Locale.US,"%1$.6f", m_longitude));
			t.setText(String.format(Locale.US,"%1$.2f", m_altitude));
			break;
		case R.id.GPS2:
			le = (EditText) findViewById(R.id.latitude2);
			e = (EditText) findViewById(R.id.longitude2);
			// Like GPS1, this writes altitude1, because the first pair shares one altitude field,
			// just as GPS3 and GPS4 share altitude2.
			t = (EditText) findViewById(R.id.altitude1);
			le.setText(String.format(Locale.US,"%1$.6f", m_latitude));
			e.setText(String.format(Locale.US,"%1$.6f", m_longitude));
			t.setText(String.format(Locale.US,"%1$.2f", m_altitude));
			break;
		case R.id.GPS3:
			le = (EditText) findViewById(R.id.latitude3);
			e = (EditText) findViewById(R.id.longitude3);
			t = (EditText) findViewById(R.id.altitude2);
			le.setText(String.format(Locale.US,"%1$.6f", m_latitude));
			e.setText(String.format(Locale.US,"%1$.6f", m_longitude));
			t.setText(String.format(Locale.US,"%1$.2f", m_altitude));
			break;
		case R.id.GPS4:
			le = (EditText) findViewById(R.id.latitude4);
			e = (EditText) findViewById(R.id.longitude4);
			t = (EditText) findViewById(R.id.altitude2);
			le.setText(String.format(Locale.US,"%1$.6f", m_latitude));
			e.setText(String.format(Locale.US,"%1$.6f", m_longitude));
			t.setText(String.format(Locale.US,"%1$.2f", m_altitude));
			break;
		case R.id.Enregistrer:
			gp = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
			le = (EditText) findViewById(R.id.nomcircuit);
			// An empty name shows an error dialog and sets creerfdefcircuit to false, so nothing
			// is written.
			if (le.getText().toString().length() == 0) {
				new AlertDialog.Builder(this).setTitle(this.getResources().getString(R.string.txtErreur))
						.setMessage(this.getResources().getString(R.string.txtPasnomcircuit))
						.setNeutralButton(this.getResources().getString(R.string.txtFermeture), new MyDialogDefinition()).show();
				creerfdefcircuit = false;
			} else {
				File file;
				try {
					// Opening the file with FileReader succeeds only if it exists, which rejects
					// the name. A missing file throws FileNotFoundException, an IOException caught
					// below, and the name is accepted.
					file = new File(defrepertoire, le.getText() + ".resultat.txt");
					// le fichier existe deja : nom refuse
					new FileReader(file).close();
					new AlertDialog.Builder(this).setTitle(this.getResources().getString(R.string.txtErreur))
							.setMessage(this.getResources().getString(R.string.txtErreurNom))
							.setNeutralButton(this.getResources().getString(R.string.txtFermeture), new MyDialogDefinition()).show();
					creerfdefcircuit = false;
				} catch (IOException error) {
				}
			}
			if (creerfdefcircuit) {
				File file = new File(defrepertoire, le.getText() + ".resultat.txt");
				// Try-with-resources closes both writers even when parsing or writing throws.
				try (FileWriter filew = new FileWriter(file); BufferedWriter bw = new BufferedWriter(filew)) {
					double lg1, lg2, lg3, lg4, ll1, ll2, ll3, ll4,lal1, lal2;

					String Texte = ((EditText) findViewById(R.id.latitude1)).getText().toString();
					// Empty fields count as 0; text that is not a number throws
					// NumberFormatException, caught below with the write errors.
					if (Texte.length() > 0)
						ll1 = Double.valueOf(Texte);
					else
						ll1 = 0;
					Texte = ((EditText) findViewById(R.id.longitude1)).getText().toString();
					if (Texte.length() > 0)
						lg1 = Double.parseDouble(Texte);
					else
						lg1 = 0;

					Texte = ((EditText) findViewById(R.id.latitude2)).getText().toString();
					if (Texte.length() > 0)
						ll2 = Double.parseDouble(Texte);
					else
						ll2 = 0;
					Texte = ((EditText) findViewById(R.id.longitude2)).getText().toString();
					if (Texte.length() > 0)
						lg2 = Double.parseDouble(Texte);
					else
						lg2 = 0;

					Texte = ((EditText) findViewById(R.id.altitude1)).getText().toString();
					if (Texte.length() > 0)
						lal1 = Double.parseDouble(Texte);
					else
						lal1 = 0;
					
					
					// When ArriveeDifferente is unchecked, the second pair copies the first pair,
					// points and altitude alike.
					if (((CheckBox) findViewById(R.id.ArriveeDifferente)).isChecked() == true) {
						Texte = ((EditText) findViewById(R.id.latitude3)).getText().toString();
						if (Texte.length() > 0)
							ll3 = Double.valueOf(Texte);
						else
							ll3 = 0;
						Texte = ((EditText) findViewById(R.id.longitude3)).getText().toString();
						if (Texte.length() > 0)
							lg3 = Double.parseDouble(Texte);
						else
							lg3 = 0;

						Texte = ((EditText) findViewById(R.id.latitude4)).getText().toString();
						if (Texte.length() > 0)
							ll4 = Double.parseDouble(Texte);
						else
							ll4 = 0;
						Texte = ((EditText) findViewById(R.id.longitude4)).getText().toString();
						if (Texte.length() > 0)
							lg4 = Double.parseDouble(Texte);
						else
							lg4 = 0;

						Texte = ((EditText) findViewById(R.id.altitude2)).getText().toString();
						if (Texte.length() > 0)
							lal2 = Double.parseDouble(Texte);
						else
							lal2 = 0;
					} else {
						ll3 = ll1;
						lg3 = lg1;
						ll4 = ll2;
						lg4 = lg2;
						lal2 = lal1;
					}

					// Time fields are zero and no readings are passed, so only X and Y matter
					// here; the first two points use lal1 and the last two use lal2.
					Coordonnees DL1 =  new Coordonnees(ll1,lg1,lal1,0,0,0,0,null);
					Coordonnees DL2 =  new Coordonnees(ll2,lg2,lal1,0,0,0,0,null);
					Coordonnees FI1 =  new Coordonnees(ll3,lg3,lal2,0,0,0,0,null);
					Coordonnees FI2 =  new Coordonnees(ll4,lg4,lal2,0,0,0,0,null);
					
					
					// Writes one CRLF-ended, semicolon-separated record: X and Y of the four
					// points (Z is not written), then the latitude, longitude and altitude of each
					// point in the same order, with a trailing semicolon.
					bw.write(DL1.X + ";" + DL1.Y + ";" + DL2.X + ";" + DL2.Y + ";" + FI1.X + ";" + FI1.Y + ";" + FI2.X + ";" + FI2.Y + ";"
  				           + ll1 + ";" + lg1 + ";" + lal1 + ";"
					       + ll2 +  ";" + lg2  + ";" + lal1 + ";" 
					       + ll3  + ";" + lg3 + ";" + lal2 + ";" 
					       + ll4  + ";" + lg4 + ";" + lal2 + ";\r\n");
					// Closing here flushes the record before the preferences change; the second
					// close from try-with-resources does nothing on an already closed writer.
					bw.close();

					// Preferences change only after the record is written, so a failed save leaves
					// "circuit" and "adefinir" as they were.
					SharedPreferences.Editor editor = gp.edit();
					editor.putString("circuit", ((EditText) findViewById(R.id.nomcircuit)).getText().toString());
					editor.putBoolean("adefinir", false);
					editor.commit();

				} catch (IOException | NumberFormatException error) {
					// Nothing is saved: the partial file goes and the form stays open with the reason
					file.delete();
					new AlertDialog.Builder(this).setTitle(this.getResources().getString(R.string.txtErreur))
							.setMessage(this.getResources().getString(error instanceof IOException ? R.string.msgStockageExterneInvalide : R.string.txtErreurCoordonnees))
							.setNeutralButton(this.getResources().getString(R.string.txtFermeture), new MyDialogDefinition()).show();
					// Leaving the switch here skips the finish below.
					break;
				}
				// revenir au formulaire courant
				finish();
			}
			break;
		}
	}

	/**
	 * bouton de fermeture du message, sans action
	 */
	class MyDialogDefinition implements DialogInterface.OnClickListener {
		MyDialogDefinition() {
		}

		/**
		 * The neutral button only dismisses the dialog; the form behind it is unchanged.
		 */
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A zero minimum time and distance request every GPS fix. Updates run only between
		// onResume and onPause, so no fix is taken while the screen is hidden.
		mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mgr.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		m_latitude = location.getLatitude();
		m_longitude = location.getLongitude();
		m_altitude = location.getAltitude();
	}

	@Override
	public void onProviderDisabled(String arg0) {
		// A provider change clears the fix, so a GPS button pressed before the next fix writes
		// 0.000000.
		m_latitude = 0;
		m_longitude = 0;
		m_altitude = 0;
	}

	@Override
	public void onProviderEnabled(String arg0) {
		m_latitude = 0;
		m_longitude = 0;
		m_altitude = 0;
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		// A status change also clears the fix until the next onLocationChanged refills it.
		m_latitude = 0;
		m_longitude = 0;
		m_altitude = 0;
	}

}
