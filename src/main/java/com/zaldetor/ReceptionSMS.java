/*
 * Shows a long toast for each incoming SMS broadcast, built from the PDUs in the intent's pdus
 * extra.
 */
package com.zaldetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.widget.Toast;

public class ReceptionSMS extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			Object[] smsextras = (Object[]) extras.get("pdus");
			SmsMessage[] smsmsg = new SmsMessage[smsextras.length];
			for (int i = 0; i < smsextras.length; i++)
			{
				smsmsg[i] = SmsMessage.createFromPdu((byte[])smsextras[i]);							    			    
			}

			// Only the first PDU supplies the sender and body, so later parts of a multipart
			// message are not shown.
			String strMsg = "SMS reçu de :" + smsmsg[0].getOriginatingAddress(); 
			strMsg += "\n"; 
			strMsg += smsmsg[0].getMessageBody(); 
			Toast toast = Toast.makeText(context, strMsg, Toast.LENGTH_LONG);
			toast.show();
		}
	}
}
