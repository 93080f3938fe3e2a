package com.zaldetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Demande l'adresse e-mail à laquelle envoyer les logs du circuit et la rend à Zaldetor sous
 * Zaldetor.ADRESSE_MAIL.
 */
public class Envoilog extends Activity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.envoilog);
		findViewById(R.id.Enregistrer).setOnClickListener(this);
	}

	public void onClick(View v)
	{
		Intent Resultat = new Intent();
		Resultat.putExtra(Zaldetor.ADRESSE_MAIL, ((EditText) findViewById(R.id.adressemail)).getText().toString());
		setResult(RESULT_OK, Resultat);
		finish();
	}
}
