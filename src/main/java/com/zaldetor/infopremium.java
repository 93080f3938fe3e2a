/*
 * Shows a premium activation screen. The user can request an activation code by email, type and
 * save a code, or buy the zaldetor_premium item through the Play in-app billing service. onCreate
 * fills the fields from the default shared preferences and the device id, then binds the billing
 * service. The connection callback looks up the item's price, and onClick handles the four
 * buttons. A purchase comes back through onActivityResult with request code 1001, which stores the
 * purchase token and a key from CalculeCle before closing the screen.
 */
package com.zaldetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.util.Linkify;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class infopremium extends Activity implements View.OnClickListener {
	/**
	 * Billing service stub. It stays null until onServiceConnected runs and is null again after a
	 * disconnect, so the purchase click checks it before use.
	 */
	IInAppBillingService mService = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infopremium);
        // The manual activation widgets start hidden and appear only once the dejapaye checkbox is
        // ticked.
        Masquer(false);  
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        TextView imeitxtview=(TextView)findViewById(R.id.imei);
        String imeistr=tm.getDeviceId();
        
        // If the telephony device id is null, ANDROID_ID is shown instead, and that shown text is
        // what the email body and CalculeCle later read.
        if (imeistr==null) imeistr=Settings.Secure.getString(getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        imeitxtview.setText(imeistr);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        EditText ediTxt2=(EditText)findViewById(R.id.email);
	    // The keys "Email", "Code" and "Paypal" are the ones written by the validercode button and
	    // by onActivityResult; a missing key leaves its field empty.
	    String val2 = sp.getString("Email", "");	
	    ediTxt2.setText(val2);
	    EditText ediTxt3=(EditText)findViewById(R.id.codeactiv);
	    String val3 = sp.getString("Code", "");	
	    ediTxt3.setText(val3);
	    EditText ediTxt4=(EditText)findViewById(R.id.refpaypal);
	    String val4 = sp.getString("Paypal", "");	
	    ediTxt4.setText(val4);
        View informail = (View)findViewById(R.id.envoidemandecode);
        informail.setOnClickListener(this);
        View valButton = findViewById(R.id.validercode);
        valButton.setOnClickListener(this);
        View dejapayeButton = findViewById(R.id.dejapaye);
        dejapayeButton.setOnClickListener(this);
        TextView textView = (TextView) findViewById(R.id.web);
        Linkify.addLinks(textView, Linkify.ALL); 
        View achatgoogle = (View)findViewById(R.id.achatgoogle);
        achatgoogle.setOnClickListener(this);
        
        //Ajout IAB
     		Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
     		// Setting the package limits the bind to the Play Store app. bindService returns at
     		// once, and mService is set later in the callback.
     		billingIntent.setPackage("com.android.vending");
     		bindService(billingIntent,mServiceConn, Context.BIND_AUTO_CREATE);
   }
    /**
     * Runs once the bind succeeds. It asks for details of the single SKU and either appends its
     * price to the tarif text or hides the Google purchase button.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
		   @Override
		   public void onServiceDisconnected(ComponentName name) {
		       mService = null;
		   }

		   @Override
		   public void onServiceConnected(ComponentName name, 
		      IBinder service) {
		       mService = IInAppBillingService.Stub.asInterface(service);
		       String savtarif="";
		       boolean trouve =false;
		       if (mService!=null){
		    	   
		    	   ArrayList<String> skuList = new ArrayList<> ();
		    	    skuList.add("zaldetor_premium");
		    	   Bundle querySkus = new Bundle();
		    	   querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		    	   Bundle skuDetails=null;
		    	   try {
						// Billing API version 3, item type "inapp", querying only the SKU list
						// built above.
						skuDetails = mService.getSkuDetails(3,
						   getPackageName(), "inapp", querySkus);
					

		    	   
		    	  	int response = skuDetails.getInt("RESPONSE_CODE");
		    	   // A response code of 0 means success; any other code leaves trouve false, which
		    	   // hides the purchase button.
		    	   if (response==0){
		    		   ArrayList<String> responseList
		    	       	= skuDetails.getStringArrayList("DETAILS_LIST");
		    		   // Each DETAILS_LIST entry is a JSON string. A malformed entry is skipped
		    		   // without stopping the loop.
		    		   for (String thisResponse : responseList) {
		    			   JSONObject object;
						try {
							object = new JSONObject(thisResponse);
							 String sku = object.getString("productId");
			    		      String price = object.getString("price");
							if (sku.equals("zaldetor_premium")){
								savtarif=price;
								trouve=true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
		    		      
		    		}
		    		   
		    	   }
		       } catch (RemoteException e) {
						e.printStackTrace();
					}
		       }
		       TextView tarif=(TextView)findViewById(R.id.tarif);
		       String savtxt="";
		       // For example, a layout text of "Price:" and a price of "1,99 €" give "Price: 1,99
		       // €". When the SKU is not found, savtxt stays empty, so the tarif text is cleared
		       // as well.
		       if (!trouve) findViewById(R.id.achatgoogle).setVisibility(View.GONE);
		       else savtxt=tarif.getText().toString()+" "+savtarif;
		       tarif.setText(savtxt);
		   }
		};

    protected void onResume() {
		super.onResume();
		
	}
	protected void onPause() {
		super.onPause();

	}
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection opened in onCreate.
        if (mServiceConn != null) unbindService(mServiceConn);
    }

	@Override
    public void onClick(View v)
    {
    	String txtEnvoyer = (String) getResources().getText(R.string.txtEnvoyer);
    	
    	switch (v.getId()) {
          case R.id.envoidemandecode:
          // An email shorter than 5 characters is rejected first. Then a reference shorter than 10
          // characters is rejected, which is also the shortest reference CalculeCle accepts.
          if (((EditText)findViewById(R.id.email)).getText().toString().length()<5)
          {new AlertDialog.Builder(this)
          .setTitle(getResources().getString(R.string.txtErreur))
          .setMessage(getResources().getString(R.string.txtPasmail))
          .setNeutralButton(getResources().getString(R.string.txtFermeture), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                      // Cancel.
                  }
          })
          .show();
          }
          else if (((EditText)findViewById(R.id.refpaypal)).getText().toString().length()<10)
          {new AlertDialog.Builder(this)
          .setTitle(getResources().getString(R.string.txtErreur))
          .setMessage(getResources().getString(R.string.txtPasrefpaylpal))
          .setNeutralButton(getResources().getString(R.string.txtFermeture), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                      // Cancel.
                  }
          })
          .show();
          }
          else{
        	  // The mail body has three lines (device id, email, reference), each ended with CRLF,
        	  // built up one string at a time.
        	  final String textMailAmi = "IMEI : "+ ((TextView)findViewById(R.id.imei)).getText().toString()+"\r\n";
        	
        	  final String textMailAmi2 =textMailAmi+ "EMAIL : " + ((EditText)findViewById(R.id.email)).getText().toString()+"\r\n";
        	
        	  final String textMailAmi3 =textMailAmi2+ "Ref paypal : " + ((EditText)findViewById(R.id.refpaypal)).getText().toString()+"\r\n";

        // Creation de l'intent d'envoi de mail
        	  final Intent itMailAmi = new Intent(Intent.ACTION_SEND);
        	  itMailAmi.setType("plain/text");
        	  itMailAmi.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mailbox.example"});
        	  itMailAmi.putExtra(Intent.EXTRA_SUBJECT, "Demande d'activation Zaldetor");
        	  itMailAmi.putExtra(Intent.EXTRA_TEXT, textMailAmi3);
        // Lancement de l'activity email
        	  startActivity(Intent.createChooser(itMailAmi, txtEnvoyer));
          }
          break;
          
          case R.id.validercode:
              {
        		   // Saves all three fields under the same keys onCreate reads. It reports
        		   // RESULT_OK to the starting activity and closes.
        		   SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        		   SharedPreferences.Editor ed = sp.edit();
        		   ed.putString("Email", ((EditText)findViewById(R.id.email)).getText().toString());
        		   ed.putString("Code", ((EditText)findViewById(R.id.codeactiv)).getText().toString());
        		   ed.putString("Paypal", ((EditText)findViewById(R.id.refpaypal)).getText().toString());
        		   // commit writes synchronously, so the values are stored before finish runs.
        		   ed.commit();
        		   setResult(RESULT_OK);
               	   finish();
          }
        	  break;
          case R.id.dejapaye:
              {
        		  // The clicked view is the checkbox itself. Its state after the click decides
        		  // whether Masquer shows or hides the manual fields.
        		  boolean deja = ((CheckBox)findViewById(R.id.dejapaye)).isChecked();
        		 Masquer(deja);
        	  }
        	  break;
          case R.id.achatgoogle:
        	     Bundle buyIntentBundle = null;
				  if (mService!=null)
				  {
					  try {
						// Requests a buy intent for the premium SKU with a fixed payload string.
						// The request code 1001 used below is the one onActivityResult checks.
						buyIntentBundle = mService.getBuyIntent(3, getPackageName(),"zaldetor_premium", "inapp", "xyz2000");
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					  PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				     if (pendingIntent!=null){
						try {
							// The three zeros are the fill-in intent's flag mask, flag values and
							// extra flags, so the sender's intent is used unchanged.
							startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
							         Integer.valueOf(0));
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
						}
				     }
				  }
}
    }	
    /**
     * Sets the ten manual activation views to VISIBLE when m is true and to GONE otherwise. GONE
     * also frees their layout space.
     */
    void Masquer(boolean m)
	{
		((TextView)findViewById(R.id.imeitxt)).setVisibility(m?View.VISIBLE:View.GONE);
		((TextView)findViewById(R.id.refpaypaltxt)).setVisibility(m?View.VISIBLE:View.GONE);
		((TextView)findViewById(R.id.emailtxt)).setVisibility(m?View.VISIBLE:View.GONE);
		((TextView)findViewById(R.id.codeactivtxt)).setVisibility(m?View.VISIBLE:View.GONE);
		((TextView)findViewById(R.id.imei)).setVisibility(m?View.VISIBLE:View.GONE);
		((EditText)findViewById(R.id.refpaypal)).setVisibility(m?View.VISIBLE:View.GONE);
		((EditText)findViewById(R.id.email)).setVisibility(m?View.VISIBLE:View.GONE);
		((EditText)findViewById(R.id.codeactiv)).setVisibility(m?View.VISIBLE:View.GONE);
		((View)findViewById(R.id.envoidemandecode)).setVisibility(m?View.VISIBLE:View.GONE);
		((View)findViewById(R.id.validercode)).setVisibility(m?View.VISIBLE:View.GONE);
 	}
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
      // Handles only the purchase flow started with request code 1001.
      if (requestCode == 1001) {           
          int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
          String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
          String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
          String savtxt="";
          // Only resultCode decides success here.
          if (resultCode == RESULT_OK) {
              try {
                  // Reads the orderId and purchaseToken from the purchase JSON.
                  JSONObject jo = new JSONObject(purchaseData);
                  String sku = jo.getString("orderId");
                  String refpaypal = jo.getString("purchaseToken");
                  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        		  SharedPreferences.Editor ed = sp.edit();
        		  // Marks the Google purchase and stores the purchase token as the reference. The
        		  // key is computed from that token and the shown device id.
        		  ed.putBoolean("Google", true);
        		  ed.putString("Paypal", refpaypal);
        		  // The token takes the place of the reference in CalculeCle; a token shorter than
        		  // 10 characters yields "?".
        		  String cle=CalculeCle(refpaypal,((TextView)findViewById(R.id.imei)).getText().toString());
        		  ed.putString("Code", cle);
        		  ed.commit();
        		  setResult(RESULT_OK);
        		  savtxt=getResources().getString(R.string.PaiementOK);
        		    Toast.makeText(getBaseContext(), savtxt, Toast.LENGTH_LONG).show();
               	 ((EditText)findViewById(R.id.codeactiv)).setText(cle);
               	 ((EditText)findViewById(R.id.refpaypal)).setText(sku);
               	 // Closes the screen with RESULT_OK after the toast. If parsing fails, nothing is
               	 // stored and the screen stays open without a message.
               	 finish();
              }
              catch (JSONException e) {
                       
              }
          }
          else
          {
        	  // Any result other than RESULT_OK, including a cancel, shows the problem toast and
        	  // leaves the screen open.
        	  savtxt=getResources().getString(R.string.PaiementProbleme);
      		    Toast.makeText(getBaseContext(), savtxt, Toast.LENGTH_LONG).show();
          }
      }
  }
  	// Derives the activation key from the purchase reference and the device id
  	public static String CalculeCle(String refpayal,String imei)
  	{
  		String txt=new String();
  		// Needs at least 15 characters of device id and 10 of reference; otherwise it returns "?".
  		if ((imei.length()>=15)&&(refpayal.length()>=10)){
  		long l1;
  		// Multiplies the char codes at device id indices 1, 7, 12 and 14, then XORs that with the
  		// product of reference indices 8, 4, 5 and 9.
  		l1=(imei.charAt(1))*imei.charAt(7)*imei.charAt(12)*imei.charAt(14);
  		l1=l1^((refpayal.charAt(8))*refpayal.charAt(4)*refpayal.charAt(5)*refpayal.charAt(9));
  		// Formatted as uppercase hex without leading zeros, with a US locale. For example, an
  		// all-'1' id gives 49^4 = 0x57F6C1 and an all-'A' reference gives 65^4 = 0x1106101. Their
  		// XOR is "14797C0".
  		txt= (String.format(Locale.US,"%1$X", l1));
  		}
  		else txt ="?";
  		return txt;
  	}
}
