/*
 * Holds start and end indices, a chrono, a distance and 22 maximum values, all set to zero by the
 * constructor.
 */
package com.zaldetor;

class InfoTour 
{
	int m_IndiceDepart;
	int m_IndiceFin;
	long m_Chrono;
	int m_Distance;
    private static final int MAXVALOBD = 22 ;
	double m_Valeurmax[] = new double[MAXVALOBD];

	public InfoTour()
    {
		super(); 
		m_IndiceDepart=0;
		m_IndiceFin=0;	
		m_Chrono=0;
		m_Distance=0;
		for(int i=0;i<MAXVALOBD;i++)
			m_Valeurmax[i]=0;
	}
}
