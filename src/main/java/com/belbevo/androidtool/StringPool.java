/*
 * Lazily creates one shared instance whose public key array callers read in place; getInstance
 * always returns the same object, so a change to the array is seen by every caller.
 */
package com.belbevo.androidtool;

/**
 * The keys of the texts that the lobby asks Unity for (GlobalInfo.stringpool holds the answers).
 */
public class StringPool
{
	private static StringPool _instance = null;

	public String[] stringpool = {
		"Download_GameDesc", "Btn_No", "Download_Installing", "Download_SDCardFull", "Download_MemoryCardFull",
		"Update_Title", "Update_NowVersion", "Update_NewVersion", "Update_Desc", "Btn_Sure", "Update_NoCheckDesc"
	};

	public static synchronized StringPool getInstance()
	{
		if (_instance == null)
		{
			_instance = new StringPool();
		}
		return _instance;
	}
}
