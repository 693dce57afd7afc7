/*
 * Starts and binds DYService, then acts as the single gateway between the app and that remote
 * service: it wraps its calls, sets up the hotspot, Bluetooth and QR content used to pair devices,
 * and loads and launches game modules. getInstance must come first, and initQRCode only succeeds
 * once onServiceConnected has stored the binder proxy. After init, broadcasts from the service
 * reach receiverDYService, pass through HandleMessage for the in-game login case, and are then
 * forwarded to every handler registered with addHandler2LibInterface. playGame loads a module and
 * remembers the game's activity for OpenGameByUnity. release undoes all of this and clears the
 * singleton so a later getInstance builds a fresh one.
 */
package com.belbevo.androidtool;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.belbevo.gamezone2.DYService;
import com.belbevo.gamezone2.IRemoteService;
import com.belbevo.gamezone2.Interface.LibInterface;
import com.belbevo.gamezone2.info.GameItem;
import com.belbevo.gamezone2.info.GlobalInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EntryPoint
{
	/**
	 * Sent by SendTaskMsg as empty messages to the handler given to initQRCode: CREATING_HOTSPOT
	 * just before the hotspot is created, FINISH_INIT once the QR code exists.
	 */
	public static int FINISH_INIT = 1;
	public static int CREATING_HOTSPOT = 2;
	/**
	 * Player indexes accepted by getQRCode; each maps to one QRCodeContent getter, and only
	 * indexes below Config.SETTED_DEVICES_NUM are looked up.
	 */
	public static int P1 = 0;
	public static int P2 = 1;
	public static int P3 = 2;
	public static int P4 = 3;
	
	private Context context = null;
	/**
	 * Created lazily by getInstance and set back to null by release, so the next getInstance after
	 * release runs the constructor again and restarts the service.
	 */
	private static EntryPoint _instance = null;
	/**
	 * Stored by initQRCode before setup starts; while it is null, SendTaskMsg drops its messages.
	 */
	private Handler handlerEnd = null;
	/**
	 * Set only once a non-empty QR code has been generated; it makes later initQRCode calls return
	 * 0 at once and tells release whether the receiver is still registered.
	 */
	boolean _bInit = false;
	/**
	 * True after LoadModule succeeds and false after UnloadModule succeeds; playGame uses it to
	 * unload a previous module before loading another.
	 */
	boolean _bIsLoadModule = false;
	/**
	 * Handlers that get every service message HandleMessage does not consume, each as its own
	 * READ_MSG message.
	 */
	ArrayList<Handler> _alHandler = new ArrayList<Handler>();
	ServiceConnection _ServiceConnection = null;
	DetectWifiChanged _clsDetectWifiChanged = null;
	/**
	 * Filled asynchronously by onServiceConnected and cleared on disconnect, so it is null right
	 * after construction; the wrapper methods skip their call while it is null, and initQRCode
	 * returns -101.
	 */
	private IRemoteService _DYService = null;
    HotSpot _clsHotSpot = null;
    ConnectMobileHotspot _clsConnectMobileHotspot = null;
	QRCodeContent _clsQRCodeContent = null;
	
	// for Bluetooth
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothServer _clsBluetoothServer = null;
	private static final int OPEN_BLUETOOTH_OK = 1;
	private static final int OPEN_BLUETOOTH_FAILED = 2;
	/**
	 * Milliseconds setBluetoothEnabled waits for the adapter; with its 500 ms sleeps, 10 * 1000
	 * allows about 20 polls.
	 */
	private long TIMEOUT_OPEN_BLUETOOTH = 10 * 1000;
	
    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    
    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
	
	// Name of the connected device
    private String mConnectedDeviceName = null;

	/**
	 * Set by playGame when no user id is given, so HandleMessage intercepts login traffic; the
	 * second flag records that a ServiceLogin reply carried an id and token and stops further
	 * CMD:LOGIN forwarding. A GameDisconnect message clears both.
	 */
	boolean _bSpecialCaseForLoginInGame = false;
	boolean _bSpecialCaseForLoginInGameHasLogged = false;
	
	private EntryPoint(Context c)
	{
		this.context = c;
        Log.e(Config.LOGTag, "Context name = " + c.toString());
        
        // Runs on the main thread after binding; messages that need the service fail or are
        // skipped until onServiceConnected has run.
        _ServiceConnection = new ServiceConnection(){

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
            	LogManager.Debug(getClass(), "EntryPoint:onServiceConnected");
            	_DYService = IRemoteService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            	LogManager.Debug(getClass(), "EntryPoint:onServiceDisConnected");
            	_DYService = null;
            }
        };
        
        // start DYService
        if (this.context != null)
        {
            LogManager.Debug(getClass(), "Logo::setupDevLib() START SERVICE-b");
            Intent i = new Intent();
            i.setClass(this.context, DYService.class);
            this.context.startService(i);
            this.context.bindService(i, _ServiceConnection, Context.BIND_AUTO_CREATE);
        }
	}
	
	/**
	 * Double-checked creation under the class lock; the context is used only by the first call,
	 * and later calls ignore c and return the existing instance.
	 */
	public static EntryPoint getInstance(Context c){
		if(_instance==null){
			synchronized(EntryPoint.class){
				if(_instance==null){
					Log.e("Android || EntryPoint","null new Instance");
					_instance=new EntryPoint(c);
				}
			}
		}else{
			Log.e("Android || EntryPoint","have Instance ");
		}
		return _instance;
	}
	
	/**
	 * Returns 0 on success or when already initialised, -101 while the service is not bound yet,
	 * -102 without a context, -110 if the generated QR code is empty, or the non-zero code from
	 * setupDevLib. On any failure the receiver that setupDevLib registered is unregistered again,
	 * so init can be retried.
	 */
	public int initQRCode(Handler handler, boolean bCreateHotspot, int iPhoneDevSize, int iOtherDevSize,
								String sLobbyID, int iLangCode, String sDefaultModulePath,String OEM){
		int iRtn = -1;
		if(_bInit){
			Log.e("Android || initQRCode","already inited");
			iRtn = 0;
		}else{
			if(_DYService==null){
				iRtn = -101;
			}else if(this.context==null){
				iRtn = -102;
			}else{
				// Handler() needs a Looper on the current thread, and setupHotspotBluetooth builds
				// one for the hotspot callback, so a background caller is given a Looper first.
				if (Looper.myLooper() != Looper.getMainLooper()) {
		            Looper.prepare();
		        }
				handlerEnd = handler;
				iRtn = setupDevLib(iPhoneDevSize,iOtherDevSize,sLobbyID,iLangCode,sDefaultModulePath,OEM);
				if (iRtn == 0){
					setupHotspotBluetooth(bCreateHotspot);
					
					// Generated again after setupHotspotBluetooth, so the result reflects whatever
					// hotspot and Bluetooth state now exists; only a non-empty string counts as
					// success.
					String sQRCode = Tool.GenerateQRCode(_clsQRCodeContent, _clsBluetoothServer, _DYService, true);
					if (sQRCode.length() <= 0)
					{
						iRtn = -110;
					} else {
						 _bInit = true;
						// make sure that game is unloaded
						UnloadModule();
						SendTaskMsg(FINISH_INIT);
						iRtn = 0; 
					}
				}
				if (iRtn != 0){
					this.context.unregisterReceiver(receiverDYService);
				}
			}
		}
		return iRtn;
	}
	
	/**
	 * use this function to add a handler to an ArrayList which stores the handler.
	 * when a message comes from service. EntryPoint will send the message to handlers 
	 * 
	 * @param handler the instance of handler
	 * @return false  if inserting the handler is failed.
	 * */
	public boolean addHandler2LibInterface(Handler handler)
	{
		Log.i(Config.LOGTag, "addHandler2LibInterface");
		boolean bRtn = true;
		if (handler==null){
			bRtn = false;
		}else{
			if (_alHandler.contains(handler))
			{
				bRtn = true;
			}
			else
			{
				_alHandler.add(handler);
			}
		}
		return bRtn;
	}
	/**
	 * use this function to make DYService start register receiver of NetworkBoardCast
	 * */
	public void registerNetworkBoardcast()
	{
        if (_DYService != null)
        {
            try
            {
            	Log.e(Config.LOGTag, "registerNetworkBoardcast");
            	_DYService.registerNetworkBoardcast();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }else
        {
        	Log.e(Config.LOGTag, "registerNetworkBoardcast fail");
        }
	}
	/**
	 * use this function to make DYService stop register receiver of NetworkBoardCast
	 * */
	public void unregisterNetworkBoardcast()
	{
        if (_DYService != null)
        {
            try
            {
            	Log.e(Config.LOGTag, "unregisterNetworkBoardcast");
            	_DYService.unregisterNetworkBoardcast();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * Removes by equality; removing a handler that was never added changes nothing.
	 */
	public void removeHandler2LibInterface(Handler handler)
	{
		_alHandler.remove(handler);
	}
	
	/**
	 * use this function to send message to service. 
	 * */
	public void writeMsg2LibInterface(String sMsg)
	{
		if (_DYService != null)
        {
            try
            {
            	_DYService.DevWriteMsg(sMsg);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * passes one game item to the service.
	 * */
	public void setGameItemList(String gameid,String packagename,String newgameid,String tclappid,String Modulepath,boolean IsServerVaild)
	{
		if (_DYService != null)
        {
            try
            {
            	_DYService.setGameItemList(gameid,packagename,newgameid,tclappid,Modulepath,IsServerVaild);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * passes DYID and token to the service.
	 * */
	public void setDYIDToken(String sDYID,String sToken)
	{
		if (_DYService != null)
        {
            try
            {
            	_DYService.setDYIDToken(sDYID,sToken);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * passes the API urls and the std flag to the service.
	 * */
	public void InitJarValue(String APIURL, String APPLOADURL, String APIOLDURL, boolean isSTD)
	{
		if (_DYService != null)
        {
            try
            {
            	_DYService.InitJarValue(APIURL,APPLOADURL,APIOLDURL,isSTD);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * sets a key/value pair in the service.
	 * */
	public void setServiceKeyValue(String sKey, String sValue)
	{
		if (_DYService != null)
        {
            try
            {
            	_DYService.setKeyValue(sKey,sValue);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * use this function to get qrcode after initQRCode() called
	 * @return qrcode , if is "" means not finished 
	 * */
	public String getQRCode(int iPlayerIndex)
	{
		String sQRCode = "";
		if(_clsQRCodeContent==null){
			Log.e("Android || getQRCode" , "empty");
		}
		else if (iPlayerIndex < Config.SETTED_DEVICES_NUM)
		{
			if (iPlayerIndex == P1)
			{
				sQRCode = _clsQRCodeContent.GetQRCodeContent();
			}else if (iPlayerIndex == P2)
			{
				sQRCode = _clsQRCodeContent.get2PQRCode();
			}else if (iPlayerIndex == P3)
			{
				sQRCode = _clsQRCodeContent.get3PQRCode();
			}else if (iPlayerIndex == P4)
			{
				sQRCode = _clsQRCodeContent.get4PQRCode();
			}
			else
			{
				sQRCode = "";
			}
			Log.e("getqrcode from "+iPlayerIndex, sQRCode+"");
		}
		return sQRCode;
	}
	
	/** * use this function to getHotspot. 
	 *   * or
	 * use this function to see if the hotspot is created.(for special case)
	 *  * @return hotspot name , if is "" means hotspot is not finished creating or not exist. 
	 * */
	public String getHotspotName()
	{
		if (_clsHotSpot == null)
			return "";
		
		if (!_clsHotSpot.IsHotSpotExist())
			return "";
		
		return Config.SSID;
	}
	/**
	 * use this function to see if the hotspot is created.(for special case)*/
	public String getHotspotKey(){
		
		if (_clsHotSpot == null)
			return "";
		
		if (!_clsHotSpot.IsHotSpotExist())
			return "";
		
		return Config.AP_KEY;
	}
	
	/** * 
	 * @param sModuleDir directory of the game module
	 * @param sPackageName package name of the game
	 * @param Licence 	license state
	 * @param GameID 	game id
	 * @param UserID		user id passed to the game
	 * @param Token			token passed to the game
	 * @param hand  	receives an empty message 1 once the module is loaded
	 * @return 0 - play ok < 0 - failed. 
	 * */
	public int playGame(String sModuleDir,String sPackageName,boolean Licence,String GameID, String UserID,String Token,Handler hand)
	{
		int iRtn = -1;
		
		if (sModuleDir==null){
			iRtn = -100; // "ModulePath" is null
		}else if (sModuleDir.length() <= 0){
			iRtn = -101; // "ModulePath.Length" <= 0
		}else{
			String sCheckFile = sModuleDir +"config.txt";
			File clsFile = new File(sCheckFile);
			
	        if (clsFile.exists()){
	        	if (_bIsLoadModule){
	                int iUnload = UnloadModule();
	                if (iUnload != 0){//  if still loading module , unload first
	                	LogManager.ErrorLog(getClass(), "error to unlaod module, return , iUnload=" + iUnload);
	                	return -12;
	                }
	            }
	        	boolean bFind = false;
	        	PackageManager pkgMgt=context.getPackageManager();
	       	 	Intent it = new Intent(Intent.ACTION_MAIN);
	       	 	it.addCategory(Intent.CATEGORY_LAUNCHER);
	       	 	String sClassName = "";
       	 		// Searches launcher activities first, matching the package name without regard to
       	 		// case, and then takes the installed package's own casing for the launch.
       	 		List<ResolveInfo> ra = pkgMgt.queryIntentActivities(it, 0);
       	 		for (int j = 0; j < ra.size(); j++){
       	 			ResolveInfo ri = ra.get(j);
       	 			ActivityInfo ai = ri.activityInfo;
                    ApplicationInfo ai2 = ai.applicationInfo;
                    String sCurPackageName = ai2.packageName;
                    if (sPackageName.toLowerCase().equals(sCurPackageName.toLowerCase()))
                    {
                    	sPackageName = sCurPackageName;
                    	sClassName = ai.name;
                    	bFind = true;
                    	break;
                    }
       	 		}
       	 		// Falls back to any ACTION_MAIN activity, for packages that have no launcher
       	 		// entry.
       	 		if (!bFind)
       	 		{
       	 			it.removeCategory(Intent.CATEGORY_LAUNCHER);
       	 			ra = pkgMgt.queryIntentActivities(it, 0);
       	 			for (int j = 0; j < ra.size(); j++){
       	 				ResolveInfo ri = ra.get(j);
       	 				ActivityInfo ai = ri.activityInfo;
       	 				ApplicationInfo ai2 = ai.applicationInfo;
       	 				String sCurPackageName = ai2.packageName;
       	 				if (sPackageName.toLowerCase().equals(sCurPackageName.toLowerCase()))
       	 				{
       	 					sPackageName = sCurPackageName;
       	 					sClassName = ai.name;
       	 					bFind = true;
       	 					break;
       	 				}
       	 			}
       	 		}
       	 		if (!bFind || sClassName==null || sClassName.length()<=0)
       	 		{
       	 			return -13;// app is not installed
       	 		}else{
	       	 		// Tells the service which licence mode the module should run in before it is
	       	 		// loaded.
	       	 		if (Licence)
	       	 		{  
		       	 		try {
		       	 		_DYService.DevSetModuleInfo("License\tStd");
		       	 		}catch (RemoteException e){
		                    e.printStackTrace();
		                } 
	       	 		}
	       	 		else{
		       	 		try {
		       	 		_DYService.DevSetModuleInfo("License\tTrial");
		       	 		}catch (RemoteException e){
		                    e.printStackTrace();
		                } 
	       	 		}
	       	 		// Sends the user id and token to the game before loading, so the module can
	       	 		// have them from the start.
	       	 		if (UserID!=null && Token!=null)
	       	 		{
	       	 			SendUserInfo2ToGame(UserID,Token);
	       	 		}
	                iRtn = LoadModule(sModuleDir);
	                if (iRtn != 0){
	                	// A -4 result is retried once after an unload; a second failure is
	                	// returned as is.
	                	if (iRtn == -4){
	                        UnloadModule();
	                        iRtn = LoadModule(sModuleDir);
	                                if (iRtn != 0){
	                                        LogManager.ErrorLog(getClass(), "error to load module, iRtn2=" + iRtn);
	                                        return iRtn;
	                                }
	                    }else{
		                        LogManager.ErrorLog(getClass(), "error to load module, ret=" + iRtn);
		                        return iRtn;
	                           }
	                }
	                // GlobalInfo.UserID is changed only when both values are non-empty, so a
	                // previous user id stays in place otherwise.
	                GlobalInfo.getInstance().NowGameID = GameID;
	                if (UserID!=null && Token!=null && UserID.compareTo("")!=0 && Token.compareTo("")!=0)
	                {
		                GlobalInfo.getInstance().UserID = UserID;
		                Log.e(Config.LOGTag, "userid = " + UserID);
	                }
	        		// Tells the caller that the module is loaded; the game itself is launched
	        		// later by OpenGameByUnity.
	        		hand.sendEmptyMessage(1);
	                try {
	                	Log.e(Config.LOGTag, "Thread sleep 1 sec");
	                	// Blocks the calling thread for one second; if interrupted, the interrupt
	                	// flag is restored and playGame continues.
	                	Thread.sleep(1000);
	                	Log.e(Config.LOGTag, "Thread sleep finish");
	                } catch(InterruptedException e) {
	                    Thread.currentThread().interrupt();
	                }
	                // Kept for OpenGameByUnity, which starts the activity found above.
	                sNowPackageName = sPackageName;
	                sNowClassName = sClassName;
	                
	                // With no user id the game is expected to log in by itself, so HandleMessage
	                // starts intercepting login messages.
	                if (UserID == null || UserID.compareTo("") == 0)
	                {
	                	_bSpecialCaseForLoginInGame = true;
	                }
	                return 0;
       	 		}
	        }else{
	            LogManager.ErrorLog(getClass(), "File:" + sCheckFile + " not exist!");
	            iRtn = -11;
	        }
		}
		
		return iRtn;
	}
	
	/**
	 * Empty until playGame succeeds, so OpenGameByUnity before that builds a component from empty
	 * names.
	 */
	private String sNowPackageName = "";
	private String sNowClassName = "";
	
	/**
	 * Builds a tab-separated command, for example UserID "42" and Token "t" give
	 * "UserInfo2\tUserID:42\tToken:t\tUserDYID:" followed by GlobalInfo's DyID, and sends it
	 * through writeMsg2LibInterface.
	 */
	public void SendUserInfo2ToGame(String UserID,String Token){
		StringBuilder buildstring = new StringBuilder();
		buildstring.append("UserInfo2\t");
		buildstring.append("UserID:"+UserID+"\t");
		buildstring.append("Token:"+Token+"\t");
		buildstring.append("UserDYID:"+GlobalInfo.getInstance().DyID);
		Log.i("Send UserInfo2 command to game","UserID:"+UserID);
		writeMsg2LibInterface(buildstring.toString());
	}
	
	/**
	 * The ConnectMobileHotspot object is reused, but its handler, owner and service proxy are
	 * refreshed on every call, so it always reports to the latest handler and uses the current
	 * binding.
	 */
	public void connectWifi(Handler handler){
		if(_clsConnectMobileHotspot==null){
			_clsConnectMobileHotspot = ConnectMobileHotspot.getInstance(this.context, handler);
		}
		_clsConnectMobileHotspot.setHandler(handler);
		_clsConnectMobileHotspot.setEntryPoint(this);
		_clsConnectMobileHotspot.setLibInterface(_DYService);
		_clsConnectMobileHotspot.startConnect();
	}
	public void stopConnectingWifi(){
		if(_clsConnectMobileHotspot!=null){
			_clsConnectMobileHotspot.stop();
		}
	}
	
	/**
	 * use this function to release entryPoint. 
	 * final call this function to avoid error like service leak or handler leak
	 * */
	public void release(){
		if (_clsDetectWifiChanged!=null)
			_clsDetectWifiChanged.release();
		if (_clsHotSpot!=null)
			_clsHotSpot.forceCloseHotSpot();
		if (_clsConnectMobileHotspot!=null)
			_clsConnectMobileHotspot.stop();
		_clsDetectWifiChanged = null;
		_clsHotSpot = null;
		_clsConnectMobileHotspot = null;
		if (this.context != null)
		{
			LogManager.Debug(getClass(), "EntryPoint:release , unregisterReceiver(receiverDYService) , stop service");
			// unregister receiver
			if (this._bInit){
				this.context.unregisterReceiver(receiverDYService);
			}
			
			// stop DYService
			this.context.unbindService(_ServiceConnection);
			
	        Intent i = new Intent();
	        i.setClass(this.context, DYService.class);
	        if (this.context.stopService(i))
	        {
	        	Log.e("Android || release EntryPoint","Service Really Stopped");
	        }
		}
		this._clsQRCodeContent = null;
		this._clsBluetoothServer = null;
		this.mBluetoothAdapter = null;
		this._bInit = false;
		this.context = null;
		_DYService = null;
		_instance = null;
		
		Log.e("Android || release EntryPoint","finish");
	}

	public void callKeyAction(int iKey)
	{
		if (_DYService != null)
		{
			try
			{
				Log.e("_DYService", "callKeyAction = " + iKey);
				_DYService.callKeyAction(iKey);
			}catch (RemoteException e)
			{
                e.printStackTrace();
            }
		}
	}
	
	/**
	 * Silently does nothing when initQRCode has not stored a handler yet.
	 */
	private void SendTaskMsg(int iMsg)
    {
    	LogManager.Debug(getClass(), "Logo::SendFinishTaskMsg()");
    	if (handlerEnd != null)
    	{
    		handlerEnd.sendEmptyMessage(iMsg);
    	}
    }
	/**
	 * Returns true only when a ServiceLogin message was answered here, which keeps it from the
	 * registered handlers; CMD:LOGIN and GameDisconnect messages are acted on but still forwarded.
	 * Outside the in-game login case every message passes through unchanged.
	 */
	private boolean HandleMessage(String msg){
		Log.i(Config.LOGTag, "Handleing message " + msg);
		if (_bSpecialCaseForLoginInGame)
		{
			if (msg.contains("CMD:LOGIN") && !_bSpecialCaseForLoginInGameHasLogged)
			{
				try {
					_DYService.doLogin(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			try {
				if (msg.contains("ServiceLogin:"))
				{
					// Uses the text after the last colon. For "ServiceLogin:abc123_tok" that is
					// "abc123_tok" (10 chars, at least 6), split on "_" into "abc123" and "tok";
					// DyID becomes "abc123" and the game gets the parsed user id and token.
					// Shorter or malformed values answer with empty user info.
					String []splitstr = msg.split(":");
					if (splitstr!=null && splitstr.length!=0)
					{
						String needstring = splitstr[splitstr.length-1];
						if (needstring!=null && needstring.compareTo("")!=0)
						{
							Log.i(Config.LOGTag, needstring.length()+"");
							if (needstring.length()<6){
								SendUserInfo2ToGame("","");
								return true;
							}else{
								String []userInfo = needstring.split("_");
								if (userInfo!=null && userInfo.length==2 &&
										userInfo[0].compareTo("")!=0 &&
										userInfo[1].compareTo("")!=0)
								{
									String PlaygameID =Tool.ParseDyIDToUserID(userInfo[0]);
									GlobalInfo.getInstance().DyID = userInfo[0];
									SendUserInfo2ToGame(PlaygameID,userInfo[1]);
									_bSpecialCaseForLoginInGameHasLogged = true;
									return true;
								}
							}
						}
					}
					SendUserInfo2ToGame("","");
					return true;
				}
			}
			catch(Exception e)
			{
				Log.e(Config.LOGTag, e.toString());
			}
			
			// Ends the in-game login case so the next playGame starts clean, and stops the
			// service's keep-alive.
			if (msg.contains("\tGameDisconnect"))
			{
				_bSpecialCaseForLoginInGame = false;
				_bSpecialCaseForLoginInGameHasLogged = false;
				try {
					_DYService.stopKeepAlive();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	/**
	 * Reads the text under "SERVICE_MSG_NAME". With no registered handlers the message is dropped
	 * before HandleMessage runs, so login interception also needs at least one handler.
	 */
	private BroadcastReceiver receiverDYService = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundleRec = intent.getExtras();
            if (bundleRec != null)
            {
                String sMessage = bundleRec.getString("SERVICE_MSG_NAME");
                if (sMessage != null)
                {
                	LogManager.Debug(getClass(), "EntryPoint:receiverDYService Message=" + sMessage);
                	if (_alHandler.size() <= 0)
                	{
                		LogManager.Debug(getClass(), "_alHandler.size() <= 0");
                	}else if(!HandleMessage(sMessage)){
                		for(int i=0;i<_alHandler.size();i++){      			
                			Handler handler = _alHandler.get(i);
                			if(handler!=null){
                				// A fresh Message is built for each handler because a Message
                				// instance can be queued only once.
                				Message msg = new Message();
    	            			msg.what = LibInterface.READ_MSG;
    			                Bundle bundle = new Bundle();
    			                bundle.putString(LibInterface.MSG_NAME, sMessage);
    			                msg.setData(bundle);
    			                handler.sendMessage(msg);
                			}
                		}
                		
                	}
                }
            }
        }
    };
	/**
	 * Registers receiverDYService, then configures the service and starts its device connection. A
	 * -3 result from gzDevConnStart is treated as success. If a remote call throws before
	 * gzDevConnStart returns, -100 is returned; if it throws afterwards, the code already received
	 * is kept.
	 */
	private int setupDevLib(int iPhoneDevSize, int iOtherDevSize,
		String sLobbyID, int iLangCode, String sDefaultModulePath,String OEM)
    {
    	LogManager.Debug(getClass(), "Logo::setupDevLib()");
        
        int iRtn = -100;
        if (this.context != null)
        {
            LogManager.Debug(getClass(), "Entry::setupDevLib() , registerReceiver(receiverDYService)");
            IntentFilter filterDYService = new IntentFilter("com.belbevo.gamezonejar.DYService.receiver");
            // On Android 13 and later the receiver is registered as not exported, so only
            // broadcasts from within the app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                this.context.registerReceiver(receiverDYService, filterDYService, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                this.context.registerReceiver(receiverDYService, filterDYService);
            }
        }
        
        LogManager.Debug(getClass(), "Entry::setupDevLib() gzDevConnStart START");
        try
        {
			_DYService.ConfEnablePhoneBroadcast();
        	_DYService.ConfLobbyName(Tool.GenerateStringForLobbyName());
            iRtn = _DYService.gzDevConnStart(iPhoneDevSize, iOtherDevSize, sLobbyID, iLangCode, sDefaultModulePath,OEM);
            _DYService.SetNoQRPinCode("0000");
            Log.e("Android || Entry::setupDevLib", "iRtn = " + iRtn);
            if (iRtn == -3)
            {
            	iRtn = 0;
            }
            
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        if (iRtn != 0)
        {
        	LogManager.ErrorLog(getClass(), "Entry::setupDevLib , iRtn=" + iRtn);
        }
        else
        {
            LogManager.Debug(getClass(), "Entry::setupDevLib() setClientHotspotNameKey START");
        	LogManager.Debug(getClass(), "Entry::setupDevLib() END");
        }
        return iRtn;
    }
	
	private void setupHotspotBluetooth(boolean bCreateHotspot)
	{
		// check bluetooth is open or not 
		try{
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		 }catch(Exception e)
		 {
			 LogManager.Debug(getClass(), e.getMessage());
		 }
		 mBluetoothAdapter = null;
         // If the adapter is null, then Bluetooth is not supported
         if (mBluetoothAdapter != null) {
        	 // BluetoothServer reports to mHandler; if the adapter is off, it is switched on
        	 // through SetBluetoothTask, and the server is started from _handlerBluetooth once
        	 // OPEN_BLUETOOTH_OK arrives.
        	 _clsBluetoothServer = new BluetoothServer(context, mHandler);
        	 
             if (!mBluetoothAdapter.isEnabled()) {
            	// set bluetooth on.
         		SetBluetoothTask setBTTask = new SetBluetoothTask(true);
	    		setBTTask.execute();
             // Otherwise, setup the session
             } else {
            	 _clsBluetoothServer.start();
             }
         }
         // The QR content object is built from the WifiManager, so it can describe the current
         // network.
         WifiManager clsWifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
         _clsQRCodeContent = QRCodeContent.getInstance(clsWifiManager);
        Log.e("Android || see qrcodecontent",_clsQRCodeContent+"");
		if (bCreateHotspot)
		{
			// The hotspot reports completion through this handler, which re-checks the hotspot and
			// regenerates the QR code.
			_clsHotSpot = HotSpot.getInstance(context, new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.what == HotSpot.UPDATE_HOTSPOT_FINISH)
						updateStatusDisplay(true);
				}
			});
			CreateHotspotByPortPinCode();
		}
         
 		LogManager.Debug(getClass(), "GenerateQRCode:3");
 		// If the first generation yields an empty string, it is generated again with the flag set
 		// to false.
 		String sQRCode = Tool.GenerateQRCode(_clsQRCodeContent, _clsBluetoothServer, _DYService, true);
 		if (sQRCode.length() <=0 ){
         	Tool.GenerateQRCode(_clsQRCodeContent, _clsBluetoothServer, _DYService, false);
 		}
 		// Started last, once the QR content, Bluetooth server and service are all set up, so it
 		// can watch Wi-Fi changes with those objects.
 		_clsDetectWifiChanged = DetectWifiChanged.getInstance(this.context, _clsQRCodeContent, _clsBluetoothServer, _DYService);
 		_clsDetectWifiChanged.start();
	}
	/**
	 * Reads port and PIN for slot 0 from the service; if that call throws, they stay 0 and "".
	 * CREATING_HOTSPOT is sent before creation starts, and the SSID is the configured prefix plus
	 * a four-character suffix stored in Config.SSID for getHotspotName.
	 */
	private void CreateHotspotByPortPinCode()
	{
		LogManager.Debug(getClass(), "QRCode::CreateHotspotByPortPinCode");
		int iPort = 0;
		String sPinCode = "";
		try
        {
			iPort = _DYService.DevGetPort(0);
			sPinCode = _DYService.DevGetPin(0);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
		String sHotSpot_suffix = getHotspotSuffix(iPort, sPinCode);
		SendTaskMsg(CREATING_HOTSPOT);
		Config.SSID = Config.sHotSpot_prefix + sHotSpot_suffix;
        _clsHotSpot.createHotSpot(Config.SSID, Config.AP_KEY, true);
        
	}
	/**
	 * The hotspot counts as failed when it is missing, does not exist, or has no IP; in the no-IP
	 * case it is also closed. Whenever bCreateQRCode is set, the QR code is regenerated with the
	 * flag set to false.
	 */
	private void updateStatusDisplay(boolean bCreateQRCode)
    {
		// check APmode
		boolean bHotspotOK = true;
		if (_clsHotSpot == null){
			bHotspotOK = false;
			LogManager.ErrorLog(getClass(), "updateHotspotStatus , _clsHotSpot == null");
		}else{
			String sIP = _clsHotSpot.getHotspotIP();
			LogManager.Debug(getClass(), "Hotspot IP=" + sIP);
    		if (!_clsHotSpot.IsHotSpotExist())
    		{
    			bHotspotOK = false;
    			LogManager.ErrorLog(getClass(), "updateHotspotStatus , create hotspot failed");
    		}else if (sIP.length() <= 0){
    			bHotspotOK = false;
    			LogManager.ErrorLog(getClass(), "updateHotspotStatus , sIP.length() <= 0,closeHotSpot()");
    			_clsHotSpot.closeHotSpot();
    		}
		}
		// check qr-code
		if (!bHotspotOK)
		{
			if (bCreateQRCode)
			{
				LogManager.Debug(getClass(), "GenerateQRCode:4");
				Tool.GenerateQRCode(_clsQRCodeContent, _clsBluetoothServer, _DYService, false);
			}
		}else{
			if (bCreateQRCode)
			{
				LogManager.Debug(getClass(), "GenerateQRCode:5");
				Tool.GenerateQRCode(_clsQRCodeContent, _clsBluetoothServer, _DYService, false);
			}
		}
    }
    /**
     * The suffix comes from ANDROID_ID, else Build.MODEL, else Build.MANUFACTURER; "1234" is kept
     * if all are empty or any step throws. For example, with no ANDROID_ID and MODEL "SM-G991B"
     * the result is "SM_G".
     */
    private String getHotspotSuffix(int iPort, String sPinCode)
    {
    	String sHotSpot_suffix = "1234";
    	try
    	{
			String sAndroidId = Settings.Secure.getString(this.context.getContentResolver(),
			        Settings.Secure.ANDROID_ID);
			if (sAndroidId != null && sAndroidId.length() > 0)
			{
				sHotSpot_suffix = getStart4Char(sAndroidId);
			}else if (Build.MODEL != null && Build.MODEL.length() > 0)
			{
				sHotSpot_suffix = getStart4Char(Build.MODEL);
			}else if (Build.MANUFACTURER != null && Build.MANUFACTURER.length() > 0)
			{
				sHotSpot_suffix = getStart4Char(Build.MANUFACTURER);
			}
    	}catch (Exception e){}
    	return sHotSpot_suffix;
    }
    /**
     * Replaces the separators with underscores and keeps the first four characters, trimming
     * again, so "ab  x" gives "ab". Input shorter than four characters after trimming throws
     * StringIndexOutOfBoundsException, which getHotspotSuffix catches.
     */
    private String getStart4Char(String sInput)
    {
    	LogManager.Debug(getClass(), "sInput=" + sInput);
        return sInput.trim()
        		.replace("-", "_")
        		.replace("/", "_")
        		.replace(".", "_")
        		.replace(":", "_")
        		.substring(0, 4)
        		.trim();
    }
    /**
     * Runs on SetBluetoothTask's background thread. It returns without a message when the adapter
     * is already in the requested state. When enabling, it polls every 500 ms and posts OK once
     * enabled, or FAILED after TIMEOUT_OPEN_BLUETOOTH. An interrupted sleep and disabling both
     * return without a message.
     */
    private void setBluetoothEnabled(boolean enabled) {
		if (enabled && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
			// Do Nothing
		}else{
			if(!enabled && (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF || mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)){
				// Do Nothing
			}else{
				if(enabled){
					double dStartTime = System.currentTimeMillis();
					mBluetoothAdapter.enable();
					while (!mBluetoothAdapter.isEnabled()){
						if (System.currentTimeMillis()-dStartTime > TIMEOUT_OPEN_BLUETOOTH){
							_handlerBluetooth.sendEmptyMessage(OPEN_BLUETOOTH_FAILED);
							return;
						}
						try{
							Thread.sleep(500);
						}catch(Exception ex){
							return;
						}
					}
					_handlerBluetooth.sendEmptyMessage(OPEN_BLUETOOTH_OK);
				}else{
					mBluetoothAdapter.disable();
				}
			}
		}
	}
    
    /**
     * Handler() binds to the Looper of the thread that constructs EntryPoint, so messages posted
     * from the background task are handled on that thread.
     */
    private final Handler _handlerBluetooth = new Handler() {
    	
    	@Override
        public void handleMessage(Message msg) {
    		if(msg.what == OPEN_BLUETOOTH_OK){
    			LogManager.FrameworkLog(getClass(), "BT opened");
    			if (_clsBluetoothServer != null){
    				_clsBluetoothServer.start();
    			}
    		}else if(msg.what == OPEN_BLUETOOTH_FAILED){
    			LogManager.FrameworkLog(getClass(), "BT not enabled");
    		}
    	}
    };
    
	/**
	 * opens the game found by the last playGame() call.
	 * */
	public void OpenGameByUnity()
	{
		OpenGame(sNowPackageName,sNowClassName);
	}
	/**
	 * Uses an explicit component with FLAG_ACTIVITY_SINGLE_TOP and puts the package name under
	 * "FromGameZone" so the game can tell who started it.
	 */
	private void OpenGame(String sPackageName,String sClassName)
	{
		// open this app.
        Intent IntentGame = new Intent(Intent.ACTION_MAIN);
        IntentGame.addCategory(Intent.CATEGORY_LAUNCHER);
        IntentGame.setComponent(new ComponentName(sPackageName, sClassName));
        IntentGame.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        Bundle bundle = new Bundle();
        LogManager.Debug("EntryPoint", "Shell Game, FromAIWI : " + sPackageName+", ClassName="+sClassName);
        bundle.putString("FromGameZone", sPackageName);
        IntentGame.putExtras(bundle);
        context.startActivity(IntentGame);
		
	}
	/** 
	 * @param sModuleDir directory of the game module
	 * @return 0 - load ok < 0 - failed. 
	 * */
	private int LoadModule(String sModuleDir)
	{
		LogManager.Debug(getClass(), "GameDetail::LoadModule");
		
		int iRtn = -1;
		if (sModuleDir == null){
			iRtn = -100; // "ModulePath" is null
		}else if (sModuleDir.length() <= 0){
			iRtn = -101; // "ModulePath.Length" <= 0
		}else{
            // load module
			try
            {
				iRtn = _DYService.LoadGameModule(sModuleDir,GlobalInfo.getInstance().nowplayinggame,
						GlobalInfo.getInstance().nowplayinggamename,GlobalInfo.getInstance().DyID,GlobalInfo.getInstance().Token);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            if (iRtn == 0){
            	_bIsLoadModule = true;
            }else{
            	LogManager.ErrorLog(getClass(), "error to LoadModule , iRtn=" + iRtn);
            }
		}
		return iRtn;
	}
	/** 
	 * unload mudule(game)
	 * 
	 * @return 0 - unload ok < 0 - failed. 
	 * */
	public int UnloadModule()
	{
		LogManager.Debug(getClass(), "GameDetail::UnloadModule");
		int iRtn = -1;
		try
        {
			iRtn = _DYService.UnloadGameModule();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
		if (iRtn == 0)
		{
			_bIsLoadModule = false;
		}else{
			LogManager.ErrorLog(getClass(), "error to UnloadGameModule , iRtn=" + iRtn);
		}
		return iRtn;
	}
	/**
	 * 判断该游戏的apk是否存在
	 * */
	public boolean IsGameExist(String sPackage) {
        boolean bExist = false;
        try
        {
            // getPackageInfo throws when the package is not installed; the catch turns that into
            // false.
            int iGameVersionCode = context.getPackageManager().getPackageInfo(sPackage, 0).versionCode;
            String sGameVersionName = context.getPackageManager().getPackageInfo(sPackage, 0).versionName;
            Log.i("dygamezone", String.format("Package : %s , Version Code : %d , Version Name : %s", sPackage, iGameVersionCode, sGameVersionName));
            bExist = true;
        }
        catch (Exception e)
        {
        	LogManager.Debug("dygamezone", "Utility::IsGameExist error = " + e.toString());
        }
        return bExist;
    }
	
	/**
	 * @return 1 - update needed, 0 - up to date, -1 - no info
	 * */
	public int IsGameAPKNeedUpdate(Context context, String sPackage, String sModulePath,GameItem gameitem) {
        int iUpdate = -1;
        try
        {	
        	Log.e(Config.LOGTag, "IsGameNeedUpdate iGameVersionCode start");
        	int iGameVersionCode = context.getPackageManager().getPackageInfo(sPackage, 0).versionCode;
        	Log.e(Config.LOGTag, "IsGameNeedUpdate iGameVersionCode " + iGameVersionCode);
        	String sGameVersionName = context.getPackageManager().getPackageInfo(sPackage, 0).versionName;
            Log.i("dygamezone", String.format("Package : %s , Version Code : %d , Version Name : %s", sPackage, iGameVersionCode, sGameVersionName));
            Log.i("dygamezone", String.format("Last version Package : %s , Version Code : %d , Version Name : %s", sPackage, gameitem.LastVerCode, sGameVersionName));
            if (gameitem.LastVerCode <= iGameVersionCode){
            	iUpdate = 0;//为最新
            } else { 
            	iUpdate = 1;//需要升级
            }
        }
        catch (Exception e)
        {
        	LogManager.Debug("dygamezone", "Utility::IsGameAPKNeedUpdate error");
        	Log.e("dygamezone", e.toString());	
        }
        Log.e("IsGameNeedUpdate",""+iUpdate);
        return iUpdate;
    }
	/**
	 * checks the ver_*.txt file in the module directory against the module version of the game item
	 * */
	public boolean IsCheckGameModuleVer(Context context, String sModulePath,String sPackage){
		boolean bExist = false;
        Log.e("IsExistGameResource sModulePath", sModulePath);
        String sFilePath = sModulePath;
        boolean getvertxt = false;
        File clsFile = new File(sFilePath);
        if (clsFile.exists()){
        	String [] Filelist=clsFile.list();
        	if (Filelist != null){
        	   for(int cn=0;cn<Filelist.length;cn++){
        		   if (Filelist[cn].contains("ver_")){
        			   String s = Filelist[cn].replace("ver_", "");
        			   String s2 = s.replace(".txt","");
        			   try{
        				   int vercode = Integer.parseInt(s2);
        				   GameItem gameitem = Utility.GetGameItemByPackageName(sPackage);
        				   if (gameitem.ModuleVer>vercode){
        					   bExist = false;
        				   }else{
        					   bExist = true;
        				   }
        			   }catch(Exception e1){
        				   LogManager.Debug("dygamezone", "Utility::IsCheckGameModuleVer error "+e1.toString());
        			   }
        			   getvertxt = true;
        		   }
        	   }	     
        	   if (!getvertxt){
        		   LogManager.Debug("dygamezone", "Utility::IsCheckGameModuleVer error no ver txt file");
        	   } 
        	   return bExist;
        	}else{
        	   bExist = false;
        	}
        }else{
        	bExist = false;
        }
		return bExist;
	}
	/**
	 * 判断该游戏的res是否存在
	 * */
	public boolean IsExistGameResource(Context context, String sModulePath) {
        // Uses the same config.txt check as playGame, so sModulePath needs a trailing separator
        // here too.
        boolean bExist = false;
        Log.i("IsExistGameResource sModulePath", sModulePath);
        String sFilePath = sModulePath + "config.txt";
        Log.i("IsExistGameResource sFilePath", sFilePath);
        if (new File(sFilePath).exists())
        {
            bExist = true;
        }
        Log.i(Config.LOGTag, "IsExistGameResource sFilePath "+sFilePath+" = "+bExist);
        return bExist;
    }
	
	public void CheckMobileConnect(){
		if (_DYService == null)
		{
			Log.e(Config.LOGTag, "CheckMobileConnect failed || DYService is null");
		}else{
			try {
				_DYService.CheckMobileConnect();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Handles BluetoothServer events: STATE_CHANNEL_READY regenerates the QR code, and the
     * remaining cases log or show toasts using this object's context.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                case BluetoothServer.STATE_CONNECTED:
                	LogManager.Debug(getClass(), "BluetoothChatService.STATE_CONNECTED");
                    break;
                case 2:
                	LogManager.Debug(getClass(), "BluetoothChatService.STATE_CONNECTING");
                    break;
                case BluetoothServer.STATE_NONE:
                case BluetoothServer.STATE_LISTEN:
                	LogManager.Debug(getClass(), "BluetoothChatService.STATE_LISTEN/.STATE_NONE");
                    break;
                case BluetoothServer.STATE_CHANNEL_READY:
                	// regenerate the QR code
                	LogManager.Debug(getClass(), "GenerateQRCode:6");
               		Tool.GenerateQRCode(_clsQRCodeContent, _clsBluetoothServer, _DYService, false);
                    break;
                }
                break;
            case MESSAGE_WRITE:
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                Toast.makeText(context, "Me:  "+ writeMessage, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_READ:
                // arg1 holds the number of valid bytes, so with a 1024-byte buffer and arg1 5 only
                // the first five bytes are decoded.
                byte[] readBuf = (byte[]) msg.obj;
                // construct a string from the valid bytes in the buffer
                String readMessage = new String(readBuf, 0, msg.arg1);
                Toast.makeText(context, mConnectedDeviceName+":  "+readMessage, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(context, "Connected to "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_TOAST:
                Toast.makeText(context, msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
    
    /**
     * The dialog is shown on the UI thread in onPreExecute, setBluetoothEnabled runs in
     * doInBackground, and the dialog is dismissed in onPostExecute. The ProgressDialog is built
     * with EntryPoint's context when the task object is created.
     */
    class SetBluetoothTask extends AsyncTask<Void, Void, Void>
    {
        boolean mMode;
        ProgressDialog d = new ProgressDialog(context);

        public SetBluetoothTask(boolean mode)
        {
            mMode = mode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
            d.setTitle("Turning Bluetooth " + (mMode ? "on" : "off") + "...");
            d.setMessage("...please wait a moment.");
            d.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            setBluetoothEnabled(mMode);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // An IllegalArgumentException from dismiss, thrown when the dialog's window is already
            // gone, is ignored.
            try{
            	d.dismiss();
            } catch (IllegalArgumentException e) {}
        }
    }
}
