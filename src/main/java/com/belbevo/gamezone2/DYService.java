/*
 * Runs a foreground Android service whose IRemoteService.Stub lets a lobby app drive the
 * LibInterface singleton: device connections, game modules, key input and lobby settings. Messages
 * the library reads arrive on _handlerLib. handleCommandHere either answers them here, writing
 * tab-separated commands back through DevWriteMsg, or rebroadcasts them inside the app package
 * under NOTIFICATION and MSG_NAME. Web replies come back on _webContent, which InitWebAPI hands to
 * WebAPI. gzDevConnStart must run first, because it registers both handlers and starts the
 * library's read thread. When the client stays unbound for 3 seconds, _bLobbyCrash is set, and the
 * stub then serves game requests itself and keeps the server session alive.
 */
package com.belbevo.gamezone2;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.belbevo.androidtool.Config;
import com.belbevo.androidtool.DeviceItem;
import com.belbevo.androidtool.LibParser;
import com.belbevo.androidtool.LogManager;
import com.belbevo.androidtool.Tool;
import com.belbevo.androidtool.WebAPI;
import com.belbevo.gamezone2.AsyncTask.DownloadCommon;
import com.belbevo.gamezone2.Interface.LibInterface;
import com.belbevo.gamezone2.info.GameItem;
import com.belbevo.gamezone2.info.GlobalInfo;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle callbacks manage the single stub held in mBinder. Almost all behaviour lives in
 * that anonymous stub, whose fields hold the session shared by its methods, its handlers and its
 * background threads: user id, token, current game and the purchase in progress.
 */
public class DYService extends Service
{
	private static final String TAG = "DYService";
	
	/**
	 * Set in onCreate from LibInterface.getInstance(). Most stub methods use it without a null
	 * check, so they rely on onCreate having run first.
	 */
	LibInterface _clsLibInterface = null;
	
	/**
	 * True once the binder has stayed unbound past the 3-second timer in onUnbind, or after
	 * onDestroy; onStart clears it. While it is true, handleCommandHere handles login, ticket,
	 * balance, token refresh, switch-game and achievement requests itself.
	 */
	private boolean _bLobbyCrash = false;
	
	/**
	 * Action of every intent this service broadcasts. sendAppBroadcast limits it to this app's
	 * package, and the message text travels in the MSG_NAME extra.
	 */
	public static final String NOTIFICATION = "com.belbevo.gamezonejar.DYService.receiver";
	/**
	 * Prefix of the sign-in result broadcast. It is followed by dyid_token on success or by -1 on
	 * failure; see getDyIDByLobbySignIn.
	 */
	public static final String MSG_SERVICE_LOGIN = "ServiceLogin:";
	public static final String MSG_NAME = "SERVICE_MSG_NAME";
	
	private static final String NoQRPinCode = "0000";
	
	/**
	 * Only the two-argument SwitchGameWhenLobbyCrash sets this flag and SwitchGameInt: true, and
	 * the index of the switch target in m_lstAllGame.
	 */
	private boolean _bSwitchGame = false;
	
	/**
	 * Package that SwitchGame requests target. setGameItemList also writes it into a replaced
	 * catalogue entry whose GameID contains 159.
	 */
	private static String Switchgamepackagename = "com.belbevo.goldfishrush";
	private int SwitchGameInt = -1;
	
	Timer crashTimer = null;
	
	/**
	 * Three-digit OEM code set by gzDevConnStart and sent with service-side sign-in requests, both
	 * as a parameter and inside the sign.
	 */
	private String LobbyOEM = "";
		
