/*
 * Turns a string into hex text with a reversible XOR scheme keyed by a password string, and reads
 * it back. GetKeyLong folds the password into one number. StringEncrypt XORs each character with
 * that number, a position value that steps by 789 per character and a random per-call value,
 * writing four hex digits per character and then the random value. StringDecrypt replays the same
 * steps, so both sides must use the same password.
 */
package com.belbevo.androidtool;

import android.util.Log;

import java.util.Random;

public class AIWISecurity {

	static int GetKeyLong(String sKey) 
	{
		int nKey = 59352;
		int nPosKey = 23456;

		if (sKey.length() >= 1) 
		{
			char sChars[] = sKey.toCharArray();
			for (int i = 0; i < sChars.length; i++) 
			{
				int iChar = sChars[i];
				nPosKey = (nPosKey + 789) % 60000;
				iChar = iChar ^ (nPosKey);
				nKey = (nKey + iChar) % 65000;
			}

			return nKey;
		}

		return nKey;
	}

	public static String StringEncrypt(String sKey, String sData) 
	{
		if (sData.length() > 0) 
		{
			int nPosKey = 23456;
			int nKey = GetKeyLong(sKey) % 60000;
			char sChars[] = sData.toCharArray();

			StringBuilder list = new StringBuilder();
			Random r = new Random();
			
			// nextInt may be negative, so the remainder lies between -29999 and 29999 and the
			// shift gives 1 to 59999; every operand stays below 65536, so each XOR result fits
			// four hex digits.
			int nTempKey = r.nextInt() * 12347 % 30000 + 30000;

			for (int i = 0; i < sChars.length; i++) 
			{
				nPosKey = (nPosKey + 789) % 60000;
				int iChar = sChars[i];

				iChar = iChar ^ nPosKey ^ nTempKey ^ nKey;

				String strTemp = String.format("%4s",
						Integer.toHexString(iChar)).replace(' ', '0');
				list.append(strTemp);
			}

			// the random temp key is appended as the last 4 hex digits
			String strTemp = String.format("%4s",
					Integer.toHexString(nTempKey)).replace(' ', '0');
			list.append(strTemp);

			return list.toString();
		} 
		else 
		{
			return "";
		}
	}

	public static String StringDecrypt(String sKey, String sData)
	{
		if( sData.length() <= 0 )
			return "";

		int nPosKey = 23456;
		int nKey = GetKeyLong( sKey ) % 60000;

		StringBuilder list = new StringBuilder();
		try
		{
			int nLength = sData.length()/4;
			int nTempKey = Integer.parseInt( sData.substring( sData.length()-4, sData.length() ), 16 );

			// Stops one group early because the last four digits hold the random value; a
			// two-character message is 12 digits, so nLength is 3 and two characters are decoded.
			for( int i=0 ; i<nLength-1; i++ )
			{
				nPosKey = ( nPosKey + 789 ) % 60000; 
				int iChar = Integer.parseInt( sData.substring( i*4, i*4+4 ), 16 );

				char cChar = (char) (iChar ^ nPosKey ^ nTempKey ^ nKey );
				list.append( cChar );
			}

		}
		catch( Exception e )
		{
			Log.e( "dygamezone", "AIWISecurity::StringDecrypt , Error : " + e.toString() );
			return "";
		}

		return list.toString();
	}	
}
