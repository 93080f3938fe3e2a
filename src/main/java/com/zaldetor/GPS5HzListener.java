/*
 * Reads NMEA data from a Bluetooth GPS receiver on a background thread and posts an android
 * Location for each new RMC sentence to the UI handler. The constructor opens an RFCOMM socket to
 * the address in donneegps. run() then feeds the socket bytes to NMEA until Terminer() sets the
 * stop flag or the stream ends, and errors are posted as "GPS : " text.
 */
package com.zaldetor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.location.Location;
import android.os.Handler;
import android.text.format.Time;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

class GPS5HzListener implements Runnable
{	
	private TextView textView;
	private Handler handler;
	private Zaldetor application;

	private InputStream instream = null;

	BluetoothAdapter bluetooth = null;
	BluetoothDevice device = null;
	BluetoothSocket Socket = null;
	
	/**
	 * Service UUID used to create the RFCOMM socket to the receiver.
	 */
	UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Written by Terminer() and by a failed connection, and read by the loop in run().
	 */
	volatile boolean Termine = false;



	public GPS5HzListener(String donneegps, Handler handler, TextView textView,Zaldetor application)
	{
		String Erreur = "";
		this.textView = textView;
		this.handler = handler;
		this.application = application;
		
		bluetooth=BluetoothAdapter.getDefaultAdapter(); //recupere l'objet bluetooth
		
		try
		{		
			device=bluetooth.getRemoteDevice(donneegps);
			if(device!=null) 
				Socket = device.createRfcommSocketToServiceRecord(uuid);
			if(Socket!=null) 
				Socket.connect();
		}
		catch(IOException e)
		{
			// Everything is nulled and Termine set, so run() finds no socket and returns without
			// reading.
			Erreur = e.getMessage();
			try { if(Socket!=null) Socket.close(); } catch (IOException e2) {}
			bluetooth=null;
			device=null;
			Socket=null;
			Termine = true;
			handler.post(new MessagePoster(textView,"GPS : " + Erreur,null,null));
		}

	}
	
	public void Terminer()
	{
		this.Termine = true;
	}	
	

	
    public void run()
    {

 
		byte[] buffer = new byte[256];   	
       	int bytes;
       	NMEA nmeaDecoder = new NMEA();
       	int indice=0;
       	
    	try 
    	{
       		if(Socket != null) instream =Socket.getInputStream() ;

       		
			if(instream != null)  
			{
	    	   	Location location;
	    		long longValue = 0;
	    		
	    	    while(!Termine)
	    	    {
	    	    	bytes = instream.read(buffer);
	    	    	// End of stream: the receiver is gone
	    	    	if(bytes == -1) break;
	    	    	
	    	    	// indice starts at 0, the count before any RMC, so a Location is built only
	    	    	// when m_dwRMCCount changes.
	    	    	nmeaDecoder.ParseBuffer(buffer,bytes);
	    	    	// Nouvelle trame RMC reçue
	    	    	if(indice != nmeaDecoder.m_dwRMCCount)
	    	    	{
	    	    		location = new Location("gps");
	    	    	
			    	   	Time timenow = new Time(Time.TIMEZONE_UTC);
			    	   	
	    	    		indice = nmeaDecoder.m_dwRMCCount;
	    	    		// Position and altitude come from the latest GGA values, although an RMC
	    	    		// sentence triggers the update.
	    	    		location.setAltitude(nmeaDecoder.m_dGGAAltitude);
	    	    		location.setLatitude(nmeaDecoder.m_dGGALatitude);
	    	    		location.setLongitude(nmeaDecoder.m_dGGALongitude);
	    	    		// RMC ground speed in knots to m/s (1 knot = 1.852 km/h), so 100 knots gives 51.4.
	    	    		location.setSpeed((float)(nmeaDecoder.m_dRMCGroundSpeed*1.852/3.6));
	    	    		
			    	   	timenow.setToNow();
			    	   	// Joins today's UTC date to the GGA hour, minute and second (UTC), converts to
			    	   	// milliseconds, then adds the GGA millisecond field; 12:30:15 with 200
			    	   	// gives today at 12:30:15.200 UTC.
			    	   	timenow.set(nmeaDecoder.m_btGGASecond,nmeaDecoder.m_btGGAMinute,nmeaDecoder.m_btGGAHour,
	    	    				    timenow.monthDay,timenow.month,timenow.year);
						longValue = timenow.toMillis(false);		
						longValue = longValue + nmeaDecoder.m_btGGAMilliSecond;
						location.setTime(longValue);
						
	    	    		handler.post(new MessagePoster(textView,"",application,location));
			    	}
	    	    }
	    	    
	    	    instream.close();
			}
			if(Socket != null) Socket.close();

    	} catch (IOException e) {
    		handler.post(new MessagePoster(textView,"GPS : " + e.getMessage(),null,null));
    		try { if(Socket != null) Socket.close(); } catch (IOException e2) {}
    	}
    	
    }    
    
    
}