	/**
	 * Every bind gets the same stub. Once onDestroy has run releaseBinder, mBinder is null and
	 * later binds receive null.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.e(TAG, "Service:onBind");
		if(mBinder == null){
			Log.e(TAG, "onBind: mBinder == null");
		}
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		Log.e(TAG, "Service:onCreate");
		super.onCreate();
		Log.e(TAG, "_clsLibInterface onStart~~~");
		_clsLibInterface = LibInterface.getInstance();
		// enableKeyAction receives the application context, which outlives this service instance.
		_clsLibInterface.enableKeyAction(this.getApplicationContext());
		
		// Run as a foreground service with a notification
		Notification notification = new Notification(R.drawable.icon64 ,
				com.belbevo.androidtool.Utility.getStringByName(this.getApplicationContext(),"Service_permission_up"), System.currentTimeMillis());
		// Tapping the notification opens the Logo activity.
		Intent intent = new Intent(this, com.belbevo.gamezone2.Logo.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,intent, 0);
		// The notification built by the legacy constructor only supplies the icon, ticker text and
		// time to this Builder, whose result replaces it.
		notification = new Notification.Builder(this).setSmallIcon(notification.icon).setTicker(notification.tickerText).setWhen(notification.when).setContentTitle(com.belbevo.androidtool.Utility.getStringByName(this.getApplicationContext(), "Service_permission_up_detail_title"))
			.setContentText(com.belbevo.androidtool.Utility.getStringByName(this.getApplicationContext(),"Service_permission_up_detail")).setContentIntent(contentIntent).build();
		
		// Foreground status keeps the service running while no client is bound. startForeground
		// needs a non-zero notification id, and this service uses a fixed one.
		startForeground(1235, notification);
		
		Log.e(Config.LOGTag, "new BroadcastReceiver for network");
		// Created here but not registered; registerNetworkBoardcast and unregisterNetworkBoardcast
		// control that. Only the current network's isConnected decides which of the two text
		// messages is broadcast to the app.
		mConnReceiver = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent)
            {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                Log.e(Config.LOGTag, "receive BroadcastReceiver for network");
                
                
                NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                
                if(currentNetworkInfo.isConnected())
                {
                	Log.e(Config.LOGTag, "Service able network");
                	Intent i = new Intent(NOTIFICATION);  
                    i.putExtra(MSG_NAME, "Internet able");   
                    sendAppBroadcast(i);
                }else{
                	Log.e(Config.LOGTag, "Service unable network");
                	Intent i = new Intent(NOTIFICATION);  
                    i.putExtra(MSG_NAME, "Internet unable");   
                    sendAppBroadcast(i);
                }
            }
		};
		
	}

	/**
	 * A start request means a client is back. The crash flag is cleared and the keep-alive loop is
	 * asked to stop.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.e(TAG, "Service:onStart");
		_bLobbyCrash = false;
		if(mBinder != null){
			try {
				// stopKeepAlive only clears the loop flag, so the keep-alive thread ends after its
				// current sleep rather than at once.
				mBinder.stopKeepAlive();
			} catch (RemoteException e) {
				e.printStackTrace();
			} 
		}
		super.onStart(intent, startId);
	}

	/**
	 * Marks the lobby as crashed and tears down the library connection through releaseBinder
	 * before the base class tears down the service.
	 */
	@Override
	public void onDestroy()
	{
		Log.e(TAG, "Service:onDestroy");
		_bLobbyCrash = true;
		releaseBinder();
		this.stopSelf();
		super.onDestroy();
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again. The daemon timer
	 * fires 3 seconds later and, while the stub still exists, marks the lobby as crashed and
	 * starts the keep-alive loop so the server session stays open without the app.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.e(TAG, "Service:onUnbind");
		
		Timer checkLobbyCrash = new Timer("checkLobbyCrash", true);
		checkLobbyCrash.schedule(new TimerTask(){

			@Override
			public void run() {
				if(mBinder != null){
					_bLobbyCrash = true;
					LogManager.ErrorLog(this.getClass(), "LobbyCrash");
					try {
						mBinder.startKeepAlive();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}						
			}			
		}, 3000);
		
		super.onUnbind(intent);
		return true;
	}
	
	/**
	 * Closes the lobby, disconnects all devices, stops the connection and the keep-alive loop, and
	 * unregisters the network receiver. A RemoteException skips the remaining steps. mBinder is
	 * then set to null in every case, so later onBind calls return null.
	 */
	private void releaseBinder()
	{
		if(mBinder != null){
			try {
				mBinder.LobbyClose();
				mBinder.DevDisconnectAll();
				mBinder.DevConnStop();
				mBinder.stopKeepAlive();
				mBinder.unregisterNetworkBoardcast();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mBinder = null;
		}
	}
	
	/**
	 * Setting the package keeps the broadcast inside this app.
	 */
	private void sendAppBroadcast(Intent intent)
	{
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	/**
	 * networkintent in the stub records whether this receiver is currently registered.
	 */
	BroadcastReceiver mConnReceiver = null;
	/**
	 * The stub's fields form the session state, and every remote call reads or writes it. Both
	 * handlers are created while the service instance is constructed, so they use that thread's
	 * looper, the main thread.
	 */
	private IRemoteService.Stub mBinder = new IRemoteService.Stub(){
		private String GAME_ZONE_PACKAGE_NAME = "com.belbevo.gamezone2";
		// Processes READ_MSG messages posted by the library once gzDevConnStart has added this
		// handler. Any message that handleCommandHere does not consume is rebroadcast unchanged to
		// the app.
		private Handler _handlerLib = new Handler(){
			public void handleMessage(android.os.Message msgRecv)
			{
				if(msgRecv.what == LibInterface.READ_MSG)
				{
					Bundle bundleRecv = msgRecv.getData();
					if(bundleRecv != null)
					{
						String sMessage = bundleRecv.getString(LibInterface.MSG_NAME);
						if(sMessage != null)
						{
							LogManager.Debug(this.getClass(), TAG+":_handlerLib Message="+sMessage);
							if(!handleCommandHere(sMessage)){
								Intent intent = new Intent(NOTIFICATION);  
				                intent.putExtra(MSG_NAME, sMessage);   
				                sendAppBroadcast(intent);
							}		
						}
					}
				}
			};
		};
		// Receives WebAPI completions once InitWebAPI has passed it over. Each branch turns a JSON
		// reply into a tab-separated command that sendCommand2Game writes back to the game.
		private Handler _webContent = new Handler(){
			public void handleMessage(android.os.Message msg){
				LogManager.Debug(this.getClass(),TAG+"::_webContent , msg.what="+msg.what);
				
				if(msg.what == WebAPI.USER_GETAUTH_SESSION_TICKET){
					String msgdata = msg.getData().getString("SessionTicket");
					
					JSONObject obj;
					
					try {
						obj = new JSONObject(msgdata);
		
						int status = obj.getInt("status");
						// A server status of 100 is reported to the game as Status:0. For example,
						// {status:100, dyid:A, ticket:T} becomes ReturnTicket, Status:0,
						// UserDYID:A, Ticket:T joined by tabs. Any other server status is passed
						// through unchanged.
						if(status == 100){
							sendCommand2Game("ReturnTicket\tStatus:0\tUserDYID:"+obj.getString("dyid")+"\tTicket:"+obj.getString("ticket"));	
						}else{
							sendCommand2Game("ReturnTicket\tStatus:"+status);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				if(msg.what == WebAPI.LOBBY_KEEP_ALIVE){
					String keepalivejson = msg.getData().getString("LobbyAlive");
					
					Log.i(Config.LOGTag,"");
					//ONLY update balance get from keepalive
					if(_bGetBalance){
						_bGetBalance = false;
						try {
							JSONObject obj = new JSONObject(keepalivejson);				
							if(obj.getInt("status") == 100){							
								sendCommand2Game("ReturnBalance\t"+obj.getString("dypoint"));							
							}else{
								sendCommand2Game("ReturnBalance\t-1");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					// Every successful keep-alive refreshes the reward point cached through
					// setKeyValue, which doReplyRewardPoint reports.
					try {
						JSONObject obj = new JSONObject(keepalivejson);			
						if(obj.getInt("status") == 100){
							setKeyValue(KEY_REWARD_POINT, obj.getString("rewardpoint"));
						}else{
							LogManager.ErrorLog(this.getClass(), TAG+"::_webContent, status != 100");
						}									
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}
				// A consume reply carries either a JSON body under consume or a ready-made command
				// under consume error, which is sent to the game unchanged.
				if(msg.what == WebAPI.CONSUME){
					String value2 = msg.getData().getString("consume");
					Log.e(Config.LOGTag,"consume = "+value2);
					if(msg.getData().getString("consume") != null){
						String value = msg.getData().getString("consume");	
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(value);
							int status = jsonObject.getInt("status");
							String tradeid = jsonObject.getString("tradeid");
							Log.e(Config.LOGTag,"consume from api status = "+status);
							if((status == 100)){
								int statusint = 0;
								sendCommand2Game("BUY_ITEM_DY_RESULT\tSTATUS:"+statusint+"\tTRADE_ID:"+jsonObject.getString("tradeid")+"\tTOTAL_FEE:"+jsonObject.getString("totalfee")+"\tITEM_ID:"+jsonObject.getString("itemid")+"\tITEM_NAME:"+jsonObject.getString("itemname")+"\tQUANTITY:"+jsonObject.getString("quantity"));
							}else{
								// On a non-100 status the trade is confirmed with F before the raw
								// status is reported. A success instead waits for the game's
								// BUY_ITEM_DY_RESULT_RECV, which confirms the trade with S in
								// doBuyItemDYResultRecv.
								WebAPI.getInstance().consumeConfirmByDYID(tradeid, "F", _sDYID, _sToken);	
								sendCommand2Game("BUY_ITEM_DY_RESULT\tSTATUS:"+status+"\tTRADE_ID:"+tradeid);
							}	
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}else if(msg.getData().getString("consume error") != null){
						String value = msg.getData().getString("consume error");
						sendCommand2Game(value);
					}
				}
				// Both achievement replies relay the status and id list that WebAPI put in the
				// bundle.
				if(msg.what == WebAPI.COMMIT_USER_GAME_ACHIEVEMENT){
					int status = msg.getData().getInt("commitUserGameAchievement");
					String AC_ID_LIST = msg.getData().getString("AC_ID_LIST");
					sendCommand2Game("COMMIT_ACHIEVE_RESULT\tSTATUS:"+status+"\tAC_ID_LIST:"+AC_ID_LIST);
				}
				if(msg.what == WebAPI.USER_HOLD_GAME_ACHIEVEMENT_LIST){
					int status = msg.getData().getInt("userHoldGameAchievementList");
					String AC_ID_LIST = msg.getData().getString("AC_ID_LIST");
					sendCommand2Game("GET_ACHIEVE_RESULT\tSTATUS:"+status+"\t"+AC_ID_LIST);
				}
			};
		};
		// 是否已初始化 Lib
		private boolean _bInit = false;
		// The current game, set by LoadGameModule and cleared by UnloadGameModule. Purchase,
		// ticket, achievement and app-state calls require it or send it.
		private String _sPlayGameID = "";
		private String _sPlayGameName = "";
		// 是否已載入 Game Module
		private boolean _bIsLoadModule = false;
		//Get balance flag
		private boolean _bGetBalance = false;
		// Non-null while mConnReceiver is registered through this stub. It prevents a second
		// registration and prevents unregistering a receiver that was never registered.
		private Intent networkintent = null;
		// Set to true by doBuyItemRMB and to false by doBuyItemRMBResult.
		private boolean _bMobileBuyingItem = false;
		// The device at index 0, parsed from its connect message and cleared on its disconnect.
		// While it is set, getFirstConnectedIndex returns 0.
		private DeviceItem _mainDevice = null;
		// Filled by LibParser.getOtherDevices. getFirstConnectedIndex scans it for the lowest
		// DeviceIndex when no main device is connected.
		ArrayList<DeviceItem> _alOtherConnectedDevice = new ArrayList<DeviceItem>();
		// _sTradeID, _sGAME_SERVER_URL and _sGameID describe the purchase in progress. The buy
		// handlers set them, and UnloadGameModule clears _sGameID.
		private String _sTradeID = "";
		private String _sGameID = "";	
		private String _sGAME_SERVER_URL = "";
		// Server trade id from the last BUY_ITEM_RMB_RESULT that carried one.
		// lobbyNoticeToCallBack signs and sends it.
		private String _sServerTradeID = "";
		
		// True between the library's GameConnect and GameDisconnect messages. Purchase-side and
		// crash-mode requests consult it.
		private boolean _bGameConnect = false;
		
		// Session credentials, set by LoadGameModule, setDYIDToken or a successful service-side
		// sign-in. An empty string means no user, and startKeepAlive and the purchase handlers
		// refuse to proceed with one.
		private String _sDYID = "";
		private String _sToken = "";
		
		// Compared case-insensitively in setKeyValue.
		private String KEY_REWARD_POINT = "REWARD_POINT";
		private long _lRewardPoint = 0;
		
		// Holds the latest raw library message per device slot. Keys are Device, a tab and n for
		// connect data, and DeviceAccount, a tab and n for account data, with n from 0 to 3.
		// CheckMobileConnect replays these messages, and doReplyMobileUser reads the account
		// entries.
		private Map<String,String> DeviceInfo = new HashMap<String,String>();
		// Game catalogue supplied by the app through setGameItemList, one entry per GameID.
		// Switch-game requests search it by package name.
		public List<GameItem> m_lstAllGame = new ArrayList<GameItem>();
		WebAPI _webapi = null;
		// Runs only once: later calls return 0 without touching the library. It normalises the OEM
		// code, starts the library connection, adds _handlerLib, starts the message-reading thread
		// and connects _webContent to WebAPI. _bInit is set even when the library returns an error
		// code.
		@Override
		public int gzDevConnStart(int iPhoneDevSize, int iOtherDevSize,String sLobbyID, int iLangCode,
				String sDefaultModulePath, String OEM)
		{
			if(_bInit) return 0;
			
			if(OEM == null)
			{
				LobbyOEM="000";
			}
			else if(OEM.compareTo("") == 0){
				LobbyOEM="000";
			}
			else if(OEM.length() < 3)
			{
				// Short codes are zero-padded, so 7 gives 007 and 42 gives 042. A non-numeric
				// short code makes parseInt throw. Codes of three or more characters are kept as
				// given.
				int tempgetoemint = Integer.parseInt(OEM);
				LobbyOEM=String.format("%03d", tempgetoemint);
			}
			else
			{
				LobbyOEM=OEM;
			}
			
			int iRtn = _clsLibInterface.gzDevConnStart(iPhoneDevSize, iOtherDevSize, sLobbyID, iLangCode, sDefaultModulePath);
			_clsLibInterface.addHandler(_handlerLib);
			_clsLibInterface.gzStartThreadReadMessage();
			InitWebAPI();
			Log.e("Android || "+TAG, "gzStartThreadReadMessage = " + iRtn);
			_bInit = true;
			return iRtn;
		}

		// Every reply to the game leaves through this call, which is a plain pass-through to the
		// library.
		@Override
		public void DevWriteMsg(String sMsg)
		{
			_clsLibInterface.DevWriteMsg(sMsg);
		}

		@Override
		public void DevDisconnectAll()
		{
			Log.e(Config.LOGTag, "DevDisconnectAll");
			if(_clsLibInterface != null){
				_clsLibInterface.DevDisconnectAll();
			}	
		}

		@Override
		public int DevGetPort(int devIndex)
		{
			return _clsLibInterface.DevGetPort(devIndex);
		}

		@Override
		public String DevGetPin(int devIndex)
		{
			return _clsLibInterface.DevGetPin(devIndex);
		}

		// The game and credentials are recorded before the library call, so they stay set even
		// when loading fails. Null game id, DYID and token become empty strings, while sGameName
		// is stored as given.
		@Override
		public int LoadGameModule(String sModuleDir, String sGameID,
				String sGameName, String sDYID, String sToken)
		{
			if(sDYID == null) sDYID = "";	
			if(sToken == null) sToken = "";
			if(sGameID == null) sGameID = "";
			_sPlayGameID = sGameID;
			_sPlayGameName = sGameName;
			_sDYID = sDYID;
			_sToken = sToken;
			
			LogManager.FrameworkLog(this.getClass(), TAG+"::LoadGameModule , sGameID="+sGameID+",sGameName="+sGameName+",_sDYID="+_sDYID);
			return _clsLibInterface.LoadGameModule(sModuleDir);
		}

		// Clears the credentials and current game together with the module. Afterwards the
		// keep-alive, ticket and purchase checks see an empty session.
		@Override
		public int UnloadGameModule()
		{
			_sPlayGameID = "";
			_sPlayGameName = "";
			_sDYID = "";
			_sToken = "";
			_sGameID = "";
			
			return _clsLibInterface.UnloadGameModule();
		}

		@Override
		public void callKeyAction(int iKey) {
			Log.e("IRemoteService.Stub","callKeyAction"+iKey);
			_clsLibInterface.callKeyAction(iKey);
		}

		@Override
		public void DevSetModuleInfo(String sInfo) {
			_clsLibInterface.DevSetModuleInfo(sInfo);
		}

		@Override
		public void ConfLobbyName(String lobbyName) {
			_clsLibInterface.ConfLobbyName(lobbyName);
		}

		@Override
		public void ConfEnablePhoneBroadcast() {
			_clsLibInterface.ConfEnablePhoneBroadcast();
		}

		@Override
		public void SetNoQRPinCode(String pin) {
			_clsLibInterface.SetNoQRPinCode(pin);
		}
		
		@Override
		public void LobbyClose() {
			_clsLibInterface.LobbyClose();	
		}

		// Detaches and nulls both handlers, then closes the lobby, disconnects the devices, quits
		// the read thread and stops the connection. After this the stub no longer processes
		// library or web messages.
		@Override
		public void DevConnStop()
		{
			if(_clsLibInterface != null){
			_clsLibInterface.reomveHandler(_handlerLib);
			if(_handlerLib != null){
				_handlerLib.removeCallbacksAndMessages(null);
				_handlerLib = null;
			}
			_handlerLib = null;
			if(_webContent != null){
				_webContent.removeCallbacksAndMessages(null);
				_webContent = null;
			}
			_webContent = null;	
			_clsLibInterface.LobbyClose();
			_clsLibInterface.DevDisconnectAll();
			_clsLibInterface.QuitThread();
			_clsLibInterface.DevConnStop();
			}
		}

		// Upserts by GameID. Every entry with the same GameID is replaced by the new item, and the
		// item is appended only when none matched.
		@Override
		public void setGameItemList(String gameid, String packagename, String newgameid, String tclappid, String Modulepath, boolean IsServerVaild)
		{	
			Log.i(Config.LOGTag, "DYService || setGameItemList gameid = "+gameid+" IsServerVaild ="+IsServerVaild);
			GameItem gameitem = new GameItem();
			
			gameitem.GameID = gameid;
			gameitem.PackageName = packagename;
			gameitem.NewGameID = newgameid;
			gameitem.TCLAppid = tclappid;
			
			gameitem.ModulePath = Modulepath;
			
			gameitem.IsServerVaild = IsServerVaild;
	
			if(!m_lstAllGame.isEmpty()){
				boolean isGameInData = false;
				
				for(int cn=0; cn<m_lstAllGame.size(); cn++)
				{	
					if(m_lstAllGame.get(cn).GameID.compareTo(gameitem.GameID) == 0)
					{
						// A matched entry whose GameID contains 159 has its package replaced by
						// Switchgamepackagename before it is stored, so CheckGameInList can find
						// it.
						if(m_lstAllGame.get(cn).GameID.contains("159")){
							gameitem.PackageName = Switchgamepackagename;
						}					
						m_lstAllGame.set(cn, gameitem);
						isGameInData = true;
					}
				}		
				if(!isGameInData){
					m_lstAllGame.add(gameitem);
				}
							
			}else{
				m_lstAllGame.add(gameitem);
			}
		}

		// Replacing the credentials also stops the keep-alive loop. A caller must call
		// startKeepAlive again for the new token to be kept alive.
		@Override
		public void setDYIDToken(String sDYID, String sToken) {
			if(sToken == null) sToken = "";	
			if(sDYID == null) sDYID = "";
			_sDYID = sDYID;
			_sToken = sToken;	
			try {				
				mBinder.stopKeepAlive();
			} catch (RemoteException e) {
				e.printStackTrace();
			} 
		}		

		// Writes the server endpoints into static Config fields that lobbyNoticeToCallBack and
		// getDyIDByLobbySignIn read. The callback base is APIURL with /lobbyNoticeToCallBack?
		// appended. The method always returns 0.
		@Override
		public int InitJarValue(String APIURL, String APPLOADURL, String APIOLDURL, boolean isSTD) {
			Config.LOBBY_API = APIURL;
			Config.URL_LOBBY_NOTICE_TO_CALLBACK = APIURL + "/lobbyNoticeToCallBack?";
			Config.BASE_URL_GAME_APK = APPLOADURL;
			Config.LOBBY_OLDAPI = APIOLDURL;
			Config.LOBBY_API_ISSTD = isSTD;
			LogManager.Debug(this.getClass(),Config.LOBBY_API);
			LogManager.Debug(this.getClass(),Config.BASE_URL_GAME_APK);
			LogManager.Debug(this.getClass(),Config.LOBBY_OLDAPI);
			return 0;			
		}

		// Registration is attempted only while networkintent is null. Exceptions are logged and
		// swallowed, so a caller cannot tell whether registration happened.
		@Override
		public void registerNetworkBoardcast() {
			
			try {
				Log.e(Config.LOGTag, "registerReceiver BroadcastReceiver for network");
				if(networkintent == null){
					networkintent = registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		
		@Override
		public void unregisterNetworkBoardcast() {
			try {
				Log.e(Config.LOGTag, "UNregisterReceiver BroadcastReceiver for network");
				if(networkintent != null){
					unregisterReceiver(mConnReceiver);
					networkintent = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}

		// Only the reward point key is stored; other keys are ignored. A value that does not parse
		// as a long is logged and leaves _lRewardPoint unchanged.
		@Override
		public void setKeyValue(String sKey, String sValue) {
			if(sKey == null || sKey.length() <= 0)
			{
				LogManager.ErrorLog(this.getClass(), TAG+"::setKeyValue , sKey == null || sKey.length() <= 0");
				return;
			}
			LogManager.Debug(this.getClass(),TAG+"::setKeyValue , sKey="+sKey+",sValue="+sValue);
			
			if(sKey.equalsIgnoreCase(KEY_REWARD_POINT))
			{
				try{_lRewardPoint = Long.parseLong(sValue);}catch(Exception e){e.printStackTrace();}
			}	
		}

		// Returns -1 when the DYID or token is empty. Otherwise it sets the running flag. If a
		// loop thread already exists, it sleeps 2 seconds on the caller's thread and sends one
		// immediate keep-alive instead of starting a second thread. If none exists, it starts a
		// thread that sends one keep-alive every 60 seconds (2 s plus 58 s).
		@Override
		public int startKeepAlive() {
			Log.e("LobbyAliveStart", "start");
			int iRtn = 0;
			if((_sDYID.compareTo("") == 0) || (_sToken.compareTo("") == 0)){
				Log.e("LobbyAliveStart ERROR", "_sDYID & _sToken empty.");
				iRtn = -1;
				return iRtn;
			}else{
				_bRunningKeepAlive = true;
				Log.e("LobbyAliveStart","Now Token set");
				if(_tKeepAlive != null)
				{				
					try {
						Thread.sleep(2000);				
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					WebAPI.getInstance().lobbyKeepAlive(DYService.this, _sDYID, _sToken);
					return iRtn;
				}								
				// The flag is checked only between cycles, so a stop takes effect up to 60 seconds
				// later. An exception in a cycle is logged and the loop continues.
				_tKeepAlive = new Thread(new Runnable(){

					@Override
					public void run() {
						while(_bRunningKeepAlive){
							try {
								Thread.sleep(2000);
								WebAPI.getInstance().lobbyKeepAlive(DYService.this, _sDYID, _sToken);						
								Thread.sleep(58000);		
							} catch (Exception e) {
								e.printStackTrace();
							}
												
						}
						// Clearing the reference before the restart check lets startKeepAlive
						// create a fresh thread instead of taking its single-shot path.
						_tKeepAlive = null;
						if(_bRunningKeepAlive)
						{//started again while this thread was leaving its loop
							startKeepAlive();
						}
					}
				
				});
				_tKeepAlive.start();
			}
			return iRtn;
		}

		// Clears the flag only; the loop thread notices it after its current sleep.
		@Override
		public void stopKeepAlive() {
			_bRunningKeepAlive = false;	
		}
		
		// Runs once per stub, because _webapi stays set. WebAPI delivers its results to
		// _webContent, whose branches are keyed by the WebAPI message codes.
		private void InitWebAPI()
		{							
			if(_webapi == null){
				_webapi = WebAPI.getInstance();
				LogManager.ErrorLog(this.getClass(), "_webContent="+_webContent);									
				_webapi.setContentHandler(_webContent);	
			}			
		}
		
		// Returns true only when the message is fully handled here, so _handlerLib does not
		// rebroadcast it. The first loop records connect, account and disconnect data for slots 0
		// to 3. The else-if chain then takes at most one action, so its order matters: for
		// example, a slot-0 connect message never reaches the SwitchGame or purchase checks.
		private boolean handleCommandHere(String sMessage)
		{
			
			for(int cn=0; cn<4; cn=cn+1)
			{
				if(LibParser.IsDeviceConnectedByIndex(sMessage, cn))
				{
					
					// The slot keeps only the latest connect message; an older one is replaced.
					String DeviceLM = DeviceInfo.get("Device"+"\t"+cn);
					if(DeviceLM != null)
					{					
						DeviceInfo.remove("Device"+"\t"+cn);	
					}
					
					DeviceInfo.put("Device"+"\t"+cn, sMessage);
					Log.i(Config.LOGTag, "Put Device "+cn+" Info to Map || "+sMessage);
					Log.i(Config.LOGTag, "Double Check from Map "+DeviceInfo.get("Device"+"\t"+cn));
	
				}
				if(LibParser.IsDeviceAccountInfoByIndex(sMessage, cn))
				{
					
					
					String DeviceAc = DeviceInfo.get("DeviceAccount"+"\t"+cn);
					
					if(DeviceAc != null)
					{
						DeviceInfo.remove("DeviceAccount"+"\t"+cn);		
					}
					DeviceInfo.put("DeviceAccount"+"\t"+cn, sMessage);
					Log.i(Config.LOGTag, "Put Device "+cn+" Account to Map || "+sMessage);
					Log.i(Config.LOGTag, "Double Check from Map "+DeviceInfo.get("DeviceAccount"+"\t"+cn));
					
				}
				
				// A disconnect drops both the connect and the account data for the slot, so
				// neither CheckMobileConnect nor doReplyMobileUser reports that device again.
				if(LibParser.IsDeviceDisConnectByIndex(sMessage, cn))
				{		
					String DeviceLM = DeviceInfo.get("Device"+"\t"+cn);
					String DeviceAc = DeviceInfo.get("DeviceAccount"+"\t"+cn);
					if(DeviceLM != null)
					{
						String sRemoved = DeviceInfo.remove("Device"+"\t"+cn);	
						if(sRemoved == null)
						{
							Log.e(Config.LOGTag, "Device remove failed "+cn);
						}
					}
					if(DeviceAc != null)
					{
						String sRemoved = DeviceInfo.remove("DeviceAccount"+"\t"+cn);
						if(sRemoved == null)
						{
							Log.e(Config.LOGTag, "DeviceAccount remove failed "+cn);
						}
					}						
					Log.i(Config.LOGTag, "DeviceAccount"+"\t"+cn+" is deleteing");
					if(DeviceInfo.get("DeviceAccount"+"\t"+cn) != null)
					{
						Log.i(Config.LOGTag, "DeviceAccount "+cn+"not deleted");
					}
					if(DeviceInfo.get("Device"+"\t"+cn) != null)
					{
						Log.i(Config.LOGTag, "Device info "+cn+"not deleted");
					}
				}		
			}
			
			if(LibParser.IsDeviceConnectedByIndex(sMessage, 0))
			{
				LogManager.Debug(this.getClass(), "LibInterface::_handlerLib , connected");
				_mainDevice = LibParser.getDeviceItemByIndex(sMessage, 0);
				
				LogManager.ErrorLog(this.getClass(), "_bLobbyCrash="+_bLobbyCrash+",_bGameConnect="+_bGameConnect);
				// A phone connecting at slot 0 while the lobby counts as crashed and no game is
				// connected relaunches the lobby app, unless its process is already running.
				if(_bLobbyCrash && !_bGameConnect){						
					LaunchGameZone(getApplicationContext());
				}	
			}else if(LibParser.IsDeviceDisConnectByIndex(sMessage, 0))
			{
				LogManager.Debug(this.getClass(), "LibInterface::_handlerLib , dis-connected");
				if(_mainDevice != null) _mainDevice.clear();
				_mainDevice = null;	
			}else if(sMessage.contains("SwitchGame")){		
				
				// With a crashed lobby the request is refused with -4. Otherwise the target must
				// be in the catalogue and marked valid (CheckGameInList has already sent -3 when
				// it is not). The game then gets result 0, and the app receives the original
				// message with two tabs and the target package appended.
				if(_bLobbyCrash){
					SwitchGameWhenLobbyCrash();
				}else{
					boolean IsGameInList = CheckGameInList();
					if(IsGameInList){
						sendCommand2Game("SwitchGameResult\t0");
						String NewMessage = sMessage+"\t\t"+Switchgamepackagename;
						Intent i = new Intent(NOTIFICATION);  
						i.putExtra(MSG_NAME, NewMessage);
						sendAppBroadcast(i);
					}			
				}		
				return true;
			}else if(sMessage.contains("CMD:LOGIN")){
				// Service-side sign-in only happens while the lobby counts as crashed and no DYID
				// is set.
				if(_bLobbyCrash){
					if(_sDYID == null || _sDYID.length() <= 0){
						doLogin(sMessage);				
					}
				}
				
			}else if(LibParser.getOtherDevices(sMessage, _alOtherConnectedDevice)) {
				if(_alOtherConnectedDevice.size() > 0)
					LogManager.Debug(this.getClass(), "LibInterface::_handlerLib , _alOtherConnectedDevice.size() > 0");
			}else if(sMessage.contains("\tGameConnect")){
				// Opening a game reports the OPEN app state to the server only when the DYID,
				// token and game id are all non-empty.
				_bGameConnect = true;
				if(_sDYID == null || _sToken == null || _sPlayGameID == null){
					Log.e(Config.LOGTag, "GameConnect for updateAppState DYID or Token or GameID is null");
				}else{
					if( (_sDYID.compareTo("") == 0) || (_sToken.compareTo("") == 0) || (_sPlayGameID.compareTo("") == 0) ){
						Log.e(Config.LOGTag, "GameConnect for updateAppState DYID or Token or GameID is empty");
					}else{
						WebAPI.getInstance().updateAppState(_sDYID, _sPlayGameID, _sToken, WebAPI.getInstance().UpdateAPPState_OPEN);
					}
				}
			}else if(sMessage.contains("\tGameDisconnect")){
				// A GameDisconnect reports the CLOSE state under the same condition, then unloads
				// the module and stops the keep-alive loop.
				_bGameConnect = false;
				boolean callupdateappstate = true;
				if(_sDYID == null || _sToken == null || _sPlayGameID == null){
					Log.e(Config.LOGTag, "tGameDisconnect for updateAppState DYID or Token or GameID is null");
					callupdateappstate = false;
				}
				if( (_sDYID.compareTo("") == 0) || (_sToken.compareTo("") == 0) || (_sPlayGameID.compareTo("") == 0) ){
					Log.e(Config.LOGTag, "tGameDisconnect for updateAppState DYID or Token or GameID is empty");
					callupdateappstate = false;
				}
				
				if(callupdateappstate){
					WebAPI.getInstance().updateAppState(_sDYID, _sPlayGameID, _sToken, WebAPI.getInstance().UpdateAPPState_CLOSE);
				}			
				
				LogManager.Debug(this.getClass(), TAG+"::UnloadModule");
				int iRtn = -1;
				try
				{							
					iRtn = UnloadGameModule();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if(iRtn == 0)
				{
					_bIsLoadModule = false;
				}else
				{
					LogManager.ErrorLog(this.getClass(), "error to UnloadGameModule , iRtn="+iRtn);
				}		
				stopKeepAlive();
			}else if(sMessage.contains("RefreshToken")){
				// Token refresh, ticket and balance requests are served here only with a crashed
				// lobby and a connected game. Otherwise they fall through, return false and are
				// broadcast to the app.
				if(_bLobbyCrash && _bGameConnect){
					doRefreshToken();
				}
				
			}else if(LibParser.IsGameNeedTicket(sMessage))
			{
				if(_bLobbyCrash && _bGameConnect){
					doGetTicket();
				}
			}else if(LibParser.IsGameNeedBalance(sMessage)){
				if(_bLobbyCrash && _bGameConnect){
					doGetBalance();
				}			
			}else
			{
				// Each return code has its own handler: 1 is an RMB purchase request, 2 its
				// result, 3 a DY purchase request, and 4 the game's receipt of a DY result. Any
				// other positive code falls through to the checks below.
				if(LibParser.isBuyItemFromGame(sMessage) > 0)
				{									
					if(LibParser.isBuyItemFromGame(sMessage) == 1){
						doBuyItemRMB(sMessage);
						return true;
					}else if(LibParser.isBuyItemFromGame(sMessage) == 3){
						doBuyItemDY(sMessage,Checknetwork());
						return true;
					}else if(LibParser.isBuyItemFromGame(sMessage) == 4){
						doBuyItemDYResultRecv(sMessage);
						return true;
					}else if(LibParser.isBuyItemFromGame(sMessage) == 2){
						doBuyItemRMBResult(sMessage);
						return true;
					}
				}
				// Achievement commands are handled only while the lobby counts as crashed.
				// Otherwise they return false and reach the app as a broadcast.
				if(sMessage.contains("COMMIT_ACHIEVE") && _bLobbyCrash){
					docommitUserGameAchievement(sMessage);
					return true;
				}else if(sMessage.contains("GET_ACHIEVE") && _bLobbyCrash){
					douserHoldGameAchievementList();
					return true;
				}else if(sMessage.contains("GET_REWARD_POINT"))
				{
					doReplyRewardPoint();
					return true;
				}else if(sMessage.contains("GET_MOBILE_USER\t"))
				{
					doReplyMobileUser(sMessage);
					return true;
				}
			}
			return false;
		}
		
		// The installed-package lookup only logs the version, and a missing package does not
		// change the result. The first catalogue entry with Switchgamepackagename decides the
		// outcome: the method returns true if that entry is marked valid. If the entry is not
		// valid or none exists, it sends -3 to the game and returns false. An empty catalogue
		// returns false without a reply.
		public boolean CheckGameInList(){		
			try {
				Log.e(Config.LOGTag, "IsGameNeedUpdate iGameVersionCode start");
				int iGameVersionCode = DYService.this.getApplication().getPackageManager().getPackageInfo(Switchgamepackagename, 0).versionCode;
				Log.e(Config.LOGTag, "IsGameNeedUpdate iGameVersionCode "+iGameVersionCode);
				
				String sGameVersionName = DYService.this.getApplication().getPackageManager().getPackageInfo(Switchgamepackagename, 0).versionName;
				Log.i("dygamezone", String.format("Package : %s , Version Code : %d , Version Name : %s", Switchgamepackagename, iGameVersionCode, sGameVersionName));
				
			} catch (Exception e) {
				LogManager.Debug("dygamezone", "Utility::IsGameAPKNeedUpdate error");
				Log.e("dygamezone",e.toString());
			}
			
			if(m_lstAllGame != null){
				if(!m_lstAllGame.isEmpty()){
					int gameindex = -1;
					for(int kn=0; kn<m_lstAllGame.size(); kn++)
					{
						if(m_lstAllGame.get(kn).PackageName.compareTo(Switchgamepackagename) == 0)
						{
							gameindex = kn;
							if(!m_lstAllGame.get(kn).IsServerVaild){
								gameindex = -1;
							}
							break;
						}
					}
					
					Log.i(Config.LOGTag, "switched game index " + gameindex);
					if(gameindex == -1){
						sendCommand2Game("SwitchGameResult\t-3");
						return false;
					}else{
						
						return true;
					}	
				}else{
					Log.e(Config.LOGTag, "m_lstAllGame is empty");
				}		
			}else{
				Log.e(Config.LOGTag, "m_lstAllGame is null");
			}			
			return false;
		}
		// handleCommandHere calls this one-argument form: with a crashed lobby, a switch is always
		// refused with -4.
		public void SwitchGameWhenLobbyCrash(){
			sendCommand2Game("SwitchGameResult\t-4");
		}
		// Sends one result code to the game, checked in this order: -2 when the DYID yields no
		// user id or the token is empty, -1 when the target package is not installed, -3 when it
		// is not in the catalogue, otherwise 0. On 0 it also records the last matching index. An
		// empty catalogue returns without a reply.
		public void SwitchGameWhenLobbyCrash(String dyid, String token){
			boolean isGameExist = false;
			String PlaygameID = "";
			try {
				Log.e(Config.LOGTag, "IsGameNeedUpdate iGameVersionCode start");
				int iGameVersionCode = DYService.this.getApplication().getPackageManager().getPackageInfo(Switchgamepackagename, 0).versionCode;
				Log.e(Config.LOGTag, "IsGameNeedUpdate iGameVersionCode "+iGameVersionCode);
				
				String sGameVersionName = DYService.this.getApplication().getPackageManager().getPackageInfo(Switchgamepackagename, 0).versionName;
				Log.i("dygamezone", String.format("Package : %s , Version Code : %d , Version Name : %s", Switchgamepackagename, iGameVersionCode, sGameVersionName));
				isGameExist = true;
			} catch (Exception e) {
				LogManager.Debug("dygamezone", "Utility::IsGameAPKNeedUpdate error");
				Log.e("dygamezone",e.toString());
			}
			
			if(dyid != null){
				if(dyid.compareTo("") != 0){
					PlaygameID = Tool.ParseDyIDToUserID(dyid);
				}			
			}
			
			if(PlaygameID.compareTo("") == 0){
				sendCommand2Game("SwitchGameResult\t-2");
				return ;
			}
			
			if(token == null){
				sendCommand2Game("SwitchGameResult\t-2");
				return ;
			}else{
				if(token.compareTo("") == 0){
					sendCommand2Game("SwitchGameResult\t-2");
					return ;
				}
			}
				
			if(isGameExist){
				if(m_lstAllGame != null){
					if(!m_lstAllGame.isEmpty()){
						int gameindex = -1;
						for(int kn=0; kn<m_lstAllGame.size(); kn++)
						{
							if(m_lstAllGame.get(kn).PackageName.compareTo(Switchgamepackagename) == 0)
							{
								gameindex = kn;
							}
						}
						if(gameindex != -1){
							sendCommand2Game("SwitchGameResult\t0");
							_bSwitchGame = true;
							SwitchGameInt = gameindex;					
						}else{
							sendCommand2Game("SwitchGameResult\t-3");
							return ;
						}				
					}else{
						Log.e(Config.LOGTag, "m_lstAllGame is empty");
						return ;
					}		
				}else{
					Log.e(Config.LOGTag, "m_lstAllGame is null");
					return ;
				}
			}else{
				sendCommand2Game("SwitchGameResult\t-1");
				return ;
			}		
		}

		// Returns -100 or -101 for a missing or empty module dir, -11 when config.txt is absent,
		// -12 when the previous module fails to unload, -13 when no MAIN activity matches
		// sPackageName, otherwise the LoadModule result. The license mode and user info are
		// written before the module loads, and the activity starts last.
		public int playGame(String sModuleDir, String sPackageName,boolean Licence, String GameID, String UserID, String Token){
			if(sModuleDir == null)
			{
				return -100;
			}else if(sModuleDir.length() <= 0)
			{
				return -101;
			}else
			{
				int iRtn = 0;		
				// config.txt is appended directly, so sModuleDir must end with a path separator.
				String sCheckFile = sModuleDir + "config.txt";
				File f = new File(sCheckFile);
				String sClassName = "";
				if(f.exists())
				{
					// UnLoad Module
					if(_bIsLoadModule)
					{
						int iUnload = UnloadModule();
						if(iUnload != 0)
						{
							LogManager.ErrorLog(this.getClass(), "error to unlaod module, return , iUnload="+iUnload);
							return -12;
						}
					}
					
					PackageManager pkgMgt = DYService.this.getApplication().getPackageManager();
					boolean bFind = false;
					Intent it = new Intent(Intent.ACTION_MAIN);
					// The intent has no category, so every MAIN activity is scanned. The first one
					// in the package, compared case-insensitively, supplies the class name, and
					// the installed package's spelling replaces the caller's.
					List<ResolveInfo> ra = pkgMgt.queryIntentActivities(it, 0);
						for (int j = 0; j < ra.size(); j++)
						{
							ActivityInfo ai = ra.get(j).activityInfo;
							String sCurPackageName = ai.applicationInfo.packageName;
							if (sPackageName.toLowerCase().equals(sCurPackageName.toLowerCase()))
							{
								bFind = true;
								sPackageName = sCurPackageName;
								sClassName = ai.name;
								break;
							}
						}
					
					if(!bFind || sClassName == null || sClassName.length() <= 0)
					{
						return -13;
					}
					// A failing DevSetModuleInfo is logged and does not stop the launch.
					if(Licence){
						try{
							DevSetModuleInfo("License" + '\t' + "Std");
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					}else{
						try{
							DevSetModuleInfo("License" + '\t' + "Trial");
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					
					// UserInfo2 is sent whenever both values are non-null, even when they are
					// empty.
					if (UserID != null && Token != null) {
						SendUserInfo2ToGame(UserID, Token);
					}
					
					// Load Game Module
	
					iRtn = LoadModule(sModuleDir);
					if(iRtn != 0)
					{
						// A -4 result gets one unload-and-retry. Any other failure, or a second
						// failure, is returned as is.
						if(iRtn == -4){
							UnloadModule();
							
							iRtn = LoadModule(sModuleDir);
							if(iRtn != 0)
							{
								LogManager.ErrorLog(this.getClass(), "error to load module, iRtn2="+iRtn);
								return iRtn;
							}
						}else{
							LogManager.ErrorLog(this.getClass(), "error to load module, ret="+iRtn);
							return iRtn;
						}				
					}
					// The server is told the game opened only when the user id and token are both
					// non-empty.
					if (UserID != null && Token != null) {
						if ((UserID.compareTo("") != 0)
								&& (Token.compareTo("") != 0)) {
							WebAPI.getInstance().gameOpenOrClose(GameID, UserID, WebAPI.GAME_OPEN);
						}					
					}
					
					// Open Game
					OpenGame(sPackageName, sClassName);	
				}else
				{
					LogManager.ErrorLog(this.getClass(), "File:"+sCheckFile+" not exist!");
					return -11;
				}
				
				return iRtn;
			}
		}

		
		
		
		 /**
		 * 	載入 Module
		 */
		private int LoadModule(String sModuleDir)
		{
			// The game id, name and credentials come from GlobalInfo, not from playGame's
			// arguments. A thrown exception leaves the result at -1. _bIsLoadModule records
			// success so that playGame unloads first next time.
			LogManager.Debug(this.getClass(), "GameDetail::LoadModule");
			if(sModuleDir == null)
			{
				return -100;
			}else if(sModuleDir.length() <= 0)
			{
				return -101;
			}else
			{
				int iRtn = -1;
				try
				{
					iRtn = LoadGameModule(sModuleDir, GlobalInfo.getInstance().nowplayinggame, GlobalInfo.getInstance().nowplayinggamename, GlobalInfo.getInstance().DyID, GlobalInfo.getInstance().Token);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if(iRtn == 0)
				{
					_bIsLoadModule = true;
				}else
				{
					LogManager.ErrorLog(this.getClass(), "error to LoadModule , iRtn="+iRtn);
				}
				return iRtn;
			}
		}
		
		
		
		// Builds UserInfo2, UserID:42, Token:abc and UserDYID with the GlobalInfo DyID, joined by
		// tabs. doRefreshToken builds the same layout from the service's own credentials.
		public void SendUserInfo2ToGame(String UserID, String Token) {
			StringBuilder buildstring = new StringBuilder();
			buildstring.append("UserInfo2" + '\t');
			buildstring.append("UserID:" + UserID + '\t');
			buildstring.append("Token:" + Token + '\t');
			
			buildstring.append("UserDYID:" + GlobalInfo.getInstance().DyID);
			Log.i("Send UserInfo2 command to game", "UserID:" + UserID);
			try
			{
				DevWriteMsg(buildstring.toString());
			}catch (Exception e)
			{
				e.printStackTrace();
			}	
		}
		
		
		/**
		 * 	卸載 Module
		 */
		public int UnloadModule()
		{
			// _bIsLoadModule is cleared only on a 0 result, so after a failed unload the module
			// still counts as loaded.
			LogManager.Debug(this.getClass(), "GameDetail::UnloadModule");
			int iRtn = -1;
			try
			{							
				iRtn = UnloadGameModule();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if(iRtn == 0)
			{
				_bIsLoadModule = false;
			}else
			{
				LogManager.ErrorLog(this.getClass(), "error to UnloadGameModule , iRtn="+iRtn);
			}
			return iRtn;
		}
		
		
		
		// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
		// context. The FromGameZone extra carries the game's own package name.
		private void OpenGame(String sPackageName, String sClassName)
		{
			Intent IntentGame = new Intent(Intent.ACTION_MAIN);
			IntentGame.addCategory(Intent.CATEGORY_LAUNCHER);
			IntentGame.setComponent(new ComponentName(sPackageName, sClassName));
			IntentGame.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			//add for shell game
			Bundle bundle = new Bundle();
			LogManager.Debug("EntryPoint","Shell Game, FromAIWI : " + sPackageName + ", ClassName="+sClassName);
			bundle.putString("FromGameZone", sPackageName);					
			IntentGame.putExtras(bundle);
			DYService.this.getApplication().startActivity(IntentGame);
		}
		
		// Returns true only when an active network exists and is both connected and available; no
		// active network counts as offline.
		public boolean Checknetwork() {
			ConnectivityManager connManager = (ConnectivityManager) DYService.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo i = connManager.getActiveNetworkInfo();
			if (i != null) {
				if (!i.isConnected() || !i.isAvailable()) {
					return false;
				} else {
					return true;
				}
			}
			return false;
		}
		
		// Parses TRADE_ID and GAME_SERVER_URL from the tab fields starting at the BUY_ITEM_RMB
		// tag. Replies -201 when no user is set, -101 when no game is loaded and -100 when no
		// device is connected. Otherwise it records the trade and forwards the request, with user,
		// token and game details, as a MsgNotify to the first connected device.
		private void doBuyItemRMB(String sMessage)
		{		
			Log.e("doBuyItemRMB", "start");
			int iPos = sMessage.indexOf("BUY_ITEM_RMB" + '\t');
			if(iPos < 0)
			{
				LogManager.ErrorLog(this.getClass(), "doBuyItemRMB, iPos < 0, skip");
				return;
			}
			sMessage = sMessage.substring(iPos);
			String [] sAryCell = sMessage.split("\t", -1);
			final String TAG_1 = "TRADE_ID:";
			final String TAG_2 = "GAME_SERVER_URL:";
			String sTradeID = "";
			String sGAME_SERVER_URL = "";
			// The recorded trade fields are cleared before validation, so a rejected request also
			// forgets the earlier trade.
			_sTradeID = "";
			_sGAME_SERVER_URL = "";
			for(int i=0; i<sAryCell.length; i=i+1)
			{
				if(sAryCell[i].startsWith(TAG_1))
				{
					sTradeID = sAryCell[i].substring(TAG_1.length());
				}else if(sAryCell[i].startsWith(TAG_2))
				{
					sGAME_SERVER_URL = sAryCell[i].substring(TAG_2.length());
				}
			}
			
			if(_sDYID == null || _sDYID.length() <= 0 )
			{
				LogManager.ErrorLog(this.getClass(), "doBuyItemRMB, _sDYID is empty, skip");
				sendCommand2Game("BUY_ITEM_RMB_RESULT" +
						'\t' + "STATUS:-201" +
						'\t' + "TRADE_ID:" + sTradeID);
				return;
			}else if(_sPlayGameID.compareTo("") == 0)
			{
				LogManager.ErrorLog(this.getClass(), "doBuyItemRMB, clsGameItem == null, skip");
				sendCommand2Game("BUY_ITEM_RMB_RESULT" +
						'\t' + "STATUS:-101" +
						'\t' + "TRADE_ID:" + sTradeID);
				return;
			}
			int iDeviceIndex = getFirstConnectedIndex();
			if(iDeviceIndex < 0)
			{
				LogManager.ErrorLog(this.getClass(), "doBuyItemRMB, iDeviceIndex < 0, skip");
				sendCommand2Game("BUY_ITEM_RMB_RESULT" +
						'\t' + "STATUS:-100" +
						'\t' + "TRADE_ID:" + sTradeID);
				return;
			}		
			
			_sTradeID = sTradeID;
			_sGAME_SERVER_URL = sGAME_SERVER_URL;
			_sGameID = _sPlayGameID;
			
			String sUserID = Tool.ParseDyIDToUserID(_sDYID);			
			String sDYID = _sDYID;
			String sToken = _sToken;
			String sGameID = _sPlayGameID;
			String sGameName = _sPlayGameName;
			
			_bMobileBuyingItem = true;
			
			// For device 0 the text is MsgNotify, 0, 1, 0, CMD: followed by the trimmed buy
			// message, then USERID, DYID, TOKEN, GAME_ID and GAME_NAME fields, all separated by
			// tabs.
			sendCommand2Game("MsgNotify\t" + iDeviceIndex + "\t1\t" + 0
					+ "\tCMD:" + sMessage
					+ "\tUSERID:" + sUserID
					+ "\tDYID:" + sDYID
					+ "\tTOKEN:" + sToken
					+ "\tGAME_ID:" + sGameID
					+ "\tGAME_NAME:" + sGameName
					);
		}	
		
		// Any STATUS other than 0 is reported to the game as -1. A successful result is forwarded
		// straight to the game when a game server URL was recorded, or when no SERVER_TRADE_ID
		// came back. With a server trade id and no URL, it goes through lobbyNoticeToCallBack,
		// which forwards it and then notifies the lobby server.
		private void doBuyItemRMBResult(String sMessage)
		{
			Log.e("doBuyItemRMBResult", "start");
			_bMobileBuyingItem = false;
			if(sMessage == null)
			{
				LogManager.ErrorLog(this.getClass(), "doBuyItemRMBResult , sMessage == null");
				return;
			}
			int iPos = sMessage.indexOf("BUY_ITEM_RMB_RESULT" + '\t');
			if(iPos < 0)
			{
				LogManager.ErrorLog(this.getClass(), "doBuyItemRMBResult, iPos < 0, skip");
				return;
			}
			sMessage = sMessage.substring(iPos);
		
			String [] sAryCell = sMessage.split("\t", -1);
			
			final String TAG_1 = "STATUS:";
			final String TAG_2 = "TRADE_ID:";		
			final String TAG_3 = "SERVER_TRADE_ID:";		
			String sStatus = "";
			String sTradeID = "";
			String sServerTradeID = "";
			for(int i=0; i<sAryCell.length; i=i+1)
			{
				if(sAryCell[i].startsWith(TAG_1))
				{
					sStatus = sAryCell[i].substring(TAG_1.length());
				}else if(sAryCell[i].startsWith(TAG_2))
				{
					sTradeID = sAryCell[i].substring(TAG_2.length());
				}else if(sAryCell[i].startsWith(TAG_3)){
					// Overwritten only when the field is present, so a result without it leaves
					// the previous server trade id in place.
					sServerTradeID = sAryCell[i].substring(TAG_3.length());
					_sServerTradeID = sServerTradeID;
				}
			}
			
			// A missing STATUS field leaves an empty string, which also counts as failure here.
			if(sStatus.equalsIgnoreCase("0") == false)
			{
				LogManager.ErrorLog(this.getClass(), "doBuyItemRMBResult , sStatus != 0");
				sendCommand2Game("BUY_ITEM_RMB_RESULT" +
						'\t' + "STATUS:-1" +
						'\t' + "TRADE_ID:" + sTradeID);
				return;
			}
			if(_sGAME_SERVER_URL == null || _sGAME_SERVER_URL.length() <= 0){
				if(sServerTradeID.length() > 0){
					lobbyNoticeToCallBack(sMessage);
				}else{
					LogManager.Debug(this.getClass(), "_sGAME_SERVER_URL is not empaty but sServerTradeID is empty.");
					sendCommand2Game(sMessage);
				}
			}else{
				sendCommand2Game(sMessage);
					
			}
		}
		
		// Parses the trade, fee, server URL, item and quantity fields. Replies -201 without
		// credentials and -204 without a network. Otherwise it starts consumeByDYID, whose reply
		// arrives on the CONSUME branch of _webContent.
		private void doBuyItemDY(String sMessage, boolean WebConnection)
		{
			// 解析封包
			if(sMessage == null)
			{
				LogManager.ErrorLog(this.getClass(), "doBuyItemDY , sMessage == null");
				return;
			}
			int iPos = sMessage.indexOf("BUY_ITEM_DY" + '\t');
			if(iPos < 0)
			{
				LogManager.ErrorLog(this.getClass(), "doBuyItemDY, iPos < 0, skip");
				return;
			}
			sMessage = sMessage.substring(iPos);
			String [] sAryCell = sMessage.split("\t", -1);
			final String TAG_1 = "TRADE_ID:";
			final String TAG_2 = "TOTAL_FEE:";
			final String TAG_3 = "GAME_SERVER_URL:";
			final String TAG_4 = "ITEM_ID:";
			final String TAG_5 = "ITEM_NAME:";
			final String TAG_6 = "QUANTITY:";
			String sTradeID = "";
			String sTotalFee = "";
			String sGameServerURL = "";
			String sItemID = "";
			String sItemName = "";
			String sQuantity = "";
			for(int i=0; i<sAryCell.length; i=i+1)
			{
				if(sAryCell[i].startsWith(TAG_1))
				{
					sTradeID = sAryCell[i].substring(TAG_1.length());
				}else if(sAryCell[i].startsWith(TAG_2))
				{
					sTotalFee = sAryCell[i].substring(TAG_2.length());
				}else if(sAryCell[i].startsWith(TAG_3))
				{
					sGameServerURL = sAryCell[i].substring(TAG_3.length());
				}else if(sAryCell[i].startsWith(TAG_4))
				{
					sItemID = sAryCell[i].substring(TAG_4.length());
				}else if(sAryCell[i].startsWith(TAG_5))
				{
					sItemName = sAryCell[i].substring(TAG_5.length());
				}else if(sAryCell[i].startsWith(TAG_6))
				{
					sQuantity = sAryCell[i].substring(TAG_6.length());
				}
			}	
			if(_sDYID.compareTo("") == 0 || _sToken.compareTo("") == 0)
			{
				LogManager.ErrorLog(this.getClass(), "Token or DyID empty while buying game item");
				sendCommand2Game("BUY_ITEM_DY_RESULT" +
						'\t' + "STATUS:-201" +
						'\t' + "TRADE_ID:" + sTradeID);
				return;
			}							
			// 再呼叫 API 
			_sTradeID = sTradeID;
			_sGAME_SERVER_URL = sGameServerURL;
			_sGameID = _sPlayGameID;
			
			if(!WebConnection){
				sendCommand2Game("BUY_ITEM_DY_RESULT" +
						'\t' + "STATUS:-204" +
						'\t' + "TRADE_ID:" + sTradeID);
			}else{
				WebAPI.getInstance().consumeByDYID(_sGameID, "1", sGameServerURL, sTradeID, sTotalFee, sItemID, sItemName, sQuantity, _sDYID, _sToken);
			}

		}
	
		
		// Confirms the trade with S only when the game reports STATUS:0. A trade id that differs
		// from the recorded one is logged, but the id the game sent is still the one confirmed.
		private void doBuyItemDYResultRecv(String sMessage)
		{
			Log.e("doBuyItemDYResultRecv", "start");
			if(sMessage == null)
			{
				LogManager.ErrorLog(this.getClass(), "doBuyItemDYResultRecv , sMessage == null");
				return;
			}
			int iPos = sMessage.indexOf("BUY_ITEM_DY_RESULT_RECV" + '\t');
			if(iPos < 0)
			{
				LogManager.ErrorLog(this.getClass(), "doBuyItemDYResultRecv, iPos < 0, skip");
				return;
			}
			sMessage = sMessage.substring(iPos);
			
			String [] sAryCell = sMessage.split("\t", -1);
			
			final String TAG_1 = "TRADE_ID:";
			final String TAG_2 = "STATUS:";
			String sTradeID = "";
			String sStatus = "";
			for(int i=0; i<sAryCell.length; i=i+1)
			{
				if(sAryCell[i].startsWith(TAG_1))
				{
					sTradeID = sAryCell[i].substring(TAG_1.length());
				}else if(sAryCell[i].startsWith(TAG_2))
				{
					sStatus = sAryCell[i].substring(TAG_2.length());
				}
			}
			
			if(sStatus.equalsIgnoreCase("0") == false)
			{
				LogManager.ErrorLog(this.getClass(), "doBuyItemDYResultRecv, sStatus != 0, skip");
				return;
			}
			if(sTradeID.equalsIgnoreCase(_sTradeID) == false)
			{
				LogManager.ErrorLog(this.getClass(), "doBuyItemDYResultRecv, sTradeID("+sTradeID+") != _sTradeID("+_sTradeID+")");
			}
			
			LogManager.Debug(this.getClass(), "web api:consumeConfirmByDYID");
			WebAPI.getInstance().consumeConfirmByDYID(sTradeID, "S", _sDYID, _sToken);
		}

		
		
		// Replies -201 when no user is set and -101 when no game is loaded. Otherwise the ticket
		// request's answer arrives on the session-ticket branch of _webContent.
		private void doGetTicket()
		{
			if(_sDYID.length() <= 0)
			{
				sendCommand2Game("ReturnTicket\tStatus:-201");
			}else if(_sPlayGameID.length() <= 0)
			{
				LogManager.ErrorLog(this.getClass(), "doGetTicket, clsGameItem == null, skip");
				sendCommand2Game("ReturnTicket\tStatus:-101");
			}else{
				//call web api userGetAuthSessionTicketByDYID
				WebAPI.getInstance().userGetAuthSessionTicketByDYID(_sDYID, _sToken, _sPlayGameID);
			}
		}
		
		// The whole raw message goes to WebAPI, and the reply returns to the game as
		// COMMIT_ACHIEVE_RESULT.
		private void docommitUserGameAchievement(String sMessage){
			WebAPI.getInstance().commitUserGameAchievement(_sDYID, _sPlayGameID, _sToken, sMessage);
		}
		
		private void douserHoldGameAchievementList(){
			WebAPI.getInstance().userHoldGameAchievementList(_sDYID, _sPlayGameID, _sToken);
		}
		// Keep-alive loop control: the flag tells the loop to keep running, and the thread
		// reference shows whether a loop thread exists.
		private boolean _bRunningKeepAlive = false;
		private Thread _tKeepAlive = null;
		
		// The balance comes from a one-off keep-alive request. _bGetBalance marks the next
		// LOBBY_KEEP_ALIVE reply as the one to forward as ReturnBalance.
		private void doGetBalance(){
			if(_sDYID == null || _sDYID.length() <= 0){
				sendCommand2Game("ReturnBalance\t-201");
			}else{
				_bGetBalance = true;
				WebAPI.getInstance().lobbyKeepAlive(DYService.this, _sDYID, _sToken);
			}	
		}
		
		// Returns 0 when sent, -2 for a null or empty command, and -1 when no game is connected.
		// In that last case the command has still been written, before the emptiness check.
		// lobbyNoticeToCallBack stops after a -1 even though the text went out.
		private int sendCommand2Game(String sCommand)
		{
			if(_bGameConnect == false){
				LogManager.ErrorLog(this.getClass(), "sendCommand2Game , send command failed , _bGameConnect == false");
				DevWriteMsg(sCommand);
				return -1;
			}
			
			if(sCommand == null || sCommand.length() <= 0)
			{
				LogManager.ErrorLog(this.getClass(), "sendCommand2Game , sCommand == null || sCommand.length() <= 0");
				return -2;
			}
			Log.e("sendCommand2Game", ""+sCommand);
			DevWriteMsg(sCommand);
			return 0;
		}
		
		// Returns 0 while the main device is set. Otherwise it returns the lowest DeviceIndex
		// among the other devices, using 100 as a none-found marker that becomes -1. For example,
		// devices at 3 and 1 give 1, and an empty list gives -1.
		private int getFirstConnectedIndex()
		{
			if(_mainDevice == null)
			{
				int iRtn = 100;
				for(int k=0; k<_alOtherConnectedDevice.size(); k=k+1)
				{
					DeviceItem clsDeviceItem = _alOtherConnectedDevice.get(k);
					if(clsDeviceItem != null)
					{
						if(clsDeviceItem.DeviceIndex < iRtn)
						{
							iRtn = clsDeviceItem.DeviceIndex;
						}
					}
				}
				if(iRtn == 100)
				{
					iRtn = -1;
				}
				return iRtn;
			}else
			{
				return 0;
			}
		}
		
		
		
		/****************************
		 * LobbyNotice
		 *
		 */
		private void lobbyNoticeToCallBack(final String sResultCmd)
		{
			// A daemon timer with a 1 ms delay moves the HTTP call off the handler thread. The
			// result reaches the game first, and the callback is made only if it went to a
			// connected game and no game server URL is recorded. Codes -20 to -27 for the failure
			// paths, and 0 for success, go to handlelobbyNoticeToCallBackResult, which only logs
			// them.
			Timer lobbyNoticeToCallBackTimer = new Timer("lobbyNoticeToCallBackTimer", true);
			lobbyNoticeToCallBackTimer.schedule(new TimerTask(){

				@Override
				public void run() {
					if(sendCommand2Game(sResultCmd) != 0)
					{
						LogManager.ErrorLog(this.getClass(), "lobbyNoticeToCallBack, sendCommand2Game(sResultCmd) != 0");
						return;
					}
					if(_sGAME_SERVER_URL != null && _sGAME_SERVER_URL.length() > 0)
					{
						LogManager.Debug(this.getClass(), "lobbyNoticeToCallBack , GAME_SERVER_URL is not empty, ignore lobbyNoticeToCallBack");
						handlelobbyNoticeToCallBackResult(sResultCmd, -20);
						return;
					}
					final String MD5_SIGN_KEY = WebAPI.MD5_SIGN_KEY;
					String sDYID = String.valueOf(_sDYID);
					String sToken = _sToken;
					String sGameID = Tool.convert2IntGameID(_sGameID);
					
					// The sign is the MD5 of the DYID, game id, token, server trade id and sign
					// key concatenated in that order, the same order as the query parameters.
					String sMD5_VALUE = Tool.md5(sDYID + sGameID + sToken + _sServerTradeID + MD5_SIGN_KEY);
					String sData = String.format("dyid=%s&gameid=%s&token=%s&tradeid=%s&sign=%s", sDYID, sGameID, sToken, _sServerTradeID, sMD5_VALUE);
					String sURL = Config.URL_LOBBY_NOTICE_TO_CALLBACK + sData;
					LogManager.Debug(this.getClass(), "sURL="+Config.URL_LOBBY_NOTICE_TO_CALLBACK);
					HttpGet clsHttpGet = new HttpGet();
					String sContent = "";
					try
					{
						// Create Http Client
						HttpClient client = new DefaultHttpClient();
						HttpParams httpParams = client.getParams();
						// The connect and read timeouts are both 20 seconds.
						HttpConnectionParams.setConnectionTimeout(httpParams, 20*1000);	// 20 sec
						HttpConnectionParams.setSoTimeout(httpParams, 20*1000);
						clsHttpGet.setURI(new URI(sURL));
						HttpResponse response = client.execute(clsHttpGet);
						if(response.getStatusLine() == null)
						{
							handlelobbyNoticeToCallBackResult(sResultCmd, -21);
							return;
						}else if(response.getStatusLine() != null && response.getStatusLine().getStatusCode() != 200)
						{
							handlelobbyNoticeToCallBackResult(sResultCmd, -22);
							return;
						}
						HttpEntity entity = response.getEntity(); 
						if(entity == null)
						{
							handlelobbyNoticeToCallBackResult(sResultCmd, -23);
							return;
						}
						// Read Http Content 
						sContent = EntityUtils.toString(entity);
					}catch (Exception e)
					{
						e.printStackTrace();
						handlelobbyNoticeToCallBackResult(sResultCmd, -24);
						return;
					}
					
					// Parse Http Content into JSON Object
					JSONObject obj;
					try
					{
						obj = new JSONObject(sContent);
					} catch (JSONException e1)
					{
						e1.printStackTrace();
						handlelobbyNoticeToCallBackResult(sResultCmd, -27);
						return;
					}
					// Get Status
					try
					{
						// The status is read as a string and parsed. A missing or non-numeric
						// status maps to -26, and any status other than 100 maps to -25.
						int iRtnCode = Integer.parseInt(obj.getString("status"));
						if(iRtnCode != 100)
						{
							handlelobbyNoticeToCallBackResult(sResultCmd, -25);
							return;
						}
						LogManager.Debug(this.getClass(), "lobbyNoticeToCallBack Success.");
					}catch(Exception e)
					{
						// No status field found
						handlelobbyNoticeToCallBackResult(sResultCmd, -26);
						return;
					}
					
					// 成功
					handlelobbyNoticeToCallBackResult(sResultCmd, 0);
				}			
			}, 1);			
		}
	
		private void handlelobbyNoticeToCallBackResult(String sResultCmd, int iCode)
		{
			LogManager.Debug(this.getClass(), "handlelobbyNoticeToCallBackResult , iCode="+iCode);
		}
		
		// Takes USERID: and PASSWD: from the tab-separated fields, each trimmed with its prefix
		// removed. Only when both are non-empty does it sign in on a background thread.
		@Override
		public void doLogin(String sMessage)
		{
			if(!sMessage.contains("CMD:LOGIN")){
				LogManager.ErrorLog(this.getClass(), TAG+":doLogin , not contains CMD:LOGIN");
				return;
			}
			
			String Userid = "";
			String Password = "";
			

			String[] savedata = sMessage.split("\t");
			
			for(int i = 0 ; i < savedata.length;i++)
			{
				savedata[i] = savedata[i].trim();
				if(savedata[i].contains("USERID:")){
					savedata[i] = savedata[i].replace("USERID:", "");
					Userid = savedata[i];
				}
				if(savedata[i].contains("PASSWD:")){
					savedata[i] = savedata[i].replace("PASSWD:", "");
					Password = savedata[i];
				}
				if(savedata[i].contains("Dev") && i + 1 < savedata.length){
					 String device = savedata[i+1];
				}
			}
			
			if(Userid.length() <= 0 || Password.length() <= 0)
			{
				LogManager.ErrorLog(this.getClass(), "Userid or Password is empty.");
				return;
			}

			getDyIDByLobbySignIn(Userid, Password);
		}
		// Sends the username, the MD5 of the password, the OEM code and a sign to lobbySignIn. The
		// sign is the MD5 of the user, hashed password, OEM and key. The endpoint uses LOBBY_API
		// with v001 replaced by v002. Status 100 stores the DYID and token, broadcasts
		// ServiceLogin: plus dyid_token and starts keep-alive. Any other status or parse error
		// broadcasts ServiceLogin:-1, while a download exception returns without any broadcast.
		private void getDyIDByLobbySignIn(final String sUserID, final String password)
		{	
			new Thread(){			
				@Override
				public void run() {
					final String MD5_SIGN_KEY = Config.MD5_SIGN_KEY;		
					String sPassword = Tool.md5(password);
					String sData = String.format("username=%s&passwd=%s&oem=%s&sign=%s", Uri.encode(sUserID), sPassword,LobbyOEM, Tool.md5(sUserID + sPassword +LobbyOEM + MD5_SIGN_KEY));
					String apiv002 = Config.LOBBY_API.replace("v001", "v002");
					String sURL = apiv002+"/lobbySignIn?" + sData;
					LogManager.Debug(this.getClass(), "sURL="+apiv002+"/lobbySignIn");
					String sContent = "";
					try
					{
						sContent = DownloadCommon.getContent(sURL);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return;
					}
					try
					{
						JSONObject obj = new JSONObject(sContent);
						try
						{
							int iRtnCode = Integer.parseInt(obj.getString("status"));
							if(iRtnCode == 100)
							{
								String sDYID = obj.getString("dyid");
								String sToken = obj.getString("token");
								_sDYID = sDYID;
								_sToken = sToken;
								
								Log.i(Config.LOGTag,"do login in service");
								Intent i = new Intent(NOTIFICATION);  
					            i.putExtra(MSG_NAME, MSG_SERVICE_LOGIN+ _sDYID+"_"+_sToken);
					            sendAppBroadcast(i);
					            startKeepAlive();
							}else{
								Log.i(Config.LOGTag,"do login in service");
								Intent i = new Intent(NOTIFICATION);  
					            i.putExtra(MSG_NAME, MSG_SERVICE_LOGIN+ "-1");
					            sendAppBroadcast(i);
							}
						}catch(Exception e)
						{
							//登入失敗
							Log.i(Config.LOGTag,"do login in service");
							Intent i = new Intent(NOTIFICATION);  
				            i.putExtra(MSG_NAME, MSG_SERVICE_LOGIN+ "-1");
				            sendAppBroadcast(i);
						}
					
					}catch (JSONException e)
					{
						Log.i(Config.LOGTag,"do login in service");
						Intent i = new Intent(NOTIFICATION);  
				        i.putExtra(MSG_NAME, MSG_SERVICE_LOGIN+ "-1");
				        sendAppBroadcast(i);
						e.printStackTrace();
					}
				}	 
				
			}.start();
		}
		
		// Reports whether any running process name equals GAME_ZONE_PACKAGE_NAME, ignoring case; a
		// null process list counts as not running.
		private boolean checkMeRunning()
		{
			boolean bRtn = false;
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		    if(processes != null)
		    {
			    for(ActivityManager.RunningAppProcessInfo process : processes)
			    {
			        if(GAME_ZONE_PACKAGE_NAME.equalsIgnoreCase(process.processName))
			        {
			        	bRtn = true;
			        	break;
			        }
			    }

		    }
			return bRtn;
		}
		
		// Does nothing when the lobby process is running. Otherwise it looks up the package's
		// launcher activity, falls back to the Logo class name when none is found, and starts it
		// in a new task. It always returns 0.
		private int LaunchGameZone(Context c)
		{	
			if(!checkMeRunning())
			{
				Log.i(TAG, "restart GameZone, sPackageName = "+GAME_ZONE_PACKAGE_NAME);
				PackageManager pkgMgt = c.getPackageManager();
				Intent it = new Intent(Intent.ACTION_MAIN);
				it.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> ra = pkgMgt.queryIntentActivities(it, 0);
				boolean bFind = false;
				String sClassName = "com.belbevo.gamezone2.Logo";
				for (int j = 0; j < ra.size(); j++)
				{
					ActivityInfo ai = ra.get(j).activityInfo;
					String sCurPackageName = ai.applicationInfo.packageName;
					if (GAME_ZONE_PACKAGE_NAME.equalsIgnoreCase(sCurPackageName))
					{
						sClassName = ai.name;
						bFind = true;
						break;
					}
				}
				if(!bFind)
				{
					Log.e(TAG, "not find PackageName:"+GAME_ZONE_PACKAGE_NAME);
				}
				Log.i(TAG, "Try launch GameZone, sPackageName = "+GAME_ZONE_PACKAGE_NAME+" , Class Name = "+sClassName);
				Intent intent = new Intent(Intent.ACTION_MAIN);
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    intent.setComponent(new ComponentName(GAME_ZONE_PACKAGE_NAME , sClassName));
			    c.startActivity(intent);
			}else
			{
				LogManager.ErrorLog(this.getClass(), GAME_ZONE_PACKAGE_NAME+"is running, ingore");
			}
		    return 0;
		}		
		
		// An empty token or DYID is only logged; the UserInfo2 command is still sent, with the
		// user id derived from the DYID.
		private void doRefreshToken(){
			String sToken = _sToken;
			String sDYID = _sDYID;
			if(sToken == null) sToken = "";		
			if(sToken.length() <= 0)
			{
				LogManager.ErrorLog(this.getClass(), "[WARNING]"+TAG+":doRefreshToken , RefreshToken but Token is empty.");		
			}
			if(sDYID == null) sDYID = "";		
			if(sDYID.length() <= 0)
			{
				LogManager.ErrorLog(this.getClass(), "[WARNING]"+TAG+":doRefreshToken , RefreshToken but sDYID is empty.");		
			}
			StringBuilder buildstring = new StringBuilder();
			buildstring.append("UserInfo2" + '\t');
			buildstring.append("UserID:" + Tool.ParseDyIDToUserID(sDYID) + '\t');
			buildstring.append("Token:" + sToken + '\t');
			buildstring.append("UserDYID:" + sDYID);
			LogManager.Debug(this.getClass(), TAG+":doRefreshToken ,UserDYID:"+sDYID);
			sendCommand2Game(buildstring.toString());
		}
		
		// Reports the reward point cached from the last successful keep-alive, or STATUS:-1 with 0
		// points when no user is set.
		private void doReplyRewardPoint()
		{
			if(_sDYID == null || _sDYID.length() <= 0)
			{
				sendCommand2Game("GET_REWARD_POINT_RESULT\tSTATUS:-1\tREWARD_POINT:0");
			}else
			{
				sendCommand2Game("GET_REWARD_POINT_RESULT\tSTATUS:0\tREWARD_POINT:" + _lRewardPoint);
			}
		}
		
		
		// Replays the stored connect messages for slots 0 to 3, then their account messages, to
		// the app, each with LOBBYCRASH:0 appended after a tab. Slots with no data, or an empty
		// account string, are skipped.
		@Override
		public void CheckMobileConnect(){
			String sMessage;
			if(DeviceInfo != null){
				for(int cn=0; cn<4; cn=cn+1)
				{
					sMessage = DeviceInfo.get("Device"+"\t"+cn);
					if(sMessage != null){
						Intent i = new Intent(NOTIFICATION);  
			            i.putExtra(MSG_NAME, sMessage+"\t"+"LOBBYCRASH:0");
			            sendAppBroadcast(i);
					}else{
						Log.i(Config.LOGTag, "CheckMobileConnect || Device "+cn+" info not in data");
					}				
				}
				
				for(int cn=0; cn<4; cn=cn+1)
				{
					sMessage = DeviceInfo.get("DeviceAccount"+"\t"+cn);
					if(sMessage != null){
						if(sMessage.compareTo("") != 0){
							Intent i = new Intent(NOTIFICATION);  
				            i.putExtra(MSG_NAME, sMessage+"\t"+"LOBBYCRASH:0");
				            sendAppBroadcast(i);
						}else{
							Log.i(Config.LOGTag, "CheckMobileConnect || Device "+cn+" Account not in data string empty");
						}
					}else{
						Log.i(Config.LOGTag, "CheckMobileConnect || Device "+cn+" Account not in data string null");
					}
				}
						
			}		
		}
		
		
		// Finds the INDEX: field, then reads that slot's stored account message. Replies -1 for a
		// missing or bad index, -2 when the slot has no account data, and -3 when that data lacks
		// USERSERVERID:. Otherwise it replies STATUS:0 with the index, user id, token and DYID.
		// For example, INDEX:2 with stored USERSERVERID:X and TOKEN:T gives USER_ID from
		// ParseDyIDToUserID(X), TOKEN:T and USER_DYID:X.
		private void doReplyMobileUser(String sCmd)
		{
			String [] sAryCmdCell = sCmd.split("\t", -1);
			if(sAryCmdCell.length <= 0)
			{
				return;
			}
			final String TAG_0 = "INDEX:";
			int iIndex = -1;
			for(int i=0; i<sAryCmdCell.length; i=i+1)
			{
				if(sAryCmdCell[i].startsWith(TAG_0))
				{
					try
					{
						// A non-numeric value leaves the index at -1, and the search stops at the
						// first INDEX field either way.
						iIndex = Integer.valueOf(sAryCmdCell[i].substring(TAG_0.length()));	
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					break;
				}
			}
			if(iIndex < 0)
			{
				sendCommand2Game("GET_MOBILE_USER_RESULT\tSTATUS:-1");
				return;
			}
			String sUserInfo = DeviceInfo.get("DeviceAccount" + '\t' + iIndex);
			if(sUserInfo == null)
			{
				sendCommand2Game("GET_MOBILE_USER_RESULT\tSTATUS:-2\tINDEX:" + iIndex);
				return;
			}
			String [] sAryCell = sUserInfo.split("\t", -1);
			if(sAryCell.length <= 0)
			{
				return;
			}
			final String TAG_2 = "USERSERVERID:";
			final String TAG_3 = "TOKEN:";
			String sUserServerID = "";
			String sUserDyID = "";
			String sToken = "";
			for(int i = 0; i<sAryCell.length; i=i+1)
			{
				if(sAryCell[i].startsWith(TAG_2))
				{
					try
					{
						sUserDyID = sAryCell[i].substring(TAG_2.length());
						sUserServerID = Tool.ParseDyIDToUserID(sUserDyID);	
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}else if(sAryCell[i].startsWith(TAG_3))
				{
					sToken = sAryCell[i].substring(TAG_3.length());
				}
			}
			if(sUserServerID.length() == 0)
			{
				Log.e(Config.LOGTag, "Error sUserInfo = "+sUserInfo);
				sendCommand2Game("GET_MOBILE_USER_RESULT\tSTATUS:-3\tINDEX:" + iIndex);
			}else
			{
				sendCommand2Game("GET_MOBILE_USER_RESULT"
					+ '\t' + "STATUS:0"
					+ '\t' + "INDEX:" + iIndex
					+ '\t' + "USER_ID:" + sUserServerID
					+ '\t' + "TOKEN:" + sToken
					+ '\t' + "USER_DYID:" + sUserDyID
					);
			}
		}
	};

}
