/*
 * Presents a screen of checkboxes for choosing which values to display and returns the user's
 * choice as an activity result. The checkboxes are filled from two boolean arrays and a trace flag
 * passed in the launching Intent. Each checkbox is tied to a fixed slot of the arrays, and OBD
 * supplies its label and colour for that slot. The trace checkbox maps to the separate
 * TraceCircuit flag instead. onCreate and onClick must use the same checkbox-to-slot mapping, or
 * the returned array would put the choices in the wrong slots.
 */
package com.zaldetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

public class Legende extends Activity implements android.view.View.OnClickListener{
	/**
	 * Which slots are currently chosen for display. It is read from the Intent in onCreate and
	 * replaced by a new array in onClick before being returned.
	 */
	boolean[] AfficherParam = null;
	/**
	 * Which slots can be offered at all; a false entry disables and hides the matching checkbox.
	 */
	boolean[] ParamAffichable = null;
	boolean TraceCircuit;
	/**
	 * Passed to OBD.DonneLibelle to choose the language of each label.
	 */
	boolean Francais;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legende);
		
		// The caller must supply both arrays with at least 22 entries, since slots up to 21 are
		// read below.
		ParamAffichable = getIntent().getBooleanArrayExtra("ParamAffichable");
		AfficherParam = getIntent().getBooleanArrayExtra("AfficherParam");
		// Defaults to true when the caller passes no trace flag.
		TraceCircuit = getIntent().getBooleanExtra("TraceCircuit", true);
		
		OBD obd = new OBD(this);
		// The language is inferred from the resource text. A resource set whose speed label
		// contains "Vitesse" gives Francais true; any other text gives false.
		if (getResources().getString(R.string.txtVitesse).indexOf("Vitesse") >= 0) Francais = true; 
		else Francais = false;
		
		//Reconstruction de l'écran en conséquence    
		CheckBox Para00 = (CheckBox)findViewById(R.id.Para00);
		// Each block sets one checkbox from one slot: the checked state from AfficherParam,
		// enabled and visible from ParamAffichable, and text and colour from OBD. Slots are not
		// consecutive (0, 4, 5, 10, ...), so the checkbox order differs from the slot order.
		Para00.setChecked(AfficherParam[0]);
		Para00.setEnabled(ParamAffichable[0]);
		// A hidden checkbox keeps the checked state set just above, so onClick returns that slot's
		// incoming value unchanged.
		if (!ParamAffichable[0]) Para00.setVisibility(View.GONE);
		Para00.setText(obd.DonneLibelle(0, Francais));
		Para00.setTextColor(obd.DonneCouleur(0));
		CheckBox Para01 = (CheckBox)findViewById(R.id.Para01);
		Para01.setChecked(AfficherParam[4]);
		Para01.setEnabled(ParamAffichable[4]);
		if (!ParamAffichable[4]) Para01.setVisibility(View.GONE);
		Para01.setText(obd.DonneLibelle(4, Francais));
		Para01.setTextColor(obd.DonneCouleur(4));
		CheckBox Para02 = (CheckBox)findViewById(R.id.Para02);
		Para02.setChecked(AfficherParam[5]);
		Para02.setEnabled(ParamAffichable[5]);
		if (!ParamAffichable[5]) Para02.setVisibility(View.GONE);
		Para02.setText(obd.DonneLibelle(5, Francais));
		Para02.setTextColor(obd.DonneCouleur(5));
		CheckBox Para03 = (CheckBox)findViewById(R.id.Para03);
		Para03.setChecked(AfficherParam[10]);
		Para03.setEnabled(ParamAffichable[10]);
		if (!ParamAffichable[10]) Para03.setVisibility(View.GONE);
		Para03.setText(obd.DonneLibelle(10, Francais));
		Para03.setTextColor(obd.DonneCouleur(10));
		CheckBox Para04 = (CheckBox)findViewById(R.id.Para04);
		Para04.setChecked(AfficherParam[11]);
		Para04.setEnabled(ParamAffichable[11]);
		if (!ParamAffichable[11]) Para04.setVisibility(View.GONE);
		Para04.setText(obd.DonneLibelle(11, Francais));
		Para04.setTextColor(obd.DonneCouleur(11));
		CheckBox Para05 = (CheckBox)findViewById(R.id.Para05);
		Para05.setChecked(AfficherParam[12]);
		Para05.setEnabled(ParamAffichable[12]);
		if (!ParamAffichable[12]) Para05.setVisibility(View.GONE);
		Para05.setText(obd.DonneLibelle(12, Francais));
		Para05.setTextColor(obd.DonneCouleur(12));
		CheckBox Para06 = (CheckBox)findViewById(R.id.Para06);
		// Slot 18 sits between 12 and 13 in screen order: Para06 takes 18 before Para07 takes 13,
		// and onClick must match this.
		Para06.setChecked(AfficherParam[18]);
		Para06.setEnabled(ParamAffichable[18]);
		if (!ParamAffichable[18]) Para06.setVisibility(View.GONE);
		Para06.setText(obd.DonneLibelle(18, Francais));
		Para06.setTextColor(obd.DonneCouleur(18));
		CheckBox Para07 = (CheckBox)findViewById(R.id.Para07);
		Para07.setChecked(AfficherParam[13]);
		Para07.setEnabled(ParamAffichable[13]);
		if (!ParamAffichable[13]) Para07.setVisibility(View.GONE);
		Para07.setText(obd.DonneLibelle(13, Francais));
		Para07.setTextColor(obd.DonneCouleur(13));
		CheckBox Para08 = (CheckBox)findViewById(R.id.Para08);
		Para08.setChecked(AfficherParam[14]);
		Para08.setEnabled(ParamAffichable[14]);
		if (!ParamAffichable[14]) Para08.setVisibility(View.GONE);
		Para08.setText(obd.DonneLibelle(14, Francais));
		Para08.setTextColor(obd.DonneCouleur(14));
		CheckBox Para09 = (CheckBox)findViewById(R.id.Para09);
		Para09.setChecked(AfficherParam[15]);
		Para09.setEnabled(ParamAffichable[15]);
		if (!ParamAffichable[15]) Para09.setVisibility(View.GONE);
		Para09.setText(obd.DonneLibelle(15, Francais));
		Para09.setTextColor(obd.DonneCouleur(15));
		CheckBox Para10 = (CheckBox)findViewById(R.id.Para10);
		Para10.setChecked(AfficherParam[16]);
		Para10.setEnabled(ParamAffichable[16]);
		if (!ParamAffichable[16]) Para10.setVisibility(View.GONE);
		Para10.setText(obd.DonneLibelle(16, Francais));
		Para10.setTextColor(obd.DonneCouleur(16));
		CheckBox Para11 = (CheckBox)findViewById(R.id.Para11);
		Para11.setChecked(AfficherParam[17]);
		Para11.setEnabled(ParamAffichable[17]);
		if (!ParamAffichable[17]) Para11.setVisibility(View.GONE);
		Para11.setText(obd.DonneLibelle(17, Francais));
		Para11.setTextColor(obd.DonneCouleur(17));
		CheckBox Para12 = (CheckBox)findViewById(R.id.Para12);
		Para12.setChecked(AfficherParam[19]);
		Para12.setEnabled(ParamAffichable[19]);
		if (!ParamAffichable[19]) Para12.setVisibility(View.GONE);
		Para12.setText(obd.DonneLibelle(19, Francais));
		Para12.setTextColor(obd.DonneCouleur(19));
		CheckBox Para13 = (CheckBox)findViewById(R.id.Para13);
		Para13.setChecked(AfficherParam[20]);
		Para13.setEnabled(ParamAffichable[20]);
		if (!ParamAffichable[20]) Para13.setVisibility(View.GONE);
		Para13.setText(obd.DonneLibelle(20, Francais));
		Para13.setTextColor(obd.DonneCouleur(20));
		CheckBox Para14 = (CheckBox)findViewById(R.id.Para14);
		Para14.setChecked(AfficherParam[21]);
		Para14.setEnabled(ParamAffichable[21]);
		if (!ParamAffichable[21]) Para14.setVisibility(View.GONE);
		Para14.setText(obd.DonneLibelle(21, Francais));
		Para14.setTextColor(obd.DonneCouleur(21));
		CheckBox Para15 = (CheckBox)findViewById(R.id.Para15);
		// The trace checkbox is always enabled, but its visibility follows slot 0's
		// ParamAffichable entry rather than a flag of its own. Its text comes from a plain string
		// resource, not from OBD.
		Para15.setChecked(TraceCircuit);
		Para15.setEnabled(true);
		if (!ParamAffichable[0]) Para15.setVisibility(View.GONE);
		Para15.setText(getResources().getString(R.string.txtTrace));
		
		// Only the OK button is wired, so leaving the screen any other way sends no result Intent
		// and the caller gets no updated arrays.
		findViewById(R.id.OK).setOnClickListener(this);
	}
	
	@Override
		public void onClick(View v) {
			switch (v.getId())  {
			
			case R.id.OK:
				//Nous avons cliqué sur bouton Ok : 
				AfficherParam = new boolean[OBD.MAXVALOBD];
			    Intent Resultat = new Intent();
			    for (int i=0; i < OBD.MAXVALOBD; i++) AfficherParam[i] = false;

				// The trace flag is read from Para15 even when that checkbox is hidden.
				Resultat.putExtra("TraceCircuit", ((CheckBox)findViewById(R.id.Para15)).isChecked());
				CheckBox Para00 = (CheckBox)findViewById(R.id.Para00);
				// These slot assignments mirror onCreate exactly, e.g. Para06 goes to slot 18 and
				// Para07 to slot 13.
				AfficherParam[0] = Para00.isChecked();
				CheckBox Para01 = (CheckBox)findViewById(R.id.Para01);
				AfficherParam[4] = Para01.isChecked();
				CheckBox Para02 = (CheckBox)findViewById(R.id.Para02);
				AfficherParam[5] = Para02.isChecked();
				CheckBox Para03 = (CheckBox)findViewById(R.id.Para03);
				AfficherParam[10] = Para03.isChecked();
				CheckBox Para04 = (CheckBox)findViewById(R.id.Para04);
				AfficherParam[11] = Para04.isChecked();
				CheckBox Para05 = (CheckBox)findViewById(R.id.Para05);
				AfficherParam[12] = Para05.isChecked();
				CheckBox Para06 = (CheckBox)findViewById(R.id.Para06);
				AfficherParam[18] = Para06.isChecked();
				CheckBox Para07 = (CheckBox)findViewById(R.id.Para07);
				AfficherParam[13] = Para07.isChecked();
				CheckBox Para08 = (CheckBox)findViewById(R.id.Para08);
				AfficherParam[14] = Para08.isChecked();
				CheckBox Para09 = (CheckBox)findViewById(R.id.Para09);
				AfficherParam[15] = Para09.isChecked();
				CheckBox Para10 = (CheckBox)findViewById(R.id.Para10);
				AfficherParam[16] = Para10.isChecked();
				CheckBox Para11 = (CheckBox)findViewById(R.id.Para11);
				AfficherParam[17] = Para11.isChecked();
				CheckBox Para12 = (CheckBox)findViewById(R.id.Para12);
				AfficherParam[19] = Para12.isChecked();
				CheckBox Para13 = (CheckBox)findViewById(R.id.Para13);
				AfficherParam[20] = Para13.isChecked();
				CheckBox Para14 = (CheckBox)findViewById(R.id.Para14);
				AfficherParam[21] = Para14.isChecked();

				  Resultat.putExtra("AfficherParam", AfficherParam);
			      // Returns RESULT_OK with an Intent carrying both extras, and finish hands
			      // control back to the launching activity.
			      setResult(RESULT_OK, Resultat);
			      finish();
			      
				break;
			}
		}
}
