/*
 * Integer rectangle; the constructor puts width and height in right and bottom, and left and top
 * stay zero.
 */
package com.zaldetor;

class Rect 
{
	int left;
	int top;
	int right;
	int bottom;
	
	public Rect(int w, int h)
	{
		this.right=w;
		this.bottom=h;
	}
}
