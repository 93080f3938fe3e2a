package com.zaldetor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

///////////////////////////////////////////////////////////////////////////////////////
// Classe gérant les information OBD et le dialogue avec l'interface OBD
///////////////////////////////////////////////////////////////////////////////////////
class OBD {
    // Modes de fonctionnement
    static int INACTIF = 0;     // Présence de l'interface OBD en attente
    /**
     * INIT and TEST share the value 1, and Status starts at INIT.
     */
    static int INIT = 1;        // Initialisation propagateur
    static int TEST = 1;        // Test de la présence de l'interface
    static int NORMAL = 2;      // Lecture standard obd2

    // statut du traitement
    static int SUCCES = 1;      // Reception correcte
    static int ECHEC = 2;       // Echec lecture
    static int NODATA = 3;      // Pas de réponse encore

    static int ECRITURE = 2;    // phase d'écriture
    static int LECTURE = 1;     // Phase de lecture

    /**
     * Number of reads in a row without a complete reply before giving up with ECHEC.
     */
    static int NBLECTURE =10;    // Nombre de lecture autorisées
    static int TRAITEMENT = 2;  // sous-phase traitement en cours
    /**
     * Size of the PID arrays and number of entries put in info by the constructor.
     */
    static int MAXVALOBD = 22;
    boolean debug;          // true si les trafic OBD doit être stocké
    boolean verbose;
    int nbdejalu;           // nombre d'octets déjà lus à partir de l'interface OBD
    int nblecturesuccessive;
    int Phase;              // phase lecture/ecriture
    int Mode;               // Phase du test de présence du propagateur
    int Status;
    ArrayList<INFOOBD> info = new ArrayList<>();    // Les infos OBD lisibles en clair
    int [] PIDs = new int [MAXVALOBD];
    double [] LastValeur = new double [MAXVALOBD];
    int nb_PID;             // Nb de PIDs à monitorer
    /**
     * Reads keep one byte free: at most 255 bytes of data, then a terminating zero.
     */
    byte [] reponse = new byte [256];
    ArrayList<String> ListeCommandeInit = new ArrayList<>();
    int IndiceCommandeOBD;
    int IndiceCommandeInit;
    String SeqInit;
    Activity Activite;      // L'activité principale de l'application

