package com.zaldetor;

/**
 * Décodeur NMEA 0183 des trames GGA et RMC reçues du GPS Bluetooth.
 * ParseBuffer reçoit les octets de chaque lecture ; une trame coupée entre deux lectures est
 * conservée jusqu'à sa fin. Une trame dont la somme de contrôle *hh est absente ou fausse est
 * ignorée.
 */
class NMEA
{
	double	m_dGGALatitude = 0;		// Degrés décimaux, négatif au sud
	double	m_dGGALongitude = 0;	// Degrés décimaux, négatif à l'ouest
	double	m_dGGAAltitude = 0;		// Mètres
	int		m_btGGAHour = 0;
	int		m_btGGAMinute = 0;
	int		m_btGGASecond = 0;
	int		m_btGGAMilliSecond = 0;	// Millisecondes

	double	m_dRMCGroundSpeed = 0;	// Noeuds, tels que reçus
	int		m_dwRMCCount = 0;		// Nombre de trames RMC valides

	private StringBuilder Trame = new StringBuilder();

	void ParseBuffer(byte[] buffer, int count)
	{
		for (int i = 0; i < count; i++)
		{
			char c = (char) (buffer[i] & 0xFF);
			if (c == '$')
			{
				Trame.setLength(0);
				Trame.append(c);
			}
			else if (c == '\r' || c == '\n')
			{
				if (Trame.length() > 0)
					TraiteTrame(Trame.toString());
				Trame.setLength(0);
			}
			else if (Trame.length() > 0 && Trame.length() < 256)
				Trame.append(c);
		}
	}

	private void TraiteTrame(String Ligne)
	{
		int Etoile = Ligne.lastIndexOf('*');
		if (Etoile < 0 || Etoile + 3 > Ligne.length())
			return;
		int Somme = 0;
		for (int i = 1; i < Etoile; i++)
			Somme ^= Ligne.charAt(i);
		try
		{
			if (Integer.parseInt(Ligne.substring(Etoile + 1, Etoile + 3), 16) != Somme)
				return;
		}
		catch (NumberFormatException e)
		{
			return;
		}

		String[] Champ = Ligne.substring(1, Etoile).split(",", -1);
		if (Champ[0].length() < 5)
			return;
		String Type = Champ[0].substring(Champ[0].length() - 3);
		if (Type.equals("GGA") && Champ.length > 9)
		{
			LireHeure(Champ[1]);
			if (Champ[2].length() > 0 && Champ[4].length() > 0)
			{
				m_dGGALatitude = Degres(Champ[2], Champ[3].equals("S"));
				m_dGGALongitude = Degres(Champ[4], Champ[5].equals("W"));
			}
			if (Champ[9].length() > 0)
				m_dGGAAltitude = Double.parseDouble(Champ[9]);
		}
		else if (Type.equals("RMC") && Champ.length > 7 && Champ[2].equals("A"))
		{
			m_dRMCGroundSpeed = Champ[7].length() > 0 ? Double.parseDouble(Champ[7]) : 0;
			m_dwRMCCount++;
		}
	}

	// hhmmss.sss
	private void LireHeure(String Heure)
	{
		if (Heure.length() < 6)
			return;
		m_btGGAHour = Integer.parseInt(Heure.substring(0, 2));
		m_btGGAMinute = Integer.parseInt(Heure.substring(2, 4));
		double Secondes = Double.parseDouble(Heure.substring(4));
		m_btGGASecond = (int) Secondes;
		m_btGGAMilliSecond = (int) Math.round((Secondes - m_btGGASecond) * 1000);
	}

	// (d)ddmm.mmmm : degrés puis minutes
	private double Degres(String Valeur, boolean Negatif)
	{
		int Point = Valeur.indexOf('.');
		if (Point < 0)
			Point = Valeur.length();
		double d = Integer.parseInt(Valeur.substring(0, Point - 2)) + Double.parseDouble(Valeur.substring(Point - 2)) / 60.0;
		return Negatif ? -d : d;
	}
}
