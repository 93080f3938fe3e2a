/*
 * Time-of-day record in hours, minutes, seconds and hundredths, all starting at zero.
 */
package com.zaldetor;

class SYSTEMTIME
{
	int wHour=0;
	int wMinute=0;
	int wSecond=0;
	int wCentiseconds=0;

	public SYSTEMTIME (){}
}
