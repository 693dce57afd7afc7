/*
 * Clears files of one extension from a folder, leaving subfolders and other names alone.
 */
package com.belbevo.file;

import java.io.File;

public class FileManager
{
	/**
	 * deletes the files in sDir whose names end with sExt
	 * */
	public static void DeleteFilesByType(String sDir, String sExt)
	{
		File[] files = new File(sDir).listFiles();
		// listFiles gives null when sDir is not a folder or cannot be read; nothing is deleted
		// then.
		if (files == null)
		{
			return;
		}
		for (File f : files)
		{
			if (f.isFile() && f.getName().endsWith(sExt))
			{
				f.delete();
			}
		}
	}
}
