/*
 * Unpacks a zip file into an output folder with java.util.zip.ZipFile and can step a
 * ProgressDialog as it goes. CheckUnZipFileCount opens the zip once to count entries, so a caller
 * can size the dialog's maximum, and DoUnZip opens it again to write the files. The two share only
 * the paths fixed in the constructor, and counting with bCountFolders false matches DoUnZip, which
 * steps the dialog for files only.
 */
package com.belbevo.gamezone2.AsyncTask;

import android.app.ProgressDialog;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a game module zip into a folder. Zips with a password are not supported (callers pass "").
 */
public class UnZip
{
	private String m_sZipPath;
	private String m_sOutDir;

	public UnZip(String sZipPath, String sPassword, String sOutDir)
	{
		m_sZipPath = sZipPath;
		m_sOutDir = sOutDir;
	}

	/**
	 * Counts the zip's entries: its files, and its folders too when bCountFolders.
	 * DoUnZip advances the progress once per file. A missing or broken zip counts 0.
	 */
	public int CheckUnZipFileCount(boolean bCountFolders)
	{
		int iCount = 0;
		try (ZipFile zip = new ZipFile(m_sZipPath))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				// Example: a zip with two folder entries and five files counts 5 when
				// bCountFolders is false and 7 when it is true.
				if (!entries.nextElement().isDirectory() || bCountFolders)
				{
					iCount++;
				}
			}
		}
		catch (IOException e)
		{
			Log.e("dygamezone", "UnZip::CheckUnZipFileCount , " + e.toString());
		}
		return iCount;
	}

	/**
	 * Extracts every entry into the out folder, making folders as needed; when bShowDialog the dialog's progress
	 * goes up by one per file.
	 * @return 0 on success, -1 when the zip is missing or broken or a file cannot be written
	 */
	public int DoUnZip(ProgressDialog dialog, boolean bShowDialog)
	{
		try (ZipFile zip = new ZipFile(m_sZipPath))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			byte[] buffer = new byte[8192];
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				File out = new File(m_sOutDir, entry.getName());
				if (entry.isDirectory())
				{
					out.mkdirs();
					continue;
				}
				// Creates the parent folders even when the zip has no entry for them, since an
				// entry such as a/b.txt can come before a/ or without it.
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out))
				{
					int iRead;
					while ((iRead = in.read(buffer)) > 0)
					{
						os.write(buffer, 0, iRead);
					}
				}
				if (bShowDialog)
				{
					dialog.incrementProgressBy(1);
				}
			}
		}
		catch (IOException e)
		{
			Log.e("dygamezone", "UnZip::DoUnZip , " + e.toString());
			// Files written before the failing entry stay on disk; the caller only sees -1.
			return -1;
		}
		return 0;
	}
}
