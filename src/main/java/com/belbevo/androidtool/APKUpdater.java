/*
 * Checks a server for a newer build of this app, downloads it and hands it to the package
 * installer. The constructor picks a writable save directory, preferring external storage, and
 * deletes any earlier dygameupdate.apk. IsHasNewVersion fetches a version JSON and compares it
 * with the installed version and OEM code. The APK is fetched either by DownloadGameZoneTask or by
 * a background thread that posts back to the Handler, which is created with the object, so
 * construction needs a thread with a Looper.
 */
package com.belbevo.androidtool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.belbevo.gamezone2.AsyncTask.DownloadCommon;
import com.belbevo.gamezone2.AsyncTask.DownloadGameZoneTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class APKUpdater {
	/**
	 * Must be assigned before the url-taking DownloadFile runs, since that method shows it and the
	 * completion and error paths cancel it.
	 */
	public ProgressDialog pBar;
	Context m_Context = null;
	private Handler handler = new Handler();  
	private int newVerCode = 0; 
	private String newOemCode = "000";  
	private String newVerName = ""; 
	private String m_sAPKSaveDir = "";
	boolean m_bSave2SDCARD = false;
	
	int INTENT_SETTING_CODE = 100;
	
	public APKUpdater( Context context )
	{
		m_Context = context;		
		
		m_sAPKSaveDir = Utility.PATH_APP_FILES;
		
		// 檢查 SD卡 是否已掛載
		if( Environment.getExternalStorageState().equals( android.os.Environment.MEDIA_MOUNTED ) )   // 將外儲檔案路徑寫入路徑
		{
			m_sAPKSaveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Utility.FOLDER_NAME_IN_SD_CARD;
			m_bSave2SDCARD = true;
		}					
		
		// 路徑不可寫時改用 app 內部目錄
		if( !Utility.CheckThisFilePathWriteable( m_sAPKSaveDir ) )
		{
			m_sAPKSaveDir = Utility.PATH_APP_FILES;
			m_bSave2SDCARD = false;
		}		
		
		DownloadCommon.CheckDir( m_sAPKSaveDir, "" );
		
		// 把之前下載的程式刪除
		try
		{
			File file =	new File( m_sAPKSaveDir + "/" + "dygameupdate.apk" );
			if( file.exists() )
			{
				Log.e( "File delete in APKUpdater", "file name = " + file.getAbsolutePath());
				file.delete();
			}
		}
		catch( Exception e )
		{
		}			
	}
	
	
	/**
	 * Return codes of IsHasNewVersion.
	 */
	static public int IsHaveNewVersion = 0;
	static public int IsNoNewVersion = 1;
	static public int IsFailedCheckVersion = 2;
	
	public int IsHasNewVersion() 
	{ 
		Log.i( "dygamezone" ,  "IsHasNewVersion" );
		
		int iVersionState = IsNoNewVersion;
		
		if( GetServerVerCode() )
		{
			// 取得內部版本號
			int verCode = Utility.getVerCode( m_Context );
			Log.i( "dygamezone" ,  "verCode =" + String.valueOf( verCode ) + ", oemcode = " + Config.OEM_CODE);

			// 伺服器版本較新且 OEM CODE 相同時才需要更新
			int iNewOemCode = Integer.parseInt( newOemCode );
			int iOemCode = Integer.parseInt( Config.OEM_CODE );
			if( newVerCode > verCode && iNewOemCode == iOemCode )
				iVersionState = IsHaveNewVersion;
			else
				iVersionState = IsNoNewVersion;
		}
		else
			iVersionState = IsFailedCheckVersion;
		
		return iVersionState;
	}

	
	/**
	 * Downloads the ver file named with the OEM and language suffix and expects a JSON array whose
	 * first object holds verCode, oemCode and verName as strings; an empty array still returns
	 * true and leaves the earlier values in place.
	 */
	private boolean GetServerVerCode() 
	{ 
		boolean bRtn = false;
		
		try 
		{ 
			Log.e( "dygamezone" ,  "try get server vercode" );
			String jsonFile = Config.LOBBYUPDATEURL + "ver" + getOemCodeForUrl() + ".json" ;

			Log.i( "dygamezone" ,  "GetServerVerCode with jsonFile = " +  jsonFile);

			String verjson = DownloadCommon.getContent( jsonFile );
			Log.i( "dygamezone" ,  "=======================================================================================");
			Log.i( "dygamezone" ,  "Content=\n" + verjson );
			Log.i( "dygamezone" ,  "=======================================================================================");

			Log.i( "dygamezone" ,  "getServerVerCode : ver.json = " + verjson );
			JSONArray array = new JSONArray( verjson );
			if( array.length() > 0 )
			{
				Log.i( "dygamezone" ,  "before getJSONObject(0)" );
				JSONObject obj = array.getJSONObject(0);
				Log.i( "dygamezone" ,  "after getJSONObject(0)"  );
				
				try
				{
					newVerCode = Integer.parseInt( obj.getString( "verCode" ) );
					newOemCode = obj.getString( "oemCode" );
					newVerName = obj.getString( "verName" );
				}
				catch( Exception e)
				{
					// A missing or non-numeric field resets the values and returns false, so
					// IsHasNewVersion reports IsFailedCheckVersion.
					newVerCode = -1;
					newVerName = "";
					newOemCode = "000";
					return bRtn;
				}
			}

			bRtn = true;
		} 
		catch (Exception e)
		{ 			
			Log.e( "dygamezone" ,  "APKUdater::GetServerVerCode Exception: "+ e.toString() );
		} 
		
		return  bRtn;
	}

	
	public String GetUpdateDlgDesc( boolean bForceUpdate , String sDesc )
	{
		// newVerName is only filled after IsHasNewVersion has reached the server, so call that
		// first or the new version name stays empty.
		return Utility.replaceUpdateStr( sDesc, Utility.getVerName( m_Context ), newVerName );
	}
	
	public void DownloadFile( Handler lobbyupdateandsleephandler )
	{		
		Log.e( "Run DownloadFile in APKUpdater" , "start" );
		
		DownloadGameZoneTask clsDownloadTask = new DownloadGameZoneTask( m_Context , m_sAPKSaveDir , m_bSave2SDCARD , lobbyupdateandsleephandler );
		// The APK name uses the same OEM and language suffix as the version file, so both come
		// from one build's folder on the server.
		clsDownloadTask.execute( Config.LOBBYUPDATEURL + "dygamezone" + getOemCodeForUrl() + ".apk" );		
	}
	
	protected String getOemCodeForUrl() {
		return "_" + Config.OEM_CODE + "_" + Config.LANG_CODE;
	}



	// ====================================================================
	
	void DownloadFile( final String url )
	{	

		// Shows pBar, then on a new thread streams the URL in 1 KB chunks into dygameupdate.apk;
		// success calls down and failure posts an alert with the exception text, both through
		// handler so the dialogs change on its thread.
		Log.i( "dygamezone" ,  "DownloadFile : url = " + url );	
		
		pBar.show();
		
		new Thread() 
		{ 
			public void run() 
			{ 
				HttpClient client = new DefaultHttpClient(); 
				HttpGet get = new HttpGet( url ); 
				HttpResponse response;		
				
				Log.i( "dygamezone" ,  "DownloadFile get Url =" + url );	
				
				try 
				{ 
					response = client.execute( get ); 
					HttpEntity entity = response.getEntity(); 
					entity.getContentLength(); 
					InputStream is = entity.getContent(); 
					FileOutputStream fileOutputStream = null; 
					
					if( is != null ) 
					{ 
						File file = new File( m_sAPKSaveDir , "dygameupdate.apk" );    
						Log.i( "dygamezone" ,  "Download File to " + file.getAbsolutePath() );						
						
						fileOutputStream = new FileOutputStream( file ); 
						
						byte[] buf = new byte[1024]; 
						int ch = -1; 
						int count = 0; 
						while( ( ch = is.read( buf ) ) != -1 ) 
						{ 
							fileOutputStream.write( buf, 0, ch ); 
							count += ch; 
						}    
					} 			
					
					fileOutputStream.flush(); 
					if( fileOutputStream != null ) 
					{ 
						fileOutputStream.close(); 
					}    			
					
					// 存在 app 內部目錄時，讓安裝程式可讀取此檔案
					if( !m_bSave2SDCARD )  
					{ 
						// This path names the saved file because the constructor sets
						// m_sAPKSaveDir to PATH_APP_FILES whenever m_bSave2SDCARD is false;
						// waitFor keeps the installer from opening before the mode is changed.
						Process p = Runtime.getRuntime().exec( new String[] { "chmod", "644", Utility.PATH_APP_FILES + "/dygameupdate.apk" } );
						p.waitFor();
					}
					
					down();		

				} 
				catch( Exception e ) 
				{ 
					final String sErrorMsg = e.toString();

					handler.post( new Runnable() 
					{ 
						public void run() 
						{ 
							pBar.cancel(); 
							AlertDialog dialog = new AlertDialog.Builder(m_Context).create();
							dialog.setTitle( "动游游戏大厅更新" );
							dialog.setMessage( sErrorMsg );

							dialog.setButton( "確定", 
									new DialogInterface.OnClickListener() { 
								public void onClick( DialogInterface dialog , int whichButton ) 
								{ 
								} 
							} ); 
							dialog.show(); 
						} 
					} ); 

					Log.e( "dygamezone" , "APKUpdater::Download File error." );
				} 
			} 
		}.start();				
	}
	
	protected String getDownloadPath() {
		return Environment.getDataDirectory() + "/data/com.aibelive.aiwi/";
	}

	void down() 
	{ 
		// Posted to handler because the download thread cannot touch dialogs; it closes the
		// progress bar and starts installation.
		handler.post( new Runnable() 
		{         
			public void run() 
			{         
				pBar.cancel(); 
				update(); 
			}
		} );     
	}     

	void update() 
	{ 
		// Opens the saved APK with the package-archive MIME type so the installer handles it, then
		// calls Utility.killAIWI right after starting the activity.
		Intent intent = new Intent( Intent.ACTION_VIEW );     	
		
		intent.setDataAndType( Uri.fromFile( new File( m_sAPKSaveDir , "dygameupdate.apk" ) ) , "application/vnd.android.package-archive" );    
		
		m_Context.startActivity( intent );     
		
		Utility.killAIWI();
	} 
}
