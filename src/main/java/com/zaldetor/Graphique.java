/*
 * Draws a lap comparison view: a scaled track outline with start, finish and sector lines and, in
 * time or distance modes, one curve per selected channel for a main lap and a comparison lap.
 * Initialisation copies point lists, lap index ranges, bounds and display options from a
 * Visualisation. On each draw, onDraw calls ComposeGraphique to paint everything into a new
 * off-screen bitmap, copies that bitmap to the screen, and calls DessinePosition. DessinePosition
 * overlays red and green markers at the sample offset stored by ActualisePosition and writes the
 * current values into the shared TextView. DessinePosition reuses the rectangles and bounds that
 * ComposeGraphique has just computed, so it must run after it.
 */
package com.zaldetor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class Graphique extends View {
	/**
	 * Value 6 makes both drawing methods return without drawing; value 4 gets the split track
	 * layout of modes 2 and 3 but no curves.
	 */
	int m_TypeAffichage=1; // 1 = circuit, 2 = temps,3 = distance, 5 = Secteur
	/**
	 * When false, no outline, start, finish or sector lines are drawn, and in modes above 1
	 * DessinePosition skips the extra marker on the track.
	 */
	boolean m_TraceCircuit = true;

	/**
	 * Each lap in IT names an inclusive index range m_IndiceDepart..m_IndiceFin into LP; the
	 * bounds loop reads both ends.
	 */
	ArrayList<Coordonnees> LP=null;
	ArrayList<InfoTour> IT=null;
	/**
	 * Comparison session: lap m_Tour2 of ITBis indexes into LPBis in the same inclusive way.
	 */
	ArrayList<Coordonnees> LPBis=null;
	ArrayList<InfoTour> ITBis=null;
	/**
	 * Sector lines, each with two end points; they are drawn only in mode 5.
	 */
	ArrayList<InfoIntermediaire> Int=null;
	/**
	 * One flag per channel, read for every index below OBD.MAXVALOBD, so the array must be at
	 * least that long. Each set flag gets its own axis and curves, and the first set flag drives
	 * the position readout.
	 */
	boolean[] m_AfficherParam=null;
	
	/**
	 * Track bounds: the horizontal range comes from point Y and the vertical range from point X
	 * times m_HemisphereNord. ComposeGraphique replaces the copied values with the extent of both
	 * laps whenever lap m_Tour exists.
	 */
	double m_Xmin, m_Xmax;
	double m_Ymin, m_Ymax;
	
	
	/**
	 * A lap index past the end of its list drops that lap from the curves, and it also stops
	 * DessinePosition entirely.
	 */
	int m_Tour,m_Tour2;
	/**
	 * Multiplies every vertical track coordinate, so a negative value mirrors the outline top to
	 * bottom.
	 */
	int m_HemisphereNord;
	/**
	 * End points of the start line, then of the finish line, in the same swapped X/Y convention as
	 * the track points.
	 */
	double m_depX1,m_depX2,m_depY1,m_depY2;
	double m_arrX3,m_arrX4,m_arrY3,m_arrY4;
	

	TextView Information;
	
	/**
	 * ComposeGraphique resets both rectangles to the full view size on every call, so these
	 * initial sizes are not relied on. m_Rect frames the curves and m_RectCircuit frames the
	 * track.
	 */
	Rect m_RectCircuit = new Rect(getWidth(), getHeight());
	Rect m_Rect = new Rect(getWidth(), getHeight());

	boolean Francais;
	String m_Fichier1, m_Fichier2;
	boolean m_Milesmode;	
	
	/**
	 * An early return from ComposeGraphique leaves the previous bitmap here, so onDraw shows the
	 * last composed picture again.
	 */
	Bitmap BitmapTravail;

	public Graphique(Context context) {
		super(context);
	}
	
	public Graphique(Context context, AttributeSet attrs) {
		super(context, attrs);
	};
		
	
	/**
	 * Offset in samples from each lap's first point; Initialisation resets it to 0.
	 */
	int m_Pos=0;
	/**
	 * Supplies each channel's colour, label and unit.
	 */
	OBD Obd = new OBD(null);	
	
	/**
	 * Java assigns the list and array references here, so the lists are shared with Vue rather
	 * than copied. This must run before the first draw, because onDraw reads m_Fichier1 and
	 * DessinePosition reads m_AfficherParam and Information.
	 */
	public void Initialisation(Visualisation Vue)
	{
		LP=Vue.ListePoints;
		IT=Vue.Info;
		
		LPBis=Vue.ListePointsBis;
		ITBis=Vue.InfoBis;
		
		Int=Vue.Int;
		
		m_Xmin=Vue.m_Xmin;
		m_Xmax=Vue.m_Xmax;
		m_Ymin=Vue.m_Ymin;
		m_Ymax=Vue.m_Ymax;
		m_HemisphereNord=Vue.m_HemisphereNord;
		m_Tour=Vue.T1;
		m_Tour2=Vue.T2;
		m_depX1=Vue.m_depX1; m_depX2=Vue.m_depX2; m_depY1=Vue.m_depY1; m_depY2=Vue.m_depY2;
		m_arrX3=Vue.m_arrX3; m_arrX4=Vue.m_arrX4; m_arrY3=Vue.m_arrY3; m_arrY4=Vue.m_arrY4;
		m_TypeAffichage=Vue.m_TypeAffichage;
		m_AfficherParam=Vue.m_AfficherParam;
		Information=Vue.Information;
		m_Pos=0;
		m_Fichier1 = Vue.m_Fichier1;
		m_Fichier2 = Vue.m_Fichier2;
		Francais = Vue.Francais;
		m_Milesmode = Vue.m_MilesMode;
		
		m_TraceCircuit = Vue.m_TraceCircuit;
	}	

	/**
	 * Divides by 1.609 only in miles mode, so 100 becomes about 62.15; otherwise the value is
	 * returned unchanged.
	 */
	double ConversionMiles(double Value)
	{
		if (m_Milesmode) Value=Value/1.609;
		return Value;
	}
	
	/**
	 * Paints the track, then for modes 2 and 3 the axes, grid, labels and a curve pair per
	 * selected channel, all into a fresh ARGB bitmap the size of the view. Nothing new is composed
	 * when IT is null, in mode 6, or before the view has a non-zero size.
	 */
	protected void ComposeGraphique()
	{
		// This one Paint is shared by every step, so each colour, dash pattern and stroke width
		// set here carries over until the next part changes it.
		Paint g = new Paint();
		
		
		if (IT == null) return;
		if (m_TypeAffichage==6) return;
		
		if (! ((getWidth()!=0) && (getHeight()!=0)) ) return;
		
		
		int w = getWidth();
		int h = getHeight();		

		 				
		BitmapTravail = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(BitmapTravail);
		m_RectCircuit.right = w; m_RectCircuit.bottom = h; m_RectCircuit.top=0; m_RectCircuit.left=0;
		m_Rect.right = w; m_Rect.bottom = h; m_Rect.top=0; m_Rect.left=0;		
		int i;

		
		double Max;
		int int_X,int_Y,int_Min,int_Max;
		double X,Y,Xn,Yn;
		
		g.setColor(Color.BLACK);

		// Margins of 22 px left, 15 top and bottom, and 35 right leave room for labels. On a
		// 400x300 view m_Rect becomes left 22, top 15, right 365 and bottom 285.
		m_Rect.left+=22;
		m_Rect.top+=15;
		m_Rect.right-=35;
		m_Rect.bottom-=15;
		
		// Only modes 2 to 4 inset the track area; modes 1 and 5 give the track the whole view.
		if ((m_TypeAffichage >1) && (m_TypeAffichage<5))
		{
			m_RectCircuit.left+=22;
			m_RectCircuit.top+=15;
			m_RectCircuit.right-=35;
			m_RectCircuit.bottom-=15;
		}
			
		// Affichage du circuit
		if ((m_TypeAffichage>0) && (m_TraceCircuit))
		{
			if ((m_TypeAffichage >1) && (m_TypeAffichage<5))
			{
				// In modes 2 to 4 the track moves to the lower-left quarter under the curves. With
				// the 22/15/365/285 box, top becomes 15+270/2 = 150 and right becomes 22+343/2 =
				// 193.
				m_RectCircuit.top+=(m_RectCircuit.bottom-m_RectCircuit.top)/2;
				m_RectCircuit.right=m_RectCircuit.left+(m_RectCircuit.right-m_RectCircuit.left)/2;
			}
			// Squares the area on its shorter side: in the example min(135, 171) = 135, giving
			// right 157. The horizontal and vertical ranges are still stretched separately to fill
			// that square.
			int_Min=Math.min(m_RectCircuit.bottom-m_RectCircuit.top, m_RectCircuit.right-m_RectCircuit.left) ;
			m_RectCircuit.bottom=m_RectCircuit.top+int_Min;
			m_RectCircuit.right=m_RectCircuit.left+int_Min;
						
			
			if (IT.size()>0)
			{
				if (m_Tour < IT.size())
				{
					
					// Seeds the bounds with the lap's first point, then widens them over every
					// point up to and including m_IndiceFin.
					m_Xmax=LP.get(IT.get(m_Tour).m_IndiceDepart).Y;
					m_Ymax=LP.get(IT.get(m_Tour).m_IndiceDepart).X*m_HemisphereNord;
					m_Xmin=m_Xmax; m_Ymin=m_Ymax;
					for (i=IT.get(m_Tour).m_IndiceDepart;i<=IT.get(m_Tour).m_IndiceFin;i++)
					{
						X = LP.get(i).Y;
						Y = LP.get(i).X*m_HemisphereNord;
						if(X<m_Xmin) m_Xmin=X;
						if(X>m_Xmax) m_Xmax=X;
						if(Y<m_Ymin) m_Ymin=Y;
						if(Y>m_Ymax) m_Ymax=Y;					
					}
							
					
					
					
					// The comparison lap widens the same bounds so both outlines share one scale.
					// This pass runs only when the main lap exists.
					if (m_Tour2 < ITBis.size())
					{
						for (i=ITBis.get(m_Tour2).m_IndiceDepart;i<=ITBis.get(m_Tour2).m_IndiceFin;i++)
						{
							X = LPBis.get(i).Y;
							Y = LPBis.get(i).X*m_HemisphereNord;
							if(X<m_Xmin) m_Xmin=X;
							if(X>m_Xmax) m_Xmax=X;
							if(Y<m_Ymin) m_Ymin=Y;
							if(Y>m_Ymax) m_Ymax=Y;					
						}
					}
					
					
					
					// Each segment joins point i to i+1, so the loop stops one short of
					// m_IndiceFin. Each coordinate maps as left +
					// width*(X-m_Xmin)/(m_Xmax-m_Xmin), and because canvas y grows downward, a
					// larger vertical value lands lower.
					for (i=IT.get(m_Tour).m_IndiceDepart;i<IT.get(m_Tour).m_IndiceFin;i++)
					{
							X = LP.get(i).Y;																	
							Y = LP.get(i).X*m_HemisphereNord;
							Xn = LP.get(i+1).Y;
							Yn = LP.get(i+1).X*m_HemisphereNord;															
							int_X=m_RectCircuit.left+(int)( (m_RectCircuit.right-m_RectCircuit.left)*((X-m_Xmin)/(m_Xmax-m_Xmin)));
							int_Y=m_RectCircuit.top+(int)( (m_RectCircuit.bottom-m_RectCircuit.top)*((Y-m_Ymin)/(m_Ymax-m_Ymin)));
							// int_Min and int_Max are reused here as the segment end point's x and
							// y.
							int_Min=m_RectCircuit.left+(int)( (m_RectCircuit.right-m_RectCircuit.left)*((Xn-m_Xmin)/(m_Xmax-m_Xmin)));
							int_Max=m_RectCircuit.top+(int)( (m_RectCircuit.bottom-m_RectCircuit.top)*((Yn-m_Ymin)/(m_Ymax-m_Ymin)));
							c.drawLine(int_X, int_Y, int_Min, int_Max, g);
					}
					
				}
					
				// The comparison lap uses the same paint and scale; when m_Tour is out of range,
				// the scale is the bounds copied by Initialisation.
				if (m_Tour2 < ITBis.size())
				{
					for (i=ITBis.get(m_Tour2).m_IndiceDepart;i<ITBis.get(m_Tour2).m_IndiceFin;i++)
					{
							X = LPBis.get(i).Y;																	
							Y = LPBis.get(i).X*m_HemisphereNord;
							Xn = LPBis.get(i+1).Y;
							Yn = LPBis.get(i+1).X*m_HemisphereNord;															
							int_X=m_RectCircuit.left+(int)( (m_RectCircuit.right-m_RectCircuit.left)*((X-m_Xmin)/(m_Xmax-m_Xmin)));
							int_Y=m_RectCircuit.top+(int)( (m_RectCircuit.bottom-m_RectCircuit.top)*((Y-m_Ymin)/(m_Ymax-m_Ymin)));
							int_Min=m_RectCircuit.left+(int)( (m_RectCircuit.right-m_RectCircuit.left)*((Xn-m_Xmin)/(m_Xmax-m_Xmin)));
							int_Max=m_RectCircuit.top+(int)( (m_RectCircuit.bottom-m_RectCircuit.top)*((Yn-m_Ymin)/(m_Ymax-m_Ymin)));
							c.drawLine(int_X, int_Y, int_Min, int_Max, g);
					}
				}
				
									
				
				// On affiche le depart et l'arrivee

				int_X=m_RectCircuit.left+(int)( (m_RectCircuit.right-m_RectCircuit.left)*((m_depY1-m_Xmin)/(m_Xmax-m_Xmin)));
				// The start line takes its horizontal position from m_depY1/m_depY2 and its
				// vertical position from m_depX1/m_depX2 times m_HemisphereNord, matching how
				// track points are placed.
				int_Y=m_RectCircuit.top+(int)( (m_RectCircuit.bottom-m_RectCircuit.top)*((m_depX1*m_HemisphereNord-m_Ymin)/(m_Ymax-m_Ymin)));
				int_Min=m_RectCircuit.left+(int)( (m_RectCircuit.right-m_RectCircuit.left)*((m_depY2-m_Xmin)/(m_Xmax-m_Xmin)));
				int_Max=m_RectCircuit.top+(int)( (m_RectCircuit.bottom-m_RectCircuit.top)*((m_depX2*m_HemisphereNord-m_Ymin)/(m_Ymax-m_Ymin)));
				c.drawLine(int_X,int_Y,int_Min,int_Max,g);
				
				// The finish line is placed the same way from the m_arr coordinates.
				int_X=m_RectCircuit.left+(int)( (m_RectCircuit.right-m_RectCircuit.left)*((m_arrY3-m_Xmin)/(m_Xmax-m_Xmin)));
				int_Y=m_RectCircuit.top+(int)( (m_RectCircuit.bottom-m_RectCircuit.top)*((m_arrX3*m_HemisphereNord-m_Ymin)/(m_Ymax-m_Ymin)));
				int_Min=m_RectCircuit.left+(int)( (m_RectCircuit.right-m_RectCircuit.left)*((m_arrY4-m_Xmin)/(m_Xmax-m_Xmin)));
				int_Max=m_RectCircuit.top+(int)( (m_RectCircuit.bottom-m_RectCircuit.top)*((m_arrX4*m_HemisphereNord-m_Ymin)/(m_Ymax-m_Ymin)));
				c.drawLine(int_X,int_Y,int_Min,int_Max,g);				
				
				
				// On affiche eventuellement secteurs
				
				if (m_TypeAffichage == 5)
				{
					// Sector coordinates follow the same swap: the Y values go across and the
					// sign-adjusted X values go down, so X here holds the vertical value.
					for (i=0;i<Int.size();i++) 
					{
						X=Int.get(i).m_X1int;
						X=X*m_HemisphereNord;
						Y=Int.get(i).m_Y1int;
						
						Xn=Int.get(i).m_X2int;
						Xn=Xn*m_HemisphereNord;
						Yn=Int.get(i).m_Y2int;
						
						int_X=m_RectCircuit.left+(int)( (m_RectCircuit.right-m_RectCircuit.left)*((Y-m_Xmin)/(m_Xmax-m_Xmin)));
						int_Y=m_RectCircuit.top+(int)( (m_RectCircuit.bottom-m_RectCircuit.top)*((X-m_Ymin)/(m_Ymax-m_Ymin)));
						int_Min=m_RectCircuit.left+(int)( (m_RectCircuit.right-m_RectCircuit.left)*((Yn-m_Xmin)/(m_Xmax-m_Xmin)));
						int_Max=m_RectCircuit.top+(int)( (m_RectCircuit.bottom-m_RectCircuit.top)*((Xn-m_Ymin)/(m_Ymax-m_Ymin)));
						c.drawLine(int_X, int_Y, int_Min, int_Max, g);						
						
						g.setColor(Color.BLACK);
						// Numbers start at #1 on the second entry, so entry 0 gets a line but no
						// label; each label sits at the line's first end point.
						if (i>0)
						{
							String Nombre=String.format("#%1$d",i);
							c.drawText(Nombre,m_RectCircuit.left+(int)( (m_RectCircuit.right-m_RectCircuit.left)*((Y-m_Xmin)/(m_Xmax-m_Xmin))),m_RectCircuit.top+(int)( (m_RectCircuit.bottom-m_RectCircuit.top)*((X-m_Ymin)/(m_Ymax-m_Ymin))),g);
						}
						
					}
						
				}
					
			
			
			
			}
		
		}
		
		// Curves appear only in time mode 2 and distance mode 3, inside m_Rect, which spans the
		// whole inset view and so overlaps the track quarter.
		if ((m_TypeAffichage == 3) || (m_TypeAffichage==2))
		{
			// Axes du graphique	
			c.drawLine(m_Rect.left, m_Rect.bottom, m_Rect.right, m_Rect.bottom, g);
			c.drawLine(m_Rect.left, m_Rect.bottom, m_Rect.left, m_Rect.top, g);

			// Affichage des informations		
				
				if (IT.size()>0)
				{
					int tmax,axe;
					
					// axe counts the channels drawn so far. The first uses the left edge, the
					// second the right edge, and each later one sits another 40 px left (right-40,
					// right-80, and so on).
					axe=0;
					for (i=0;i<OBD.MAXVALOBD;i++)
					{
							
						if (m_AfficherParam[i])
						{
							// The vertical scale is the larger of both laps' maxima for this
							// channel. tmax is the longer lap duration in m_Temps units, and it
							// stays 1 when the main lap is missing.
							Max=1.0;
						
							if (m_Tour < IT.size())
							{
								Max=IT.get(m_Tour).m_Valeurmax[i];
								tmax=LP.get(IT.get(m_Tour).m_IndiceFin).m_Temps-LP.get(IT.get(m_Tour).m_IndiceDepart).m_Temps;
							}
							else
							{
								tmax=1;
							}
							
							if (m_Tour2 < ITBis.size())
							{
								if (Max<ITBis.get(m_Tour2).m_Valeurmax[i]) Max = ITBis.get(m_Tour2).m_Valeurmax[i];
								if (tmax<LPBis.get(ITBis.get(m_Tour2).m_IndiceFin).m_Temps-LPBis.get(ITBis.get(m_Tour2).m_IndiceDepart).m_Temps)
								{
									tmax=LPBis.get(ITBis.get(m_Tour2).m_IndiceFin).m_Temps-LPBis.get(ITBis.get(m_Tour2).m_IndiceDepart).m_Temps;
								}
							}
							
							
							
							// Tracé des axes
							axe++;								
							// The dashed pattern applies to the grid lines; it is cleared further
							// down before the axis line and the main curve are drawn.
							g.setPathEffect(new DashPathEffect(new float[] {20, 5},
								    1));							
							g.setStrokeWidth(1);
							 g.setTextSize(12);
							
							// Affichage des ordonnées
							
							int nbPointsOrdonnees=4;
							if (Max>0)
							{
								// Four grid steps run from Pas up to Max. For Max=200 the lines
								// and labels fall at 50, 100, 150 and 200, and y = top +
								// height*(Max-j)/Max puts 200 on the top edge. Only the first axis
								// draws grid lines.
								double Pas=Max/nbPointsOrdonnees;

								for (double j=Pas;j<=Max ;j+=Pas)
								{
							
									if (axe==1)
									{
										g.setColor(Color.GRAY);
										int_Y=(int)( (m_Rect.bottom-m_Rect.top)*((Max-j)/Max));
										c.drawLine(m_Rect.left, m_Rect.top+int_Y, m_Rect.right, m_Rect.top+int_Y, g);
									}
									
									String Legende;
									// Channel 19 is centred: its labels are shifted by -Max/2 and
									// its samples by +Max/2. With Max=2 the labels read -0.5, 0.0,
									// 0.5 and 1.0, and a zero sample sits at mid-height.
									if (i==19)
									{
										Legende=String.format(Locale.US,"%1$.1f",j-Max/2.0);
									}
									else
									{
										double Valeur=j;
										// In miles mode, channels 0 and 13 get their labels
										// divided by 1.609 while the grid and curves keep raw
										// values. When Max is above 10 the labels drop their
										// decimals.
										if ((m_Milesmode) && ((i==0) || (i==13))) Valeur=j/1.609;
										if (Max>10) Legende=String.format(Locale.US,"%1$.0f",Valeur);
										else Legende=String.format(Locale.US,"%1$.1f",Valeur);
									}
									
									g.setColor(Obd.DonneCouleur(i));
									if (axe==1)
									{
										c.drawText(Legende, m_Rect.left-20, 10+m_Rect.top+(int)( (m_Rect.bottom-m_Rect.top)*((Max-j)/Max)),g);
									}
									else
									{
										// Labels for right-hand axes sit 5 px right of their axis
										// line at right-40*(axe-2).
										c.drawText(Legende, m_Rect.right-40*(axe-2)+5, 10+m_Rect.top+(int)( (m_Rect.bottom-m_Rect.top)*((Max-j)/Max)),g);
									}
								}
													
							}
													
														
							// A coté de la ligne des abscisses on affiche l'unité
							if (axe==1)
							{
																				
								// Only the first selected channel draws the horizontal ticks and
								// the unit, so they appear once.
								if (m_TypeAffichage==3)
								{
									String Libelle;
									// Affichage des abscisses
									if (m_Tour < IT.size() && IT.get(m_Tour).m_Distance>0)
									{
										// Distance ticks fall at multiples of m_Distance/5
										// (integer division), so 1200 gives 240, 480, 720, 960 and
										// 1200. In miles mode each label is k times 3.2808399, so
										// 240 shows as 787.
										for (int k=IT.get(m_Tour).m_Distance/5;k<=IT.get(m_Tour).m_Distance;k+=IT.get(m_Tour).m_Distance/5)
										{
											g.setColor(Color.GRAY);
											c.drawLine(m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*((double) k/IT.get(m_Tour).m_Distance)), m_Rect.top, m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*((double) k/IT.get(m_Tour).m_Distance)),m_Rect.bottom ,g);
											// Distance en pieds en mode miles
											long Distance=k;
											if (m_Milesmode) Distance=(long)(3.2808399*k);
											Libelle = String.format(Locale.US,"%1$d", Distance);
											g.setColor(Color.BLACK);
											c.drawText(Libelle,m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*((double) k/IT.get(m_Tour).m_Distance))-5, m_Rect.bottom+12, g); 
										}
									}
									
									if (m_Milesmode)
									{
										Libelle = "d(ft)";
									}
									else
									{
										Libelle = "d(m)";
									}
									c.drawText(Libelle,m_Rect.right+5, m_Rect.bottom, g);
									
								}
								else
								{
									String Libelle;
									// Affichage des abscisses
									if (tmax>=5)
									{
										// Five time ticks. Times are in hundredths, so a 9000 tmax
										// gives ticks at 18, 36, 54, 72 and 90 s; under five
										// hundredths there is no step, so no tick.
										int Pas=tmax/5;
										for (int k=Pas;k<=tmax;k+=Pas)
										{
											g.setColor(Color.GRAY);
											c.drawLine(m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*((double) k/tmax)), m_Rect.top, m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*((double) k/tmax)),m_Rect.bottom ,g);
											// Temps en centiemes affiche en secondes
											Libelle = String.format(Locale.US,"%1$d", k/100);
											g.setColor(Color.BLACK);
											c.drawText(Libelle,m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*((double) k/tmax))-5, m_Rect.bottom+12, g); 
										}
									}
									
									c.drawText("t(s)",m_Rect.right+5, m_Rect.bottom, g);
									
								}
							}							

							// On inscrit le nom du parametre dans la bonne couleur
							String Libelle = Obd.DonneLibelle(i,Francais);
							// In miles mode the label loses its last six characters and gets
							// "(mph)" appended, so the label must be at least six characters long
							// or substring throws.
							if ((m_Milesmode) && ((i==0) || (i==13)))
							{
								Libelle = Libelle.substring(0, Libelle.length()-6)+ "(mph)" ;
							}
							else
							{
								Libelle = Libelle + "(" + Obd.DonneUnite(i)+")";
							}
							
							
							g.setColor(Obd.DonneCouleur(i));


							
							g.setPathEffect(null);
							g.setStrokeWidth(3);
							
							// save/restore limits the 90-degree rotation to the label text, so the
							// axis line and later drawing use the unrotated canvas. That axis line
							// is redrawn 3 px wide in the channel colour over the black one.
							if (axe==1)
							{
								c.save();
								c.rotate(90, m_Rect.left+12, m_Rect.top+5);							
								c.drawText(Libelle, m_Rect.left+12, m_Rect.top+5, g);
								c.restore();
								c.drawLine(m_Rect.left, m_Rect.top, m_Rect.left, m_Rect.bottom, g);							
							}
							else
							{
								c.save();
								c.rotate(90, m_Rect.right-40*(axe-2)-12, m_Rect.top+5);							
								c.drawText(Libelle, m_Rect.right-40*(axe-2)-12, m_Rect.top+5, g);
								c.restore();
								c.drawLine(m_Rect.right-40*(axe-2), m_Rect.top, m_Rect.right-40*(axe-2), m_Rect.bottom, g);							
							}
							
							// The comparison lap is drawn first, dashed 5/5 at width 2, so the
							// solid main-lap curve drawn after it lies on top.
							if ((m_Tour2<ITBis.size()) && (LPBis.size()>=ITBis.get(m_Tour2).m_IndiceFin)) 
							{
								double Som=0;
								g.setPathEffect(new DashPathEffect(new float[] {5, 5},
									    1));
								g.setStrokeWidth(2);
								g.setColor(Obd.DonneCouleur(i));
								
								for (int i2=ITBis.get(m_Tour2).m_IndiceDepart;i2<ITBis.get(m_Tour2).m_IndiceFin;i2++)
								{
									X=LPBis.get(i2).m_Temps; Y=LPBis.get(i2).m_Valeur[i];
									Xn=LPBis.get(i2+1).m_Temps; Yn = LPBis.get(i2+1).m_Valeur[i];
									if (i==19) 
									{
										Y+=Max/2.0;
										Yn+=Max/2.0;
									}
									// In distance mode the horizontal position is the running 3D
									// path length Som between consecutive X, Y, Z points divided
									// by the lap's m_Distance, and X/Xn are reused for the channel
									// values.
									if (m_TypeAffichage==3)
									{
										double Dx = LPBis.get(i2).X;
										double Dy = LPBis.get(i2).Y;
										double Dz = LPBis.get(i2).Z;
										double DXp = LPBis.get(i2+1).X;
										double DYp = LPBis.get(i2+1).Y;
										double DZp = LPBis.get(i2+1).Z;
										X = LPBis.get(i2).m_Valeur[i];
										Xn = LPBis.get(i2+1).m_Valeur[i];
										
										if (i==19) 
										{
											X+=Max/2.0;
											Xn+=Max/2.0;
										}
										int_X=m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*(Som/ITBis.get(m_Tour2).m_Distance));
										int_Y=m_Rect.top+(int)( (m_Rect.bottom-m_Rect.top)*((Max-X)/Max));
										Som=Som+Math.sqrt((Dx-DXp)*(Dx-DXp)+(Dy-DYp)*(Dy-DYp)+(Dz-DZp)*(Dz-DZp));
										int_Min=m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*(Som/ITBis.get(m_Tour2).m_Distance));
										int_Max=m_Rect.top+(int)( (m_Rect.bottom-m_Rect.top)*((Max-Xn)/Max));
										
										c.drawLine(int_X,int_Y,int_Min,int_Max,g);
									}
									else
									{
										// In time mode the horizontal position is the time since
										// the lap's first point over the shared tmax, so the
										// shorter lap ends before the right edge.
										int_X=m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*((X-LPBis.get(ITBis.get(m_Tour2).m_IndiceDepart).m_Temps)/tmax));
										int_Y=m_Rect.top+(int)( (m_Rect.bottom-m_Rect.top)*((Max-Y)/Max));
										int_Min=m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*((Xn-LPBis.get(ITBis.get(m_Tour2).m_IndiceDepart).m_Temps)/tmax));
										int_Max=m_Rect.top+(int)( (m_Rect.bottom-m_Rect.top)*((Max-Yn)/Max));
										
										c.drawLine(int_X,int_Y,int_Min,int_Max,g);
									}
									
								}
							}				

							if (m_Tour<IT.size())
							{
								if (LP.size()>=IT.get(m_Tour).m_IndiceFin)
								{
									double Som=0;																		
									// The path effect is cleared so the main lap draws solid, over
									// the dashed comparison curve.
									g.setPathEffect(null);
									g.setStrokeWidth(2);
									g.setColor(Obd.DonneCouleur(i));
									
									
									for (int i2=IT.get(m_Tour).m_IndiceDepart;i2<IT.get(m_Tour).m_IndiceFin;i2++)
									{
										X=LP.get(i2).m_Temps; Y=LP.get(i2).m_Valeur[i];
										Xn=LP.get(i2+1).m_Temps; Yn = LP.get(i2+1).m_Valeur[i];
										
										if (i==19) 
										{
											Y+=Max/2.0;
											Yn+=Max/2.0;
										}
										
										if (m_TypeAffichage==3)
										{
											double Dx = LP.get(i2).X;
											double Dy = LP.get(i2).Y;
											double Dz = LP.get(i2).Z;
											double DXp = LP.get(i2+1).X;
											double DYp = LP.get(i2+1).Y;
											double DZp = LP.get(i2+1).Z;
											X = LP.get(i2).m_Valeur[i];
											Xn = LP.get(i2+1).m_Valeur[i];
											if (i==19) 
											{
												X+=Max/2.0;
												Xn+=Max/2.0;
											}
											int_X=m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*(Som/IT.get(m_Tour).m_Distance));
											int_Y=m_Rect.top+(int)( (m_Rect.bottom-m_Rect.top)*((Max-X)/Max));
											Som=Som+Math.sqrt((Dx-DXp)*(Dx-DXp)+(Dy-DYp)*(Dy-DYp)+(Dz-DZp)*(Dz-DZp));
											int_Min=m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*(Som/IT.get(m_Tour).m_Distance));
											int_Max=m_Rect.top+(int)( (m_Rect.bottom-m_Rect.top)*((Max-Xn)/Max));
											
											c.drawLine(int_X,int_Y,int_Min,int_Max,g);
										}
										else
										{
											int_X=m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*((X-LP.get(IT.get(m_Tour).m_IndiceDepart).m_Temps)/tmax));
											int_Y=m_Rect.top+(int)( (m_Rect.bottom-m_Rect.top)*((Max-Y)/Max));
											int_Min=m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*((Xn-LP.get(IT.get(m_Tour).m_IndiceDepart).m_Temps)/tmax));
											int_Max=m_Rect.top+(int)( (m_Rect.bottom-m_Rect.top)*((Max-Yn)/Max));
											
											c.drawLine(int_X,int_Y,int_Min,int_Max,g);											
										}	
									}
								}
								
								
							}

							
						}	
						
					}
					
				}
			
						
			
		}
		
		return;
	}
	
	/**
	 * Recomposes the full bitmap on every draw, then adds the markers. Nothing is drawn while
	 * m_Fichier1 is empty, and since only Initialisation sets it, that call must come first.
	 */
	@Override
	protected void onDraw(Canvas g) {
		
		Paint gr = new Paint();
		
		
		super.onDraw(g);
	
		if (m_Fichier1.length()>0)
		{
			ComposeGraphique();
			if (BitmapTravail!=null)
			{
				g.drawBitmap(BitmapTravail, 0, 0, gr);
				DessinePosition(g,m_Pos);
			}
		}
	}
	
	/**
	 * Stores the offset only; the markers move the next time the view draws.
	 */
	void ActualisePosition(int Pos)	{
		m_Pos=Pos;
	}
	
	/**
	 * Marks the sample at offset m_Pos from each lap's start and writes the first selected
	 * channel's values into Information; the parameter hides the field of the same name. Nothing
	 * is drawn or updated unless both lap indices are in range.
	 */
	void DessinePosition(Canvas c, int m_Pos)	{
		int i,i1,i2,i3;
		Paint g = new Paint();
		

		if (m_TypeAffichage==6) return;

		// In modes above 1 with the track shown, a nested call with the mode set to 1 also puts
		// markers on the track. That nested call cannot recurse again, because mode 1 fails this
		// test.
		if ((m_TypeAffichage>1) && (m_TraceCircuit))
		{
			int OldTypeAffichage = m_TypeAffichage;
			m_TypeAffichage=1;
			DessinePosition(c,m_Pos);
			m_TypeAffichage = OldTypeAffichage;
		}		
			
		// Premier parametre affiche
		for (i=0;i<OBD.MAXVALOBD;i++)
		{				
			if (m_AfficherParam[i]) break;
		}
		// The loop leaves i at the first selected channel. With none selected, nothing is drawn
		// and the readout is left unchanged.
		if (i>=OBD.MAXVALOBD) return;
		
		
		if ( (LP.size()>0) && (m_Tour<IT.size()) && (m_Tour2<ITBis.size()) )
		{
			// Both laps use the same sample offset, so the markers compare equal sample counts,
			// not equal times or distances.
			i1=IT.get(m_Tour).m_IndiceDepart + m_Pos;
			i3=ITBis.get(m_Tour2).m_IndiceDepart+ m_Pos;
			
			double M1=0;
			double M2=0;
			double Max,tmax;
			int j3=0;
			int k=0;
			
			
			
			// A lap whose offset runs past its end draws no marker, and its readout value stays
			// 0.
			if (i3<=ITBis.get(m_Tour2).m_IndiceFin)
			{	
				M2=LPBis.get(i3).m_Valeur[i];

				// The track position uses the rectangle and bounds left by the last
				// ComposeGraphique call.
				if ((m_TypeAffichage == 1) || (m_TypeAffichage == 5))
				{
					double a2X = LPBis.get(i3).X; a2X = a2X*m_HemisphereNord;
					double a2Y = LPBis.get(i3).Y;
					k=m_RectCircuit.left+(int)( (m_RectCircuit.right-m_RectCircuit.left)*((a2Y-m_Xmin)/(m_Xmax-m_Xmin)));
					j3=m_RectCircuit.top+(int)( (m_RectCircuit.bottom-m_RectCircuit.top)*((a2X-m_Ymin)/(m_Ymax-m_Ymin)));					
				}				
				
				
				
				if (m_TypeAffichage==2)
				{
					// Max and tmax are recomputed the same way ComposeGraphique does, so the
					// marker lands on the drawn curve.
					Max=1.0; tmax=1.0;
					
					if (m_Tour < IT.size())
					{
						Max=IT.get(m_Tour).m_Valeurmax[i];
						tmax=LP.get(IT.get(m_Tour).m_IndiceFin).m_Temps-LP.get(IT.get(m_Tour).m_IndiceDepart).m_Temps;
					}
					
					if (m_Tour2 < ITBis.size())
					{
						if (Max<ITBis.get(m_Tour2).m_Valeurmax[i]) Max = ITBis.get(m_Tour2).m_Valeurmax[i];
						if (tmax<LPBis.get(ITBis.get(m_Tour2).m_IndiceFin).m_Temps-LPBis.get(ITBis.get(m_Tour2).m_IndiceDepart).m_Temps)
						{
							tmax=LPBis.get(ITBis.get(m_Tour2).m_IndiceFin).m_Temps-LPBis.get(ITBis.get(m_Tour2).m_IndiceDepart).m_Temps;
						}
					}
					
					double Min=0;
										
					double a2X = LPBis.get(i3).m_Temps;
					double a2Y = LPBis.get(i3).m_Valeur[i];
					if (i==19) a2Y = a2Y + Max/2.0;									

					k=m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*((a2X-LPBis.get(ITBis.get(m_Tour2).m_IndiceDepart).m_Temps)/tmax));
					// With Min fixed at 0 this reduces to top + height*(Max-a2Y)/Max, the curve's
					// own formula.
					j3=m_Rect.top+(int)( (m_Rect.bottom-m_Rect.top)*(((Max-a2Y)-Min)/(Max-Min)));
				}
				
				if (m_TypeAffichage==3)
				{
					Max=1.0;
					
					if (m_Tour < IT.size())
					{
						Max=IT.get(m_Tour).m_Valeurmax[i];
					}
					if (m_Tour2 < ITBis.size())
					{
						if (Max<ITBis.get(m_Tour2).m_Valeurmax[i]) Max = ITBis.get(m_Tour2).m_Valeurmax[i];
					}

					double Som=0;
					
					// Sums the 3D step lengths from the lap start up to the marked sample, the
					// same running total the distance curve uses.
					for (i2=ITBis.get(m_Tour2).m_IndiceDepart;i2<i3 ;i2++)
					{
						double Dx = LPBis.get(i2).X;
						double Dy = LPBis.get(i2).Y;
						double Dz = LPBis.get(i2).Z;
						double DXp = LPBis.get(i2+1).X;
						double DYp = LPBis.get(i2+1).Y;
						double DZp = LPBis.get(i2+1).Z;
										
						Som=Som+Math.sqrt((DYp-Dy)*(DYp-Dy)+(DXp-Dx)*(DXp-Dx)+(DZp-Dz)*(DZp-Dz));
					}
					
					double a2X = Som;
					double a2Y = LPBis.get(i3).m_Valeur[i]; 
					if (i==19) a2Y = a2Y + Max/2.0;
					
					double Max2=ITBis.get(m_Tour2).m_Distance;

					k=m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*(a2X/Max2));
					j3=m_Rect.top+(int)( (m_Rect.bottom-m_Rect.top)*((Max-a2Y)/Max));
					
				}				
				
				// Carre autour de la position (point vert)
				for (int i2p=0;i2p<5;i2p++)
					for (int j2=0;j2<5;j2++) 
					{
						
						// Draws a 5x5 block of points centred on (k, j3).
						g.setColor(Color.GREEN);
						c.drawPoint(k+i2p-2, j3+j2-2, g);
					}
						
				String Nombre;
				// When the file names match, the tag is just the 1-based lap number, so lap index
				// 2 shows "#3"; otherwise the file name comes first.
				if (m_Fichier1.contentEquals(m_Fichier2))
				{
					Nombre=String.format("#%1$d",m_Tour2+1);
				}	
				else
				{
					Nombre=String.format("%1$s #%2$d",m_Fichier2,m_Tour2+1);
				}
				c.drawText(Nombre,k+10,j3+10,g);

				
			}
			
			
			// The main lap's red marker is drawn after the green one, so it covers it where the
			// two overlap.
			if (i1<=IT.get(m_Tour).m_IndiceFin)
			{
				M1=LP.get(i1).m_Valeur[i];
				
				if ((m_TypeAffichage == 1) || (m_TypeAffichage == 5))
				{
					double a2X = LP.get(i1).X; a2X = a2X*m_HemisphereNord;
					double a2Y = LP.get(i1).Y;
					k=m_RectCircuit.left+(int)( (m_RectCircuit.right-m_RectCircuit.left)*((a2Y-m_Xmin)/(m_Xmax-m_Xmin)));
					j3=m_RectCircuit.top+(int)( (m_RectCircuit.bottom-m_RectCircuit.top)*((a2X-m_Ymin)/(m_Ymax-m_Ymin)));					
				}				
				
				
				if (m_TypeAffichage==2)
				{
					Max=1.0; tmax=1.0;
					
					if (m_Tour < IT.size())
					{
						Max=IT.get(m_Tour).m_Valeurmax[i];
						tmax=LP.get(IT.get(m_Tour).m_IndiceFin).m_Temps-LP.get(IT.get(m_Tour).m_IndiceDepart).m_Temps;
					}
					
					if (m_Tour2 < ITBis.size())
					{
						if (Max<ITBis.get(m_Tour2).m_Valeurmax[i]) Max = ITBis.get(m_Tour2).m_Valeurmax[i];
						if (tmax<LPBis.get(ITBis.get(m_Tour2).m_IndiceFin).m_Temps-LPBis.get(ITBis.get(m_Tour2).m_IndiceDepart).m_Temps)
						{
							tmax=LPBis.get(ITBis.get(m_Tour2).m_IndiceFin).m_Temps-LPBis.get(ITBis.get(m_Tour2).m_IndiceDepart).m_Temps;
						}
					}
					
					double Min=0;
										
					double a2X = LP.get(i1).m_Temps;
					double a2Y = LP.get(i1).m_Valeur[i];
					if (i==19) a2Y = a2Y + Max/2.0;
					k=m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*((a2X-LP.get(IT.get(m_Tour).m_IndiceDepart).m_Temps)/tmax));
					j3=m_Rect.top+(int)( (m_Rect.bottom-m_Rect.top)*(((Max-a2Y)-Min)/(Max-Min)));
				}
				
				if (m_TypeAffichage==3)
				{
					Max=1.0;
					
					if (m_Tour < IT.size())
					{
						Max=IT.get(m_Tour).m_Valeurmax[i];
					}
					
					if (m_Tour2 < ITBis.size())
					{
						if (Max<ITBis.get(m_Tour2).m_Valeurmax[i]) Max = ITBis.get(m_Tour2).m_Valeurmax[i];
					}
										
										
					double Som=0;
										
					for (i2=IT.get(m_Tour).m_IndiceDepart;i2<i1;i2++)
					{
						double Dx = LP.get(i2).X;
						double Dy = LP.get(i2).Y;
						double Dz = LP.get(i2).Z;
						double DXp = LP.get(i2+1).X;
						double DYp = LP.get(i2+1).Y;
						double DZp = LP.get(i2+1).Z;
												
						Som=Som+Math.sqrt((DYp-Dy)*(DYp-Dy)+(DXp-Dx)*(DXp-Dx)+(DZp-Dz)*(DZp-Dz));
					}

					double a2X = Som;
					double a2Y = LP.get(i1).m_Valeur[i]; 
					if (i==19) a2Y = a2Y + Max/2.0;
										
					double Max2=IT.get(m_Tour).m_Distance;

					k=m_Rect.left+(int)( (m_Rect.right-m_Rect.left)*(a2X/Max2));
					j3=m_Rect.top+(int)( (m_Rect.bottom-m_Rect.top)*((Max-a2Y)/Max));
											
				}				
				
				
				// Carre autour de la position (point rouge)
				for (int i2p=0;i2p<5;i2p++)
					for (int j2=0;j2<5;j2++) 
					{
						
						g.setColor(Color.RED);
						c.drawPoint(k+i2p-2, j3+j2-2, g);
					}
					
				String Nombre;
				if (m_Fichier1.contentEquals(m_Fichier2))
				{
					Nombre=String.format("#%1$d",m_Tour+1);
				}	
				else
				{
					Nombre=String.format("%1$s #%2$d",m_Fichier1,m_Tour+1);
				}
				c.drawText(Nombre,k+10,j3+10,g);
				
			}
			
			
			String Libelle = Obd.DonneLibelle(i,Francais);			
			String Unite;
			
			// The miles conversion for channels 0 and 13 applies to both readout values as well as
			// the unit.
			if ((m_Milesmode) && ((i==0) || (i==13)) )
			{				
				Unite = "mph";
				Libelle=Libelle+ "(" + Unite +")";

				M1 = M1/1.609;
				M2 = M2/1.609;
			}
			else
			{
				Unite = Obd.DonneUnite(i);
				Libelle=Libelle + "(" + Unite +")";
			}
				
			
			
			String T;
			// A single value is shown when both sides are the same lap of the same file; otherwise
			// the text reads main/comparison, such as "120/118", followed by the label. Channel 19
			// keeps two decimals.
			if ((m_Fichier1.contentEquals(m_Fichier2)) && (m_Tour==m_Tour2))
			{
				if (i==19)
				{
					T=String.format(Locale.US, "%1$.2f %2$s",M1,Libelle);
				}
				else
				{
					T=String.format(Locale.US, "%1$.0f %2$s",M1,Libelle);	
				}
				
			}
			else
			{
				if (i==19)
				{
					T=String.format(Locale.US, "%1$.2f/%2$.2f %3$s",M1,M2,Libelle);
				}
				else
				{
					T=String.format(Locale.US, "%1$.0f/%2$.0f %3$s",M1,M2,Libelle);	
				}
				
			}
			
			// Information is the TextView handed over by Initialisation.
			Information.setText(T);
		}
	
	}
	
	
}
