/*
 * Pairs a result code with reply text; it defaults to OBD.ECHEC and an empty reply.
 */
package com.zaldetor;

class ResultatOBD 
{
	int CodeResultat;
	String Reponse;
	
	public ResultatOBD()
	{
		CodeResultat = OBD.ECHEC;
		Reponse = "";
	}
}
