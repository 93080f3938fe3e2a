/*
 * Stores a latitude and a longitude and, through Set, fetches the matching altitude from the HTTP
 * elevation service named by ServeurAltitude. Set blocks its calling thread for the whole network
 * request before storing the altitude.
 */
package com.zaldetor;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class PointGPS 
{
	Double Latitude;
	Double Longitude;
	Double Altitude;
	static final String SERVEUR_ALTITUDE = "https://maps.googleapis.com/maps/api/elevation/xml";
	String ServeurAltitude = SERVEUR_ALTITUDE;		// Adresse du service d'altitude (paramètre ServeurAltitude)
	
	void PointGPS(Double ilatitude, Double ilongitude)
	{
		Latitude = ilatitude;
		Longitude = ilongitude;
	}
	
	void Set(Double ilatitude, Double ilongitude)
	{
		Latitude = ilatitude;
		Longitude = ilongitude;
		Altitude = getAltitude(Latitude,Longitude);
	}
	
	double getAltitude()
	{
		return Altitude;
	}
	
	double getLatitude()
	{
		return Latitude;
	}
	
	double getLongitude()
	{
		return Longitude;
	}
	
	/**
	 * Builds a GET with the coordinates in the locations parameter and reads the whole body as
	 * characters. It parses the text between the first <elevation> and </elevation>; a body
	 * holding <elevation>152.3</elevation> gives 152.3.
	 */
	private Double getAltitude(Double latitude, Double longitude) 
	{
		// Returned unchanged when the request fails, when no entity comes back, or when the body
		// has no elevation tag.
		Double altitude = -9.9999999E7;
		HttpClient httpClient = new DefaultHttpClient();	 
		HttpContext localContext = new BasicHttpContext();
		String url = ServeurAltitude + "?key=YOUR_API_KEY&locations=" + latitude + "," + longitude + "&sensor=true";
		HttpGet httpGet = new HttpGet(url);
		HttpResponse response;

		try 
		{
			response = httpClient.execute(httpGet, localContext);
			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				InputStream instream = entity.getContent();
				StringBuffer bf = new StringBuffer();
				int ch;
				while ((ch = instream.read()) != -1) 
				{
					bf.append((char) ch);
				}

				if (bf.indexOf("<elevation>")!= -1)
				{
					altitude = Double.parseDouble(bf.substring(bf.indexOf("<elevation>")+"<elevation>".length(),bf.indexOf("</elevation>")) );    
				}
				instream.close();
			}
		} 
		catch (ClientProtocolException e) 
		{} 
		catch (IOException e) 
		{}
		finally
		{
			// Ends the request's connection, read through or not
			httpClient.getConnectionManager().shutdown();
		}
		return altitude;
	}
		
		
}
