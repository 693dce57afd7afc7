/*
 * Downloads a game module zip over HTTP in the background, resuming a partial file when the server
 * honors a byte range, then unzips it into the game's save directory and reports the outcome. The
 * constructor fixes the paths and builds up to three progress dialogs. doInBackground runs
 * DownloadHttpFile and then UnZip, and onPostExecute turns the long result into 0 or -1 and may
 * notify an outside handler. The worker thread drives the dialogs through updatedialog and
 * handlerprogressdialog, and the shared setcanceled flag keeps the download dialog from being
 * shown again once it has been dismissed. stopTask may be called from another thread; it shuts
 * down the shared HTTP client to break a blocking read.
 */
package com.belbevo.gamezone2.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.belbevo.androidtool.Config;
import com.belbevo.androidtool.LogManager;
import com.belbevo.androidtool.Tool;
import com.belbevo.androidtool.Utility;
import com.belbevo.gamezone2.info.GameItem;
import com.belbevo.gamezone2.info.GlobalInfo;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The Long result is the byte count of the zip when positive. 0, -1, -2, DISK_NOT_ENOUGH and
 * MEMORY_NOT_ENOUGH each mark a different failure, and callers treat any value of zero or below as
 * failed.
 */
public class DownloadGameModuleTask extends AsyncTask<String, Integer, Long>{
	
	private GameItem m_clsGameItem = null;
	
	/**
	 * Both directory fields end up holding the same SavePath/id path, so the zip is written into
	 * the folder it is later extracted to.
	 */
	private String m_sZipFileSaveDir = "";//ZIP檔存放個路徑
	private String m_sOtherFileSaveDir = "";//沒用ZIP檔存放的 副檔名都在這裡面
	/**
	 * Chooses the free-space rule in DownloadHttpFile (twice the zip size when true, three times
	 * when false) and whether the zip's permissions are widened. This class only ever assigns
	 * false.
	 */
	boolean m_bSave2SDCARD = false;
	
	String m_sFileName = "";
	
	
	Context m_Context = null;
	
	int INTENT_INSTALL_APK_CODE = 200;
	/**
	 * These are negative so the result <= 0 failure checks in doInBackground and
	 * PrepareToInstallAPK catch them. PrepareToInstallAPK compares against them to choose which
	 * message to log.
	 */
	int DISK_NOT_ENOUGH = -100;
	int MEMORY_NOT_ENOUGH = -101;
	
	
	
	boolean m_bFirstUpdatePregress = true;
	/**
	 * True means pDialog must not be shown again. The show message handler checks it because a
	 * show message posted before a dismiss can still arrive after that dismiss.
	 */
	private boolean setcanceled = false;
	
	private String TAG = "DownloadGameModuleTask";
	
	private ProgressDialog pDialog = null;
	private ProgressDialog installDialog = null;
	private ProgressDialog preinstall = null;
	
	/**
	 * Receives what=0 or what=1 from onPostExecute and an empty message 3 from onCancelled. It
	 * stays null when the constructor gets a null handler.
	 */
	public android.os.Handler handlerToInstall = null;
	
	private boolean Sendupdategame = false;//判斷是否需要傳送訊息給handlerToInstall
	private boolean bShowDialog = false;//判斷是否顯示dialog
	
	/**
	 * Assigned anew for each download in DownloadHttpFile and shut down in its finally block.
	 * stopTask also shuts it down, so a read blocked on the network throws and the worker can
	 * return.
	 */
	HttpClient _httpClient = null;//改由外部來控制是否要停止(當Task 取消掉時)
	
