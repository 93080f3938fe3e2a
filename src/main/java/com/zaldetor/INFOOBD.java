/*
 * Plain data holder whose package-visible fields are set only by the constructor, with no checks.
 */
package com.zaldetor;

/* --------------------------------------------------------------------------------------------------------------------
Cette classe sert à stocker l'information OBD
Cette classe comprend :
- le numero
- la couleur
- la taille de la réponse
- le libellé français
- le libellé anglais
- l'unité
- le numero de la fonction

// ------------------------------------------------------------------------------------------------------------------ */

class INFOOBD
{
	int numero,couleur,taillereponse,numfonction;
	String LibelleFrancais,LibelleAnglais,Unite;
	
	/**
	 * numfonction is the last parameter, after the unit, unlike its place in the field
	 * declaration.
	 */
	INFOOBD(int num,int coul,int taille,String LibelleFR, String LibelleUS,String Unit,int fonct)
	{
		numero=num;
		couleur=coul;	
		taillereponse=taille;
		LibelleFrancais=LibelleFR;
		LibelleAnglais=LibelleUS;
		Unite=Unit;
		numfonction=fonct;
	}
}
