/*
 * Plain record of a lap count, a time string, three integer figures and two CTime values.
 */
package com.zaldetor;

class Resultat 
{
	int Lap=0;
	String Temps="";
	int Moyenne=0;
	int Vmax=0;
	int Distance=0;
	CTime depart = new CTime();
	CTime arrivee = new CTime();
}
