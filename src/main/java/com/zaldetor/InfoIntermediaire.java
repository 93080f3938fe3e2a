/*
 * Mutable holder of position, coordinate, chrono and index fields; the constructor creates both
 * time-string lists empty so callers can add to them without null checks.
 */
package com.zaldetor;

import java.util.ArrayList;

class InfoIntermediaire 
{
	double 	m_Longitude 			= 0;
	double 	m_Latitude 				= 0;
	double 	m_Y2int 				= 0;
	double 	m_X2int 				= 0;
	double 	m_Y1int 				= 0;
	double 	m_X1int 				= 0;
	String 	m_Chrono 				;
	int 	m_IndiceIntermediaire 	= 0;
    
	String m_InfoIntermediaire = "";
	String m_ChronoBis;
	
	ArrayList<String> 	m_Temps;
	ArrayList<String> 	m_TempsBis;

	public InfoIntermediaire()
    {
		super(); 
		m_Temps 		= new ArrayList<String>();
		m_TempsBis 	= new ArrayList<String>();
	
	}
	
}
