/*
 * Holds one track point: its position in degrees and metres converted to Cartesian X, Y, Z, the
 * raw values, the time with its total in hundredths of a second, and OBD.MAXVALOBD readings that
 * DonneInfoPoint formats with OBD labels and units.
 */
package com.zaldetor;

import java.util.Locale;

class Coordonnees {
	double		X,Y,Z;
	double  	m_Latitude,m_Longitude,m_Altitude;
	int 		m_Temps ;
	CTime	    m_Heure;	
	double[] 	m_Valeur ;
	
	public Coordonnees(double Latitude,double Longitude,double Altitude,int h,int m,int s,int cs,double[] vlcobd) {
		m_Heure = new CTime();
		m_Valeur = new double[OBD.MAXVALOBD];

		double phi = 3.1415926535*Latitude/180;
		double lambda = 3.1415926535*Longitude/180;

		// conversion geographique -> cartesienne
		double e  = Math.sqrt(1.051344718974446e-09);
		double aa  = 6378137 / ( Math.sqrt( 1 - (e * e * Math.sin(phi) * Math.sin(phi))) );
		X = ( Altitude +  aa ) * Math.cos(phi) * Math.cos(lambda);
		Y = ( Altitude +  aa ) * Math.cos(phi) * Math.sin (lambda);
		Z = ( 0.9999999989486553 * aa   + Altitude) * Math.sin(phi);


		m_Latitude = Latitude;
		m_Longitude = Longitude;
		m_Altitude = Altitude;
		m_Heure.hour = h;
		m_Heure.minute = m;
		m_Heure.second = s;
		m_Heure.centisecond = cs;
		// For example, 1 h 02 min 03.45 s gives 360000 + 12000 + 300 + 45 = 372345.
		m_Temps = m_Heure.Centieme() ;

		// With null readings m_Valeur keeps its zeros; otherwise vlcobd needs at least
		// OBD.MAXVALOBD entries.
		if (vlcobd != null) {
			for (int i = 0;i < OBD.MAXVALOBD;i++)
				m_Valeur[i] = vlcobd[i];
		}

	} 

	/**
	 * Builds one newline-separated "label(unit) : value" line per index where filtreobd is true;
	 * index 19 keeps two decimals and the rest are rounded to whole numbers, always with a dot
	 * separator.
	 */
	String DonneInfoPoint(boolean[] filtreobd,boolean avectag) {
		OBD obd = new OBD(null);
		String infopoint= "";
		for (int k = 0;k < OBD.MAXVALOBD;k++) {
			if (filtreobd[k] == true) {
				String libelleunite;
				if (infopoint != "")
					infopoint = infopoint + "\n";
				libelleunite = obd.DonneLibelle(k, avectag) + "(" + obd.DonneUnite(k) + ")";
				if (k == 19)
					infopoint = infopoint + String.format(Locale.US,"%1$s : %2$.2f ",libelleunite,m_Valeur[k]);
				else
					infopoint = infopoint + String.format(Locale.US,"%1$s : %2$.0f",libelleunite,m_Valeur[k]);
			}
		}
		return infopoint;
	}
}