    ///////////////////////////////////////////////////////////////////////////////////////
    // Constructeur : remplit la table des infos OBD puis initialise l'objet
    ///////////////////////////////////////////////////////////////////////////////////////
    OBD (Activity c) {
        Activite = c; // Stocker l'activité propriétaire
        // Le premier champ donne le numéro du PID
        info.add (new INFOOBD (0x00, Color.BLUE, 0, "Vitesse", "Speed", "km/h", -1));
        // The table is indexed by PID, so unused PIDs get placeholder entries with function -1 to
        // keep the positions right.
        info.add (new INFOOBD (0x01, -1, -1, "", "", "", -1));
        info.add (new INFOOBD (0x02, -1, -1, "", "", "", -1));
        info.add (new INFOOBD (0x03, -1, -1, "", "", "", -1));
        info.add (new INFOOBD (0x04, Color.CYAN, 1, "Charge moteur", "Engine load value", "%", 1));
        info.add (new INFOOBD (0x05, Color.rgb (0, 0xff, 0), 1, "Températ. eau", "Coolant temperat.", "°C", 2));
        info.add (new INFOOBD (0x06, -1, -1, "", "", "", -1));
        info.add (new INFOOBD (0x07, -1, -1, "", "", "", -1));
        info.add (new INFOOBD (0x08, -1, -1, "", "", "", -1));
        info.add (new INFOOBD (0x09, -1, -1, "", "", "", -1));
        info.add (new INFOOBD (0x0A, Color.DKGRAY, 1, "Pression carburant", "Fuel pressure", "kPa", 4));
        info.add (new INFOOBD (0x0B, Color.LTGRAY, 1, "Pression d'air", "Int. man. pressure", "kPa", 5));
        info.add (new INFOOBD (0x0C, Color.MAGENTA, 2, "Régime moteur", "Engine RPM", "rpm", 6));
        info.add (new INFOOBD (0x0D, Color.RED, 1, "Vitesse (OBD)", "Speed (OBD)", "km/h", 5));
        info.add (new INFOOBD (0x0E, -1, 1, "Avance all.", "Timing adv.", "°rel #1cyl", 7));
        info.add (new INFOOBD (0x0F, Color.YELLOW, 1, "Température d'air", "Intake air temp.", "°C", 2));
        info.add (new INFOOBD (0x10, Color.rgb (0, 80, 0), 2, "Débit d'air", "MAF air flow rate", "g/s", 8));
        info.add (new INFOOBD (0x11, Color.rgb (80, 0, 0), 1, "Position papillon", "Throttle position", "%", 1));
        info.add (new INFOOBD (0x12, Color.rgb (0, 0, 80), 0, "Rapport", "Gear", "", -1));
        info.add (new INFOOBD (0x13, Color.rgb (0, 160, 0), 0, "Long. Accel.", "Long. Accel.", "g", -1));
        info.add (new INFOOBD (0x14, Color.rgb (160, 0, 0), 0, "Lat. Accel.", "Lat. Accel.", "g", -1));
        info.add (new INFOOBD (0x15, Color.rgb (0, 0, 160), 0, "Z Accel.", "Z Accel.", "g", -1));

        // Loads the init file and the PIDs to monitor right away, so the object can be used after
        // construction.
        Init(true);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // InitData :   si true, les données contenues dans le fichier initobd.txt sont chargées
    //              si false, seules les autres données sont chargées
    ///////////////////////////////////////////////////////////////////////////////////////
    void Init (boolean InitData) {
        verbose = false;
        debug = false;
        Mode = INACTIF;     // Aucun mode actif
        Status = INIT;
        Phase = ECRITURE;
        nbdejalu = 0;
        nblecturesuccessive = 0;
        IndiceCommandeInit = -1; // aucune commande en cours
        // With false, SeqInit and ListeCommandeInit keep their current contents.
        if (InitData) // commandes OBD pour initialiser le Propagateur
            SeqInit = LirefichierInit ();
        LireParametreAMonitorer ();
    }
    ///////////////////////////////////////////////////////////////////////////
    // Lire la liste des paramètres à monitorer
    ///////////////////////////////////////////////////////////////////////////
    void LireParametreAMonitorer () {
        nb_PID = 0;
        // -1 means no monitored PID is being polled yet.
        IndiceCommandeOBD = -1;
        if (Activite == null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (Activite.getBaseContext ());
        String SeqPID = prefs.getString("LISTPID", "");
        InitListPID (SeqPID);
        if (prefs.getBoolean ("LogAccel", false)) {
            // Ajouter les paramètres d'accéléromètre 3D
            PIDs [nb_PID] = 19;
            PIDs [nb_PID + 1] = 20;
            PIDs [nb_PID + 2] = 21;
            nb_PID += 3;
        }
    }
    ///////////////////////////////////////////////////////////////////////////////
    // Initialiser la liste de PID à monitorer à partir d'un chaine de caractère
    ///////////////////////////////////////////////////////////////////////////////
    void InitListPID (String SeqPID) {
        int i = 0;
        if (!SeqPID.isEmpty ()) {
            String [] SPID = SeqPID.split (",");
            for (i = 0; i < SPID.length; i++) {
                try {
                    // A field that isn't a number leaves the previous value in its slot but is
                    // still counted in nb_PID. More than MAXVALOBD fields run past the end of
                    // PIDs.
                    PIDs [i] = Integer.valueOf (SPID [i]);
                } catch (Exception e) {}
            }
        }
        // i ends at SPID.length, or stays 0 for an empty preference, so nb_PID counts every field,
        // including ones that failed to parse.
        nb_PID = i;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Mettre à jour la liste des commandes d'initialisation de l'interface OBD
    // (après lecture du fichier d'initialisation)
    ///////////////////////////////////////////////////////////////////////////////
    void MajInit (String Cde) {
        int i;
        ListeCommandeInit.clear ();
        if (!Cde.isEmpty ()) {
            // A leading '*' turns on traffic logging and is removed before the list is split.
            if (Cde.charAt (0) == '*') {
                debug = true;
                Cde = Cde.substring (1);
            }
            else
                debug = false;
            String [] SCDE = Cde.split (",");
            for (i = 0; i < SCDE.length; i++)
                ListeCommandeInit.add (SCDE [i] + "\r");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Lire le fichier d'initialisation OBD
    // et mettre à jour la liste des commandes d'initialisation de l'obd
    ///////////////////////////////////////////////////////////////////////////
    String LirefichierInit () {
        FileReader f;
        BufferedReader br;
        String line;
        String Cde = "";
        String LigneCde;
        String DossierNonInterne;

        if (Activite == null)
            return "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (Activite.getBaseContext ());
        boolean DossierExterne = prefs.getBoolean ("StockageExterne", false);
        String NomSupportExterne = prefs.getString ("NomSupportExterne", "");
        String Dossier = prefs.getString ("RepertoireStockage", "");
        if (DossierExterne)
            DossierNonInterne = NomSupportExterne + "/" + Dossier;
        else
            DossierNonInterne = "/data/data/com.zaldetor";
        try {
            f = new FileReader(new File(DossierNonInterne, "initobd.txt"));
            br = new BufferedReader(f);
            ListeCommandeInit.clear ();
            line = br.readLine();
            // Une première ligne commençant par '*' active le mode debug
            if (line != null && !line.isEmpty () && line.charAt (0) == '*') {
                debug = true;
                line = line.substring (1);
            }
            else
                debug = false;
            while (line != null) {
                // Lines are joined with ',' so the result can be saved and later split again by
                // MajInit or EcrirefichierInit.
                if (!Cde.isEmpty ())
                    Cde += ",";
                Cde += line;
                LigneCde = line + "\r";
                ListeCommandeInit.add (LigneCde);
                line = br.readLine();
            }
            br.close();
            f.close();

        } catch (IOException e) {
        }
        // An empty or unreadable file falls back to a built-in sequence, which is then split into
        // ListeCommandeInit by MajInit.
        if (Cde.isEmpty ()) {
            Cde = "AT WS,AT E0,AT L1,AT DP,01 0C,01 0C";
            MajInit (Cde);
        }
        SeqInit = Cde;
        return Cde;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Ecrire le fichier d'initialisation OBD
    ///////////////////////////////////////////////////////////////////////////
    void EcrirefichierInit (String ChaineInit) {
        FileWriter f;
        BufferedWriter bw;
        String DossierNonInterne;

        if (Activite == null)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (Activite.getBaseContext ());
        boolean DossierExterne = prefs.getBoolean ("StockageExterne", false);
        String NomSupportExterne = prefs.getString ("NomSupportExterne", "");
        String Dossier = prefs.getString ("RepertoireStockage", "");
        if (DossierExterne)
            DossierNonInterne = NomSupportExterne + "/" + Dossier;
        else
            DossierNonInterne = "/data/data/com.zaldetor";
        try {
            f = new FileWriter (new File (DossierNonInterne, "initobd.txt"));
            bw = new BufferedWriter(f);
            String[] SCDE = ChaineInit.split(",");
            for (int i = 0; i < SCDE.length; i++) {
                // One command per line, the format LirefichierInit reads back.
                bw.write (SCDE [i] + "\r\n");
            }
            bw.close();
            f.close();

        } catch (IOException e) {
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    // Différentes fonctions de conversion du code brut lu sur l'interface OBD en valeurs
    // Elles doivent avoir la même signature à la liberté du corps près
    // octet0, octet1, octet2 et octet3 sont des entiers devant être compris entre 0 et 255
    /////////////////////////////////////////////////////////////////////////////////////////
    double fonction1 (int octet0, int octet1, int octet2, int octet3) {
        // Integer division: the result is truncated before becoming a double, for example 200
        // gives 78, not 78.4.
        return octet0 * 100 / 255;
    }

    double fonction2 (int octet0, int octet1, int octet2, int octet3) {
        return octet0 - 40;
    }

    double fonction3 (int octet0, int octet1, int octet2, int octet3) {
        // Floating-point, unlike the others: 0 gives -100.0 and 255 about 99.2.
        return (octet0 - 128) * 0.7812;
    }

    double fonction4 (int octet0, int octet1, int octet2, int octet3) {
        return octet0 * 3;
    }

    double fonction5 (int octet0, int octet1, int octet2, int octet3) {
        return octet0;
    }

    double fonction6 (int octet0, int octet1, int octet2, int octet3) {
        // Two-byte value, integer division by 4: 0x1A,0xF8 gives 6904 / 4 = 1726.
        return (octet0 * 256 + octet1) / 4;
    }

    double fonction7 (int octet0, int octet1, int octet2, int octet3) {
        // Integer division: 129 gives 64 - 64 = 0.
        return octet0 / 2 - 64;
    }

    double fonction8 (int octet0, int octet1, int octet2, int octet3) {
        // 0x01,0x2C gives 300 / 100 = 3.0, 0x01,0x2B 2.99.
        return (octet0 * 256 + octet1) / 100.0;
    }

    double fonction9 (int octet0, int octet1, int octet2, int octet3) {
        return octet0 * 256 + octet1;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Retourner le libellé associé à un PID standard OBD ou spécifique
    //////////////////////////////////////////////////////////////////////////////////////////////
    String DonneLibelle (int Indice, boolean Francais) {
        if (Francais)
            return info.get (Indice).LibelleFrancais;
        else
            return info.get (Indice).LibelleAnglais;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Retourner l'indice d'un PID dans la liste des PIDs monitorés (-1 si absent)
    //////////////////////////////////////////////////////////////////////////////////////////////
    int TrouveIndiceObd (int ValeurObd) {
        int i;
        for (i = 0; i < nb_PID; i++)
            if (PIDs [i] == ValeurObd)
                return i;
        return -1;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Retourner l'unité associé à un PID standard OBD ou spécifique
    //////////////////////////////////////////////////////////////////////////////////////////////
    String DonneUnite (int Indice) {
        return info.get (Indice).Unite;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Donner la valeur de la couleur de trace associée à un PID d'indice i dans le tableau
    //////////////////////////////////////////////////////////////////////////////////////////////
    int DonneCouleur (int Indice) {
        return info.get (Indice).couleur;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Donner le numéo de fonction de décodage associée au PID d'indice i
    //////////////////////////////////////////////////////////////////////////////////////////////
    int DonneNumeroFonction (int Indice) {
        return info.get (Indice).numfonction;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Donner le nombre d'octets de réponses associée au PID d'indice i
    //////////////////////////////////////////////////////////////////////////////////////////////
    int DonneTailleReponse (int Indice) {
        return info.get (Indice).taillereponse;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Utilitaire de conversion de la réponse brute (en ASCII) de la commande OBD. La réponse est
    // supposée être envoyée sous la forme AB CD EF ... où tout élément représente un octet en
    // hexadécimale. Le résultat est stocké dans le tableau AppData (le premier octet à
    // l'indice 0).
    //////////////////////////////////////////////////////////////////////////////////////////////
    long ConvertirChaineOBD (String Chaine, int [] AppData) {
        int i = 0;
        String [] s = Chaine.split (" ");
        int m = s.length;
        for (i = 0; i < m ; i++ ) {
            try {
                AppData [i] = Integer.parseInt (s [i], 16);
            } catch (NumberFormatException Erreur) {
                // A field that isn't hex ends the conversion: only the fields before it count.
                return i;
            }
        }
        return i;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Envoyer une commande à l'interface OBD pour obtenir les informations relatives au PID
    // (la chaine renvoyée doit être du type : XX YY ... où XX est dans [0, 7F] et YY dans [0, FF]
    // avec le caractère "espace" de séparation entre chaque "octet" et \r en terminateur
    // (en ASCII)
    ///////////////////////////////////////////////////////////////////////////////////////////////
    boolean EnvoyerCommandeOBD (int PID, OutputStream OS) {
        int NumCommande = 1; // numéro de commande OBD
        // Builds the mode-01 request as text, for example PID 0x0C gives "01 0C\r".
        byte [] data = String.format (Locale.US, "%1$02X %2$02X%3$c", NumCommande, PID, '\r').getBytes();
        if (OS != null) {
            try {
                OS.write (data);
                if (debug)
                    AjouteLigneDebug (data, 0, data.length - 1, true);
                return true;
            } catch (IOException Erreur) {}
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Lire la réponse à une commande d'information OBD et la convertir en information
    //
    // Pour éviter une longue boucle attente, on effectue seulement une tentative de lecture
    // Le code résultat indique si la lecture a réussie.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    int LectureReponseOBD (int PID, InputStream IS) {
        int valeur;
        int [] AppData = new int [256];
        // mémoriser la donnée OBD lue en réponse à la commande
        int octet0;
        int octet1 = 0;
        int octet2;
        int octet3;

        if (IS != null) {
            try {
                // Appends at nbdejalu so a reply split over several reads builds up in the same
                // buffer; at most 255 - nbdejalu bytes are read, which keeps one slot free for the
                // terminating zero written at reponse[nbdejalu].
                valeur = IS.read(reponse, nbdejalu, 255 - nbdejalu);
                if (debug && valeur > 0)
                    AjouteLigneDebug (reponse, nbdejalu, nbdejalu + valeur, false);
            } catch (IOException Erreur) {
                return ECHEC;
            }
        }
        else {
            String Valeur;
            // With no input stream, a made-up reply is built: the first command gets a 0x0C answer
            // with one random byte, the others a 0x11 answer. Each ends with the "\r\n\r\n>"
            // prompt so it goes through the same parsing as a real reply.
            if (IndiceCommandeOBD == 0)
                Valeur = String.format (Locale.US, "%1$02X %2$02X %3$02X %4$02X %5$c%6$c%7$c%8$c%9$c", 0x41, 0x0C, 0x0F, (int) (Math.random() * 255), '\r', '\n', '\r', '\n', '>');
            else
                Valeur = String.format (Locale.US, "%1$02X %2$02X %3$02X %4$c%5$c%6$c%7$c%8$c", 0x41, 0x11, (int) (Math.random() * 100), '\r', '\n', '\r', '\n', '>');
            // The simulated reply goes into the buffer at nbdejalu, where a read would put it.
            valeur = Valeur.length ();
            System.arraycopy (Valeur.getBytes (), 0, reponse, nbdejalu, valeur);
        }
        if (valeur > 0) {
            nbdejalu += valeur;
            // Toutes les commandes se terminent par cette séquence
            // (le caractère '>' est facile à repérer)
            if (reponse[nbdejalu - 1] == '>') {
                // Terminer par un caractère nul
                reponse[nbdejalu] = 0;
                // Only the bytes of this reply are turned into a string: old bytes after them
                // can't be taken for an answer.
                String chaine = new String(reponse, 0, nbdejalu);
                // "CAN ERROR" and "NO DATA" are answered with SUCCES, not ECHEC, so the caller
                // moves on to the next PID; LastValeur keeps its previous value.
                int i = chaine.indexOf ("CAN ERROR");
                if (i >= 0) {

                    nbdejalu = 0;
                    nblecturesuccessive = 0;
                    return SUCCES;
                }
                i = chaine.indexOf ("NO DATA");
                if (i >= 0) {

                    nbdejalu = 0;
                    nblecturesuccessive = 0;
                    return SUCCES;
                }
                    // Supprimer les caractères \r, \n et espaces du début
                    for (i = 0; (chaine.charAt(i) == '\r' || chaine.charAt(i) == '\n' || chaine.charAt(i) == ' ')
                            && chaine.charAt(i) != 0; i++)
                        ;
                    // Supprimer les caractères \r, \n, '>' et espaces de la fin
                    int j;
                    // Trims from the last received byte back, never past i, so an answer made only
                    // of separators still leaves a string of at least one character.
                    for (j = nbdejalu - 1; (chaine.charAt(j) == '\r' || chaine.charAt(j) == '\n' || chaine.charAt(j) == '>'
                            || chaine.charAt(j) == ' ') && j > i; j--)
                        ;
                    chaine = chaine.substring(i, j + 1);
                    nbdejalu = 0;
                    nblecturesuccessive = 0;
                    // At least three hex fields are needed: the 0x41 reply header, the echoed PID
                    // and one data byte. For example "41 0C 1A F8" gives AppData = {0x41, 0x0C,
                    // 0x1A, 0xF8} and returns 4.
                    long NbOctets = ConvertirChaineOBD(chaine, AppData);
                    if (NbOctets > 2) { // le premier élément doit être un $41
                        // A reply for another PID is rejected, so a late answer to an earlier
                        // command can't be stored under the current one.
                        if (AppData[0] == 0x41 && AppData[1] == PID) {
                            // The PID is used as an index into info, which holds MAXVALOBD entries
                            // (PIDs 0x00 to 0x15 in order), so info.get(PID) only works below
                            // MAXVALOBD.
                            if (PID >= 0 && PID < MAXVALOBD) {
                                int NumFonction = DonneNumeroFonction(PID);
                                // The reply must hold every data byte of the PID
                                if (NumFonction < 0 || NbOctets < 2 + DonneTailleReponse(PID))
                                    return ECHEC;
                                // la valeur n'est pas encore convertie, elle l'est tout de suite dans
                                // la mesure où l'on suppose toujours monitorer le même PID
                                switch (DonneTailleReponse(PID)) {
                                    case 1:
                                        octet0 = AppData[2];
                                        octet2 = 0;
                                        octet3 = 0;
                                        break;
                                    case 2:
                                        octet0 = AppData[2];
                                        octet1 = AppData[3];
                                        octet2 = 0;
                                        octet3 = 0;
                                        break;
                                    case 3:
                                        octet0 = AppData[2];
                                        octet1 = AppData[3];
                                        octet2 = AppData[4];
                                        octet3 = 0;
                                        break;
                                    case 4:
                                        octet0 = AppData[2];
                                        octet1 = AppData[3];
                                        octet2 = AppData[4];
                                        octet3 = AppData[5];
                                        break;
                                        default:
                                            octet0 = 0;
                                            octet2 = 0;
                                            octet3 = 0;
                                    }

                                // The result goes into the slot of the command being sent
                                // (IndiceCommandeOBD), not the PID number, so LastValeur follows
                                // the order of PIDs[]. A function number not listed here leaves
                                // the old value in place.
                                switch (NumFonction) {
                                    case 1:
                                        LastValeur[IndiceCommandeOBD] = fonction1(octet0, octet1, octet2, octet3);
                                        break;
                                    case 2:
                                        LastValeur[IndiceCommandeOBD] = fonction2(octet0, octet1, octet2, octet3);
                                        break;
                                    case 3:
                                        LastValeur[IndiceCommandeOBD] = fonction3(octet0, octet1, octet2, octet3);
                                        break;
                                    case 4:
                                        LastValeur[IndiceCommandeOBD] = fonction4(octet0, octet1, octet2, octet3);
                                        break;
                                    case 5:
                                        LastValeur[IndiceCommandeOBD] = fonction5(octet0, octet1, octet2, octet3);
                                        break;
                                    case 6:
                                        LastValeur[IndiceCommandeOBD] = fonction6(octet0, octet1, octet2, octet3);
                                        break;
                                    case 7:
                                        LastValeur[IndiceCommandeOBD] = fonction7(octet0, octet1, octet2, octet3);
                                        break;
                                    case 8:
                                        LastValeur[IndiceCommandeOBD] = fonction8(octet0, octet1, octet2, octet3);
                                        break;
                                    case 9:
                                        LastValeur[IndiceCommandeOBD] = fonction9(octet0, octet1, octet2, octet3);
                                        break;
                                }
                                return SUCCES;
                            } else
                                return ECHEC;
                        } else
                            return ECHEC;
                    } else
                        return ECHEC;
            }
        }
        // Every call without a complete reply counts as one attempt; after NBLECTURE (10) attempts
        // in a row the partial buffer is dropped and ECHEC is returned.
        nblecturesuccessive += 1;
        if (nblecturesuccessive >= NBLECTURE) {
            nbdejalu = 0;
            nblecturesuccessive = 0;
            return ECHEC;
        }
        else
            return NODATA;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Envoyer une commande d'initialisation à l'interface OBD parmi une liste stockée
    // en mémoire
    ///////////////////////////////////////////////////////////////////////////////////////////////
    boolean EnvoyerCommandeInit (OutputStream OS) {

        // IndiceCommandeInit starts at -1 after Init, so the caller has to move it onto a valid
        // index of ListeCommandeInit before this call.
        byte [] data = ListeCommandeInit.get(IndiceCommandeInit).getBytes();
        if (OS != null) {
            // Ecrire la chaine vers l'interface OBD
            try {
                OS.write (data);
                if (debug)
                    AjouteLigneDebug(data, 0, data.length - 1, true);
                return true;
            } catch (IOException Erreur) {}
        }
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Lire la réponse à une commande d'initialisation de l'interface OBD
    //
    // Pour éviter une longue boucle attente, on effectue seulement une tentative de lecture
    // Le code résultat indique si la lecture a réussie.
    //////////////////////////////////////////////////////////////////////////////////////////
    // Resultat résultat variable si SUCCES
    //////////////////////////////////////////////////////////////////////////////////////////
    ResultatOBD LectureReponseCommandeInit (InputStream IS) {
        int valeur;
        ResultatOBD resultat = new ResultatOBD();
        if (IS != null) {
            try {
                // Same scheme as LectureReponseOBD: partial reads build up until the '>' prompt,
                // keeping one byte free for the terminating zero.
                valeur = IS.read(reponse, nbdejalu, 255 - nbdejalu);
                if (debug && valeur > 0)
                    AjouteLigneDebug (reponse, nbdejalu, nbdejalu + valeur, false);
            } catch (IOException Erreur) {
                return resultat;
            }
        }
        else {
            // Without a stream the reply is just "OK" with no '>', so this path never returns
            // SUCCES; it gives NODATA and, after NBLECTURE calls, ECHEC.
            valeur = 2;
            System.arraycopy ("OK".getBytes (), 0, reponse, nbdejalu, valeur);
        }
        if (valeur > 0) {
            nbdejalu += valeur;
            // Toutes les commandes se terminent par cette séquence
            // (le caractère '>' est facile à repérer)
            if (reponse[nbdejalu - 1] == '>') {
                reponse[nbdejalu] = 0; // Terminer par un caractère nul
                // The counters are reset before the reply is turned into a string, so the next
                // command starts with an empty buffer. The string still covers all 256 bytes,
                // including the zero and anything after it.
                nbdejalu = 0;
                nblecturesuccessive = 0;
                resultat.Reponse = new String(reponse);
                resultat.CodeResultat = SUCCES;
                return resultat;
            }
        }
        nblecturesuccessive += 1;
        if (nblecturesuccessive >= NBLECTURE) {
            nbdejalu = 0;
            nblecturesuccessive = 0;
            // On ECHEC the caller still gets whatever partial reply came in, to show or log.
            resultat.Reponse = new String(reponse);
            resultat.CodeResultat = ECHEC;
            return resultat;
        }
        else {
            // Reponse stays unset on NODATA; it is filled only for SUCCES and ECHEC.
            resultat.CodeResultat = NODATA;
            return resultat;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Ajouter dans le fichier de débug (vérification non correction échange OBD)
    // les nouvelles données lues ou écrites vers l'interface OBD
    /////////////////////////////////////////////////////////////////////////////////
    void AjouteLigneDebug (byte [] buffer, int offset, int count, boolean Ecriture) {
        FileWriter f;
        BufferedWriter bw;
        String ChaineAjouter;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (Activite.getBaseContext ());
        boolean DossierExterne = prefs.getBoolean ("StockageExterne", false);
        String NomSupportExterne = prefs.getString ("NomSupportExterne", "");
        String Dossier = prefs.getString ("RepertoireStockage", "");
        String DossierNonInterne;
        if (DossierExterne)
            DossierNonInterne = NomSupportExterne + "/" + Dossier;
        else
            DossierNonInterne = "/data/data/com.zaldetor";
        // Créer un nom du fichier de debug différent du fichier de log normal
        String NomFichier = "obdlog" + ".txt";
        try {
            // Opened in append mode, so every exchange is added to the same obdlog.txt across
            // sessions.
            f = new FileWriter(new File(DossierNonInterne, NomFichier), true);
            bw = new BufferedWriter (f);
            // Writes a zero into the caller's buffer at index count, so count must be a valid
            // index of that buffer.
            buffer [count] = 0; // Terminer par un caractère nul
            // Decodes the whole buffer, then keeps characters offset to count - 1, so a read logs
            // only the bytes just received.
            ChaineAjouter = new String (buffer).substring(offset, count);
            if (Ecriture)
                ChaineAjouter = "\r\n\r\n" + ">>>" + ChaineAjouter;
            else
                ChaineAjouter = String.format (Locale.US, "\r\n<<<(%1$d)", count - offset) + ChaineAjouter;
            bw.write (ChaineAjouter);
            bw.close();
            f.close();
        } catch (IOException e) {
        }

    }

}