	/**
	 * Must run on a thread with a Looper, because handlerprogressdialog is created during
	 * construction with no explicit Looper. A null item or a null context returns before
	 * m_clsGameItem is set, and every callback checks for that.
	 */
	public DownloadGameModuleTask(GameItem clsGameItem 
    		, android.content.Context clsContent
    		, android.os.Handler handler
    		,boolean needupdategame
    		,boolean ShowDialog)
	{
		
		if(clsGameItem == null)
		{
			Log.e("dygamezone", "DownloadGameModuleTask::DownloadGameModuleTask , GameItem == null");
			return ;
		}
		
		if(clsContent == null)
		{
			Log.e("dygamezone", "DownloadGameModuleTask::DownloadGameModuleTask , context == null");
			return ;
		}
		
		if(handler == null)
		{
			Log.e("dygamezone", "DownloadGameModuleTask::DownloadGameModuleTask , handler == null");
		}else{
			handlerToInstall = handler;
		}
		
		bShowDialog = ShowDialog;
		Sendupdategame = needupdategame;
		m_Context = clsContent;
		m_clsGameItem = clsGameItem;
		// The item is published globally as the game currently downloading before the id check,
		// which can still abort construction.
		GlobalInfo.getInstance().nowDownloadingGame = m_clsGameItem;
		
		// NewGameID wins when it is present; otherwise GameID is converted. An empty result aborts
		// with no directories and no dialogs created.
		String newgameid = clsGameItem.NewGameID;
		if( newgameid.compareTo("") == 0)
			newgameid = Tool.convert2IntGameID(clsGameItem.GameID);
		
		if( newgameid.compareTo("") == 0)
		{
			Log.e("dygamezone", "DownloadGameModuleTask::DownloadGameModuleTask , newgameid == null");
			return ;
		}
		
		m_sOtherFileSaveDir = clsGameItem.SavePath + "/" 
							+ newgameid;		
		
		Log.i(TAG, "m_sOtherFileSaveDir is " + m_sOtherFileSaveDir);
		File cf1 = clsContent.getCacheDir();
		String path =cf1.getAbsolutePath();
		
		m_sZipFileSaveDir = m_sOtherFileSaveDir ;
		if( Utility.CheckThisFilePathWriteable(m_sZipFileSaveDir) == false )
		{//判斷 unzip這個可以寫入
			m_sZipFileSaveDir = m_sOtherFileSaveDir ;
			m_bSave2SDCARD = false;
		}
		
		// The zip name always comes from the raw GameID, even when the directory uses NewGameID.
		m_sFileName = clsGameItem.GameID + ".zip";
		
		//for 文字池 stringpool

		String downloadgamedesc = "Download_GameDesc none";
		String btn_no = "btn no none";
		String Installing = "Installing none";
		
		Log.e("m_sOtherFileSaveDir","m_sOtherFileSaveDir = "+m_sOtherFileSaveDir);
		// The placeholder texts stay in place unless the string pool has finished loading.
		if(GlobalInfo.getInstance().stringpoolfinish){
			downloadgamedesc = GlobalInfo.getInstance().stringpool.get("Download_GameDesc");	
			btn_no = GlobalInfo.getInstance().stringpool.get("Btn_No");
			Installing = GlobalInfo.getInstance().stringpool.get("Download_Installing");
		}
		Log.e("字串","downloadgamedesc = "+downloadgamedesc);
		Log.e("字串","btn_no = "+btn_no);
		Log.e("字串","Installing = "+Installing);
		
		//check dir and create
		DownloadCommon.CheckDir(m_sZipFileSaveDir, "");
		// The directories are created here, before any file is written into them.
		DownloadCommon.CheckDir(m_sOtherFileSaveDir, "");
		
		if(bShowDialog){
			// doInBackground later replaces installDialog's max with the zip's entry count, so its
			// bar counts files rather than percent.
			installDialog = new ProgressDialog(clsContent);

			installDialog.setMessage(Installing);//"正在安裝檔案\n請稍後..."
			installDialog.setIndeterminate(false);
			installDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			installDialog.setMax(100);
			installDialog.setCancelable(false);
			// preinstall is shown only by message 3 to handlerprogressdialog. The null formats
			// hide the number and percent labels on its indeterminate bar.
			preinstall = new ProgressDialog(clsContent);
			preinstall.setMessage(Installing);//"正在安裝檔案\n請稍後..."
			preinstall.setIndeterminate(true);
			preinstall.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			preinstall.setMax(100);
			preinstall.setProgressNumberFormat(null);
			preinstall.setProgressPercentFormat(null); 
			preinstall.setCancelable(false);
			
			pDialog = new ProgressDialog(clsContent);
			pDialog.setMessage(downloadgamedesc);
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Dismissing pDialog with the back key or the negative button calls cancel(true).
			// DownloadHttpFile notices this through isCancelled after its next read.
			pDialog.setCancelable(true);
			pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, btn_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cancel(true);
				}
			});
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface arg0) {
					cancel(true);
				}
				
			});
		}
	}
	/**
	 * Returns the answer from AsyncTask.cancel, or false if cancel or the shutdown throws.
	 * Shutting down the connection manager makes a blocked read throw, so the worker returns -1
	 * instead of waiting for data.
	 */
	public boolean stopTask(){//能在別的thread呼叫的OK
		boolean bRtn = false;
		try{
			bRtn = cancel(true);
			if(_httpClient!=null)
				_httpClient.getConnectionManager().shutdown();
		}catch(Exception e)
		{
			bRtn = false;
			e.printStackTrace();
		}
		
		return bRtn;
	}
	@Override
	protected Long doInBackground(String... sUrls) {
		
		if(m_clsGameItem == null)
		{
			Log.e("dygamezone", "DownloadGameModuleTask::doInBackground , m_clsGameItem == null");
			return 0L;
		}
		
		// Clearing setcanceled lets the first progress message show the download dialog.
		m_bFirstUpdatePregress = true;
		setcanceled = false;
		
		// Only the first URL is used.
		long lFileLength = DownloadHttpFile(sUrls[0]);
		
		Log.e("dygamezone", "DownloadGameModuleTask::doInBackground , DownloadHttpFile == " + lFileLength);
		
		// Every DownloadHttpFile failure (0, -1 and the two space codes) passes straight through
		// to onPostExecute unchanged.
		if(lFileLength <= 0)
		{//下載失敗
			Log.e("dygamezone", "DownloadGameModuleTask::doInBackground , lFileLength <= 0");
			Log.e(TAG, "returned doinbackground lFileLength = " + lFileLength);
			if(bShowDialog){
				installDialog.dismiss();
			}
			return lFileLength;
		}
		
		Log.e(TAG, "do unzip start");
		// The zip just written is extracted into the same directory. The entry count sizes
		// installDialog's bar.
		UnZip clsUnZip = new UnZip(	m_sZipFileSaveDir + "/" + m_sFileName, "", m_sOtherFileSaveDir);
		int count = clsUnZip.CheckUnZipFileCount(false);

		if(bShowDialog){
			installDialog.setMax(count);
		}
		
		// Message 2 shows installDialog on the handler's thread. The one-second sleep gives it
		// time to appear before DoUnZip starts moving its progress.
		handlerprogressdialog.sendEmptyMessage(2);
		try {
			Log.e(TAG, "Thread sleep 1 sec after called process");
			Thread.sleep(1000);
			Log.e(TAG, "Thread sleep finish");
		} catch (InterruptedException e) {
		    // Restores the interrupt status, which cancel(true) sets on the worker, so later
		    // checks can still see it.
		    Thread.currentThread().interrupt();
		}

		int iRtn = clsUnZip.DoUnZip(installDialog,bShowDialog);

		
		if(bShowDialog){
			if (installDialog != null){
				installDialog.dismiss();
				installDialog = null;
			}
		}
		Log.e(TAG, "do unzip finish doinbackground");
		
		// A nonzero result from DoUnZip means failure. The zip is deleted so the next attempt
		// downloads from scratch instead of resuming from the bad file.
		if(iRtn != 0)
		{ //解壓失敗
			Log.e("dygamezone", "DownloadGameModuleTask::doInBackground , UnZip Failed, delete file");
			
			try{
				File del = new File(m_sZipFileSaveDir + "/" + m_sFileName);
				if(del.exists())
				{
					del.delete();
				}
			}catch(Exception e)
			{
				
			}
			return -2L;
		}
		else
		{
			
				try{
					Log.e(TAG, "Process exec 777 start path is = "+Config.This_time_install_apk_path);
					
					
					// An empty or missing path is only logged. The permission calls below still
					// run, and on a missing file they just return false.
					if( Config.This_time_install_apk_path.compareTo("") == 0 ){
						Log.e(TAG, "This_time_install_apk_path is empty");
					}
					File f = new File(Config.This_time_install_apk_path);
					if(!f.exists()){
						Log.e(TAG, "apk file not exist");
					}


					// Makes the file readable and executable by every user but writable only by
					// its owner.
					f.setReadable(true, false);
					f.setWritable(true, true);
					f.setExecutable(true, false);

			        Log.e (TAG, "Process wait for start");
			        
				}catch(Exception e){
					Log.e("dygamezone", "UnZip::DoUnZip , chmod failed : " +e.toString());
				}

				try {
					Log.e(TAG, "Thread sleep 1 sec after called process");
					Thread.sleep(1000);
					Log.e(TAG, "Thread sleep finish");
				} catch (InterruptedException e) {
				    Thread.currentThread().interrupt();
				}
				Log.e(TAG, "DownloadGameModuleTask lFileLength = "+ lFileLength);
				Log.e(TAG, "doInBackground returning filelength = "+lFileLength);
				// Success returns DownloadHttpFile's byte count, which includes bytes kept from an
				// earlier partial file.
				return lFileLength;
			}
	}

	@Override
	protected void onPreExecute() {
		Log.e("running ","here");
		if(m_clsGameItem == null)
		{
			Log.e("dygamezone", "DownloadGameModuleTask::onPreExecute , m_clsGameItem == null");
			return ;
		}
		if(bShowDialog){
		}
	}

	@Override
	protected void onProgressUpdate(Integer... args) {
		// Mirrors updatedialog: once the bar reaches its max, the download dialog is dismissed,
		// marked so it is not shown again, and replaced with an indeterminate, non-cancelable
		// dialog showing the Installing text.
		super.onProgressUpdate(args);
		
		String Installing = "installing none";
		if(GlobalInfo.getInstance().stringpoolfinish){
			Installing = GlobalInfo.getInstance().stringpool.get("Download_Installing");
		}
		Log.e("字串","Download_Installing = "+Installing);
		
		if(m_clsGameItem == null)
		{
			Log.e("dygamezone", "DownloadGameModuleTask::onProgressUpdate , m_clsGameGalleryItem == null");
			return ;
		}
		
		int iValue = args[0];
		
		if(bShowDialog){
			if(pDialog != null)
			{
				pDialog.setProgress(iValue);
				if(iValue >= pDialog.getMax())
				{
					pDialog.dismiss();
					setcanceled = true;
					pDialog = new ProgressDialog(m_Context);
					pDialog.setMessage(Installing);//"正在安裝檔案\n請稍後..."
					pDialog.setIndeterminate(true);
					pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pDialog.setCancelable(false);
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Long result)
	{
		Log.e(TAG, "onPostExecute = "+result);
		// This returns 0 only when the item exists and the result is positive; every other case
		// gives -1.
		int ret = PrepareToInstallAPK(result);
		
		// The outside handler is notified only when the global isTCLDownload flag and the caller's
		// needupdategame flag are both set. what=0 carries GameID on success, and what=1 carries
		// PackageName on failure.
		if(GlobalInfo.getInstance().isTCLDownload&&Sendupdategame){
			if(ret == 0){
	    		Message msg = new Message();
	    		msg.what = 0;
	    		Bundle bundle = new Bundle();
				bundle.putString("GameID",m_clsGameItem.GameID); 
				Log.e(TAG, "GameID is "+ m_clsGameItem.GameID);
				msg.setData(bundle);
				handlerToInstall.sendMessage(msg);
			}else {
				Message msg = new Message();
				msg.what = 1;
				Bundle bundle = new Bundle();
				bundle.putString("PackageName", m_clsGameItem.PackageName); 
				Log.e(TAG, "PackageName is "+ m_clsGameItem.PackageName);
				msg.setData(bundle);
				handlerToInstall.sendMessage(msg);
			}
		}
		Log.e(TAG, "PrepareToInstallAPK = "+ret);
        HideProgressBar();
	}

	/**
	 * Starts no install. It dismisses the dialogs, logs the localized reason for the two space
	 * codes, and maps the result to 0 when positive or -1 otherwise; for example, -101 logs the
	 * Download_MemoryCardFull text and returns -1.
	 */
	private int PrepareToInstallAPK(Long result){
		int ret = -1;
		Log.i("dygamezone",
				"DownloadGameModuleTask::onPostExecute ,downloaded " + result
						+ " bytes");
		
		String downloadsdcardfull = "Download_SDCardFull none";
		String downloadmccardfull = "Download_MemoryCardFull none";
		
		if(GlobalInfo.getInstance().stringpoolfinish){
			downloadsdcardfull = GlobalInfo.getInstance().stringpool.get("Download_SDCardFull");	
			downloadmccardfull = GlobalInfo.getInstance().stringpool.get("Download_MemoryCardFull");		
		}
		if(bShowDialog){
			if(pDialog != null)
			{
				setcanceled = true;
				pDialog.dismiss();
			}
		}else{
			setcanceled = true;
		}
		if (m_clsGameItem == null) {
			Log.e("dygamezone",
					"DownloadGameModuleTask::onPostExecute , m_clsGameGalleryItem == null");
			HideProgressBar();
			
			if(bShowDialog){
				if (installDialog != null){
					installDialog.dismiss();
					installDialog = null;
				}
			}
		}
		else {
			if (result <= 0) {
				
				if (result == DISK_NOT_ENOUGH)
				{//SDCARD空間不足無法安裝
					Log.i(TAG, 
							downloadsdcardfull);			
				}else if (result == MEMORY_NOT_ENOUGH)
				{
					Log.i(TAG, 
							downloadmccardfull);			
				}
				HideProgressBar();
				
				Log.e("dygamezone",
						"DownloadGameModuleTask::onPostExecute , result <= 0");
				
				if(bShowDialog){
					if (installDialog != null){
						installDialog.dismiss();
						installDialog = null;
					}
				}
			}
			else {
				if(bShowDialog){
					if (installDialog != null){
						installDialog.dismiss();
						installDialog = null;
					}
				}
				ret = 0;
			}
		}
		return ret;
	}
	
    /**
     * Created in a field initializer, so it is bound to the Looper of the thread that constructs
     * the task. The worker thread posts here so that dialogs are shown on that thread.
     */
    private Handler handlerprogressdialog = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        		case 1:  
        			if(bShowDialog){
        				ProgressDialog clsDialog = pDialog;//the worker thread may replace or null pDialog meanwhile
        				if (clsDialog != null) {
        					// A value of 100 never shows the dialog. updatedialog only posts
        					// values below 99 anyway.
        					if(msg.getData().getInt("iValue")!=100)
        						if (!clsDialog.isShowing() && !setcanceled) {
        							Log.e("pDialog","show");
        							clsDialog.show();							
        						}
        				}
        			}
        		break;
        		case 2:

        			if(bShowDialog){
        				if (installDialog != null){
        					// Progress is set to 1 before the dialog is shown.
        					installDialog.setProgress(1);
        					installDialog.show();	
        				}
        			}
        		break;
        		
        		case 3:
        			if(bShowDialog){
						if (preinstall != null) {
							preinstall.show();
						}
        			}
        			break;
        	}
        	super.handleMessage(msg);
        }
	};

	@Override
	protected void onCancelled() {
		Log.e("dygamezone", "DownloadGameModuleTask::onCancelled()");
		if(bShowDialog){
			if(pDialog != null)
			{
				pDialog.dismiss();
				setcanceled = true;
			}	
		}else{
			setcanceled = true;
		}
		
		handlerToInstall.sendEmptyMessage(3);
	}
	
	private void HideProgressBar(){
	}	

	////////////////////////////
	private long DownloadHttpFile(String sURL)
	{
		
		// URLs are rejected before any network work: null, empty, a scheme other than http or
		// https, or a path not ending in .zip (case-insensitive) all return 0.
		if(sURL == null)
		{
			Log.e("dygamezone", "DownloadGameModuleTask::DownloadHttpFile , sURL == null");
			return 0;
		}
		
		if(sURL.length() <= 0)
		{
			Log.e("dygamezone", "DownloadGameModuleTask::DownloadHttpFile , sURL.length() <= 0");
			return 0;
		}
		if( !sURL.toLowerCase().startsWith("http://") && !sURL.toLowerCase().startsWith("https://") )
		{
			Log.e("dygamezone", "DownloadGameModuleTask::DownloadHttpFile , sURL is neither http:// nor https:// , sURL = " + sURL);
			return 0;
		}
		
		if( !sURL.toLowerCase().endsWith( ".zip" ) )
		{
			Log.e("dygamezone", "DownloadGameModuleTask::DownloadHttpFile , sURL.toLowerCase().endsWith(.zip) == false , sURL = " + sURL);
			return 0;
		}	
		
		// A new client is made for each call. Keeping it in the field lets stopTask reach it.
		_httpClient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(sURL);

		// Progress 0 posts a show message, so the download dialog appears before the connection is
		// made.
		updatedialog( 0 );
		
		android.util.Log.i("dygamezone",
				"DownloadGameModuleTask::DownloadHttpFile, sUrl =" + sURL);
		
		HttpResponse response;
		InputStream is = null;
		RandomAccessFile fileOutputStream = null;

		try {

			long lDownFileLength = 0;
			long lTotalFileLength = 0;
			boolean bIsResumeDownload = false;
			long lResumeStartBytes = 0;
			
			File clsOutputFile = new File(m_sZipFileSaveDir, m_sFileName);
			Log.i(Config.LOGTag, "File input place "+clsOutputFile.getAbsolutePath());
			// For example, a 5000-byte partial file sends "Range: bytes=4999-", and writing later
			// seeks to 4999, so the last kept byte is overwritten by the first byte the server
			// sends.
			if( clsOutputFile.exists() )
			{
				lDownFileLength = clsOutputFile.length();
				if(lDownFileLength > 0)
				{//-1是限定下載範圍用的，否則在clsOutputFile.length() -1 下下來已經是完整檔，檔又爛了
					bIsResumeDownload = true;
					lResumeStartBytes = lDownFileLength - 1;
					httpget.addHeader("Range", "bytes=" + lResumeStartBytes + "-");
				}
			}
			
			//--- 在 down 新檔時 把其他的刪掉
			File dir_tmp = new File(m_sZipFileSaveDir);
			// Everything in the directory except the zip and an entry named exactly ver_ is
			// deleted. Because this is also the unzip target, files from an earlier install are
			// removed too; non-empty subdirectories survive, since File.delete fails on them.
			String[] FileList_tmp = dir_tmp.list();
			
            int cn = 0;
            if( FileList_tmp != null && FileList_tmp.length != 0 ){
                    for(cn = 0; cn < FileList_tmp.length; cn++){
                            if( FileList_tmp[cn].compareTo(m_sFileName) == 0 || FileList_tmp[cn].compareTo("ver_") == 0)
                                    continue;
                            else
                            {
                            	File deletefile = new File(m_sZipFileSaveDir, FileList_tmp[cn]);
                            	Log.i(Config.LOGTag, "cause downloading new Module delete file " + deletefile.getName());
                            	deletefile.delete();
                            	Log.i(Config.LOGTag, "delete file " + FileList_tmp[cn] + " finish");
                            }
                            		
                    }
            }
            //-----------------------------------------------------------
			
			response = _httpClient.execute(httpget);
			int iResponseCode = response.getStatusLine().getStatusCode();
			Log.i(TAG, "response code is "+iResponseCode);
			// A 416 reply is let through. It only follows a Range request, so it falls into the
			// non-206 branch, which deletes the partial file and downloads again without the
			// header.
			if(iResponseCode >= 400 && iResponseCode != 416)//416 = Range 超出檔案大小，交給下面重新下載
			{//400以上都是請求失敗
				Utility.toast(GlobalInfo.getInstance().MainAct, "系统发生错误!!!(错误代码：" + iResponseCode + ")", Toast.LENGTH_LONG );
				return 0;
			}
			
			// 206 means the server honored the range. lTotalFileLength keeps the bytes already on
			// disk, so progress counts on from there.
			if(bIsResumeDownload)
			{
				if(response.getStatusLine().getStatusCode() == 206)//206 = 伺服器接受分段下載
				{
					bIsResumeDownload = true;
					lTotalFileLength = lDownFileLength;
				}else{
					//非206的，把原本的File砍掉，整個重下
					bIsResumeDownload = false;
					if(clsOutputFile.exists())
					{
						clsOutputFile.delete();
					}
					//把剛才新增的header拿掉，以免重新下載時又要求byte range範圍
					httpget.removeHeaders("Range");
					response = _httpClient.execute(httpget);
				}
			}
			
			HttpEntity entity = response.getEntity();
			
			// A 206 reply's content length counts only the remaining bytes, and it is -1 when
			// unknown.
			long lLength = entity.getContentLength();
			long lFileLength = lLength;
			android.util.Log.i( "dygamezone", "DownloadGameModuleTask::FileSize = " + lLength);
			
			Log.i(TAG,"SDCARD = "+m_bSave2SDCARD + " SIZE_FREE_SD_CARD = " + calcFreeSizeByPath(Environment.getExternalStorageDirectory().getAbsolutePath()) +
					" SIZE_FREE_ROM = " +  calcFreeSizeByPath(m_Context.getFilesDir().getAbsolutePath()));

			//剩餘空間放不下zip檔與解壓後的檔案，就不下載
			if(m_bSave2SDCARD)
			{
				if(lFileLength+lFileLength >= calcFreeSizeByPath(m_sZipFileSaveDir) ){
					return DISK_NOT_ENOUGH;
				}
			}
			else if((lFileLength+2*lFileLength) >= calcFreeSizeByPath(m_sZipFileSaveDir) )
			{
				Log.i(TAG, "MEMORY_NOT_ENOUGH");
				return MEMORY_NOT_ENOUGH;		
			}
			
			// The total becomes kept bytes plus remaining bytes. With 5000 bytes kept and a
			// 3001-byte reply, lFileLength is 8001, and lDownFileLength runs from 5000 to 8001;
			// both are one over the file's real size because byte 4999 is written twice.
			if(lTotalFileLength > 0 )
				lFileLength += lTotalFileLength;
			
			android.util.Log.i( "dygamezone", "DownloadGameModuleTask::FileSize = " + lFileLength);
			
			is = entity.getContent();
			if (is == null) {
				Log.e("dygamezone",
						"DownloadGameModuleTask::DownloadHttpFile , is == null");
				return 0;
			}
			lDownFileLength = lTotalFileLength;
			
			if(bIsResumeDownload == false)
			{
				Log.i("dygamezone", "DownloadGameModuleTask::DownloadHttpFile , save File to " + clsOutputFile.getAbsolutePath());
			}else{
				Log.i("dygamezone", "DownloadGameModuleTask::DownloadHttpFile , save File to " + clsOutputFile.getAbsolutePath() +
						" , resume from " + lResumeStartBytes + "byte");
			}
			
			// Mode "rw" keeps the existing contents for a resume. A fresh download writes from
			// offset 0.
			fileOutputStream = new RandomAccessFile(clsOutputFile, "rw");
			Log.i(TAG, "fileOutputStream newed");
			if(bIsResumeDownload)
			{
				fileOutputStream.seek(lResumeStartBytes);
			}
			
			byte buf[] = new byte[1024];
			Log.i(TAG, "fileOutputStream writing");
			do {
				int numread = is.read(buf);
				if (numread == -1) {
					Log.i(TAG, "fileOutputStream writing finish");
					break;
				}
				// Checked after each read and before the write. A cancel closes the file and
				// returns 0, leaving the partial file in place so the next run can resume it.
				if (isCancelled()){
					if(fileOutputStream != null)
						fileOutputStream.close();
					Log.i(TAG, "fileOutputStream writing closed");
					return 0;
				}
				
				fileOutputStream.write(buf, 0, numread);
				lDownFileLength += numread;
				
				// The last chunk is not reported, so updatedialog never receives the exact total.
				// For example, 4000 of 8001 bytes gives (400000 / 8001) = 49 percent.
				if(lDownFileLength != lFileLength)
				{
					updatedialog((int)((lDownFileLength*100)/lFileLength));//updatedialog可以在改子執行緒
			    	
				}
			} while (true);
			

			// Only a complete transfer whose percent equals the bar's max of 100 dismisses pDialog
			// and drops it here. setcanceled is cleared at the same time.
			if(bShowDialog){
				if(lDownFileLength==lFileLength)				
				if((int)((lDownFileLength*100)/lFileLength) == pDialog.getMax())
				{
					Log.e(TAG, "dialog dismissing");
					setcanceled = false;
					pDialog.dismiss();
					pDialog = null;	
				}
			}

			Log.e(TAG, "unzip dialog open");
			if(fileOutputStream != null)
				fileOutputStream.close();
			Log.e(TAG, "fileOutputStream close");
			
			// The zip gets the same widened permissions as the apk: readable and executable by
			// all, writable only by its owner.
			if(m_bSave2SDCARD == false)
			{	//開放檔案的讀寫執行權限
				Log.e(TAG, "None SDCARD use chmod 777");
				clsOutputFile.setReadable(true, false);
				clsOutputFile.setWritable(true, true);
				clsOutputFile.setExecutable(true, false);
				Log.e(TAG, "None SDCARD use chmod 777 process waitfor finish");
			}
			Log.e(TAG, "DownloadHttpFile finish");
			return lDownFileLength;

		} catch (Exception e) {
			Log.e(TAG, "Line 619 DownloadGameModuleTask ::::  " +  e.toString());
			// A full disk is detected from the exception's message text and reported with the
			// localized memory-full toast.
			if(e.toString().contains("No space left on device"))
			{
				Utility.toast(m_Context, 
						GlobalInfo.getInstance().stringpool.get("Download_MemoryCardFull"), 
						Toast.LENGTH_LONG);
			}
			
			if(bShowDialog){
				pDialog.dismiss();
				pDialog = null;
			}
			LogManager.Debug("dygamezone", "DownloadGameModuleTask::DownloadHttpFile , error.");
			Log.e(TAG, "DownloadHttpFile finish");
			return -1;
		}
		finally
		{
			try
			{
				if(fileOutputStream != null)
					fileOutputStream.close();
			}catch(Exception e)
			{
			}
			// This runs on every exit from the try block, including the early returns inside it,
			// so each client is always shut down.
			_httpClient.getConnectionManager().shutdown();
		}

	}
	
	/**
	 * Runs on the worker thread. Showing the dialog is handed to handlerprogressdialog, while the
	 * progress value is set directly on the dialog.
	 */
	private void updatedialog(int iValue){
		if(m_clsGameItem == null)
		{
			Log.e(Config.LOGTag, "DownloadGameModuleTask::onProgressUpdate , m_clsGameGalleryItem == null");
			return ;
		}
		//for 文字池 stringpool
		String Installing = "installing none";
		
		if(GlobalInfo.getInstance().stringpoolfinish){
			Installing = GlobalInfo.getInstance().stringpool.get("Download_Installing");
		}	
		
		if(bShowDialog){
			if(pDialog != null)
			{//不在主執行緒時不直接顯示dialog，所以把顯示動作丟給handler
				
				// For example, 98 posts a show message; 99 and above do not.
				if (iValue < 99 ){
					Bundle mBundle=new Bundle();
					Message msg = new Message();
					mBundle.putInt("iValue", iValue);
					msg.setData(mBundle);
					msg.what = 1;
					handlerprogressdialog.sendMessage(msg);
				}
				
				pDialog.setProgress(iValue);
				
				if(iValue >= 99){Log.e(TAG,"iValue"+iValue);}
				
				// At the max, the download dialog is swapped for an indeterminate Installing
				// dialog. setcanceled keeps any late show message from bringing the old one back.
				if(iValue >= pDialog.getMax())
				{

					Log.e(TAG,"pDialog.getMax");
					pDialog.dismiss();
					setcanceled = true;
					
					pDialog = new ProgressDialog(m_Context);
					pDialog.setMessage(Installing);//"正在安裝檔案\n請稍後..."
					pDialog.setIndeterminate(true);
					pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pDialog.setCancelable(false);
				}
						
			}
		}
	}
	
	/**
	 * Returns -1 when the file is missing, -2 when the checks throw, and 0 once the installer
	 * activity has been started. The three permission checks are only logged.
	 */
	int InstallAPK(String sFilePath){
		Log.e(TAG, "InstallAPK");
		try
        {
			File f = new File(sFilePath);
			if(f.canWrite()== false){
				Log.e(TAG, sFilePath+"  this file can't write");	
			}
			if(f.canRead()== false){
				Log.e(TAG, sFilePath+"  this file can't read");
			}
			if(f.canExecute()== false){
				Log.e(TAG, sFilePath+"  this file can't execute");
			}
			
        	if( (new File(sFilePath)).exists() == false)
        	{
        		Log.e(TAG, " %1   无法开启，请重新下载!");
        		return -1;
        	}
        }catch(Exception e)
		{
			Log.e(TAG, e.toString());
			return -2;
		}
		Log.e(TAG, "Installing APK from FilePath " + sFilePath);
		// ACTION_VIEW with the apk MIME type hands the file to the system installer.
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context, not from an Activity.
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setDataAndType(Uri.fromFile(new File(sFilePath)),
				"application/vnd.android.package-archive");
		Log.e(TAG, "使用getapplication context");
		m_Context.getApplicationContext().startActivity(installIntent);
		return 0;
	}
	
	/**
	 * The block size and block count are multiplied as longs so large volumes don't overflow an
	 * int: 4096-byte blocks × 1,000,000 available is 4,096,000,000 bytes, above the int range.
	 * Returns 0 when StatFs throws, for example on a missing path; mbAvailable is only logged.
	 */
	private long calcFreeSizeByPath(String apathSD){
		long freeSizeSD = 0;
		long mbAvailable = 0;
		try {
		        StatFs stat = new StatFs(apathSD);
		        freeSizeSD = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		        mbAvailable = freeSizeSD / (1024 * 1024);
		} catch (Exception e) {
		        e.printStackTrace();
		}
		Log.i(TAG, "Free Size="+freeSizeSD+"(Bytes),"+mbAvailable+"(M), path="+apathSD);
		return freeSizeSD;
	}
	
}
