/*
 * Runs an OBD conversation over a Bluetooth RFCOMM socket on its own thread, driven by state held
 * in the shared OBD object. The constructor connects the socket. run then loops until Termine is
 * set, alternating Obd.Phase between writing a command and reading its reply. It works through
 * ListeCommandeInit while Status is INIT, then cycles round the PIDs. Output reaches the TextView
 * only through MessagePoster runnables posted to the Handler.
 */
package com.zaldetor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

class OBDListener implements Runnable
{
	BluetoothAdapter bluetooth=null;
	BluetoothDevice device=null;
	BluetoothSocket Socket=null;
	UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private TextView textView;
	private Handler handler;
	private OBD Obd;

	InputStream instream=null ;
	OutputStream outstream=null; 

	/**
	 * Volatile so that a Terminer call from another thread is seen by the loop in run, which
	 * checks it on each pass.
	 */
	volatile boolean Termine = false;
	
	public OBDListener(String Adresse,Handler ihandler, TextView itextView, OBD iobd) 
	{
		textView = itextView;
		handler = ihandler;
		Obd=iobd;

		bluetooth = BluetoothAdapter.getDefaultAdapter();

		try 
		{			

			device = bluetooth.getRemoteDevice(Adresse);	
			if (device!=null) Socket = device.createRfcommSocketToServiceRecord(uuid);
			// connect blocks the calling thread until the link is up or throws, so building this
			// object stalls its caller for that time.
			if (Socket!=null) Socket.connect();

		} catch (IOException e)
		{
			// With Socket cleared, run finds no streams and returns at once, and the error text is
			// posted to the TextView.
			try { if (Socket!=null) Socket.close(); } catch (IOException e2) {}
			bluetooth=null;
			device=null;
			Socket=null;			
			Termine = true;
			handler.post(new MessagePoster(textView, "OBD : " + e.getMessage(),null,null));
		}
	}

	public void Terminer()
	{
		Termine = true;
	}

	public void run() 
	{
		try 
		{

			instream =null;
			outstream=null;			

			if (Socket!=null)
			{
				instream = Socket.getInputStream();
				outstream = Socket.getOutputStream();
			}

			if ((instream != null)&&(outstream !=null))
			{
				while ( !Termine )
				{	
					if ( Obd.Mode!=Obd.INACTIF)
					{
						if ( Obd.Status ==Obd.INIT )
						{
							// A SUCCES or ECHEC reply moves on to the next write; any other code
							// leaves Phase at LECTURE, so the next pass reads again.
							if (Obd.Phase==Obd.LECTURE)
							{
								ResultatOBD Resultat = Obd.LectureReponseCommandeInit(instream);			
								if (Resultat.CodeResultat==Obd.SUCCES) 
								{
									handler.post(new MessagePoster(textView,Resultat.Reponse,null,null));
									Obd.Phase=Obd.ECRITURE;					
								}
								else if (Resultat.CodeResultat==Obd.ECHEC)
								{
									handler.post(new MessagePoster(textView,"Error Init : " + Resultat.Reponse,null,null));			
									// Resetting the index to -1 makes the next write restart the
									// init list from its first command.
									Obd.IndiceCommandeInit=-1;
									Obd.Phase=Obd.ECRITURE;
								}
							}
							else if (Obd.Phase==Obd.ECRITURE)
							{
								// Phase becomes LECTURE before sending so the next pass reads this
								// command's reply. With three init commands the index goes -1, 0,
								// 1, 2, and reaching 3 ends the sequence.
								Obd.Phase=Obd.LECTURE;
								Obd.IndiceCommandeInit++;
								if (Obd.IndiceCommandeInit >= Obd.ListeCommandeInit.size())
								{
									Obd.IndiceCommandeInit=-1;
									Obd.IndiceCommandeOBD=-1;
									// TEST stops after init. Otherwise Status becomes TRAITEMENT
									// and Phase is forced back to ECRITURE. The next pass then
									// writes a PID request, and IndiceCommandeOBD steps from -1 to
									// 0.
									if (Obd.Mode==Obd.TEST)
									{
										Obd.Mode=Obd.INACTIF;
										handler.post(new MessagePoster(textView,"Init OK",null,null));
									}
									else
									{
										Obd.Mode=Obd.NORMAL;
										Obd.Status=Obd.TRAITEMENT;
										Obd.Phase = Obd.ECRITURE;
										handler.post(new MessagePoster(textView,"Init OK",null,null));
									}
								}
								else
								{
									byte[] buffer = Obd.ListeCommandeInit.get(Obd.IndiceCommandeInit).getBytes();
									String MessageEnvoye = new String(buffer);
									String TxtMessage = String.format(Locale.US,"%1$d : %2$s",Obd.IndiceCommandeInit,MessageEnvoye) ;
									handler.post(new MessagePoster(textView,TxtMessage,null,null));	

									if (Obd.EnvoyerCommandeInit(outstream)==false) 
									{
										handler.post(new MessagePoster(textView,"Write Error",null,null));
										Termine = true;
									}
								}
							}							
						}
						else
						{
							if (Obd.Phase==Obd.LECTURE)
							{
								// Reads the reply to the PID last sent; ECHEC calls
								// Obd.Init(false) and keeps Mode at NORMAL.
								int Resultat = Obd.LectureReponseOBD(Obd.PIDs[Obd.IndiceCommandeOBD],instream);
								if (Resultat==Obd.SUCCES) 
								{
									Obd.Phase=Obd.ECRITURE;					
								}
								else if (Resultat==Obd.ECHEC) 
								{
									handler.post(new MessagePoster(textView,"Error >>> Init",null,null));
									Obd.Init(false);
									Obd.Mode=Obd.NORMAL;
								}
							}
							else if (Obd.Phase==Obd.ECRITURE)
							{
								Obd.Phase = Obd.LECTURE;
								// The PID index wraps. With nb_PID of 2 it runs 0, 1, then 2
								// resets it to 0, so the PIDs are polled round-robin.
								Obd.IndiceCommandeOBD++;
								if (Obd.IndiceCommandeOBD >= Obd.nb_PID) 
								{									
									if (Obd.verbose)
									{
										String Chaine="";
										for (int k=0; k<Obd.nb_PID; k++)
										{
											// One line per PID, joined with carriage returns;
											// %2$.0f rounds the value to a whole number, so 87.6
											// prints as 88.
											String message = String.format(Locale.US,"%1$s = %2$.0f %3$s", Obd.DonneLibelle(Obd.PIDs[k],true), Obd.LastValeur[k],Obd.DonneUnite(Obd.PIDs[k]));
											if (Chaine.length()>0) Chaine += "\r";
											Chaine +=message ;
										}	
										handler.post(new MessagePoster(textView,Chaine,null,null));
									}
									Obd.IndiceCommandeOBD = 0;
								}
								Obd.EnvoyerCommandeOBD(Obd.PIDs[Obd.IndiceCommandeOBD], outstream);
							}
						}
					}
				} 				

				if ( instream != null) instream.close();
				if ( outstream != null) outstream.close();					
			}	

			if ( Socket != null) Socket.close();				

		} catch (IOException e)
		{
			// Any I/O error ends the thread after posting its message; closing the socket closes its streams.
			handler.post(new MessagePoster(textView,"OBD : " + e.getMessage(),null,null));				
			try { if (Socket!=null) Socket.close(); } catch (IOException e2) {}
		}
	}
}
