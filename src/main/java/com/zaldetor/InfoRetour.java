/*
 * Three distance and fraction values starting at 0, without behavior.
 */
package com.zaldetor;

class InfoRetour
{
	
	double distanceapresligne = 0;
	double distancetotale = 0;
	double  fraction				= 0;
	
	
	
	public InfoRetour()
    {
		super(); 	
	}

}
