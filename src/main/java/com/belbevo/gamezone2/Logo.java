/*
 * Hosts the Unity player as the lobby activity and bridges it to the native library. Unity calls
 * the public methods by name, and results go back through sendMessage2Unity to the UnityEntry
 * object. onCreate enforces a single running instance, wires the WebAPI content handler and starts
 * a clock thread. InitJarValue and InitQRCode then set the server URLs, the OEM code and the
 * EntryPoint, whose messages arrive on _handlerLib and become network state, game connect and
 * disconnect, purchase, achievement and recharge work. A game launch runs IsGameState to classify
 * the install and start module downloads, then playGame shows a preparing overlay and polls every
 * second until all Config.Modulelist files exist before EntryPoint.playGame runs. Most shared
 * state lives in the GlobalInfo singleton and static Config fields, and Handlers created on the
 * main thread carry results from worker threads back to the UI thread.
 */
package com.belbevo.gamezone2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.pay.client.PayClient;
import com.aliyun.pay.client.YunOSPayResult;
import com.belbevo.androidtool.APKUpdater;
import com.belbevo.androidtool.Config;
import com.belbevo.androidtool.ConnectMobileHotspot;
import com.belbevo.androidtool.DeviceItem;
import com.belbevo.androidtool.EntryPoint;
import com.belbevo.androidtool.LibParser;
import com.belbevo.androidtool.LogManager;
import com.belbevo.androidtool.StringPool;
import com.belbevo.androidtool.TCLAppInstallReceiver;
import com.belbevo.androidtool.Tool;
import com.belbevo.androidtool.Utility;
import com.belbevo.androidtool.WebAPI;
import com.belbevo.file.FileManager;
import com.belbevo.gamezone2.AsyncTask.DownloadCheckOemJar;
import com.belbevo.gamezone2.AsyncTask.DownloadGameModuleTask;
import com.belbevo.gamezone2.AsyncTask.DownloadGameTask;
import com.belbevo.gamezone2.Interface.LibInterface;
import com.belbevo.gamezone2.info.GameItem;
import com.belbevo.gamezone2.info.GlobalInfo;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.io.File;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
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

public class Logo extends UnityPlayerActivity 
{
	/**
	 * Name of the Unity GameObject that receives every UnitySendMessage call from this class; the
	 * other UNITY_* strings are method names or payload values on that object.
	 */
	public static String UNITY_OBJECT_INIT = "UnityEntry";
	public static String UNITY_FUNC_INIT = "InitQRCODE";
	public static String UNITY_CONNECT_WIFI = "ConnectWifi";
	public static String UNITY_RECV_MSG = "RecvMsg";
	public static String UNITY_WEB_MSG = "WebMsg";
	public static String UNITY_PHONECHARGE = "PhoneChargeResult";
	public static String INIT_FINISH = "INIT_FINISH";
	public static String INIT_CREATE_HOTSPOT = "INIT_CREATE_HOTSPOT";
	/**
	 * Bundle key shared by DebugToast, which writes the text, and toasthandler, which reads it
	 * back on the main thread.
	 */
	private static String ToastString = "Toast";
	private ImageView imgview;
	private TextView tvTextVIEW;
	public Thread keyevent;
	
	public static String UNITY_ALERTDIALOG_SHOW = "UNITY_ALERTDIALOG_SHOW";
	public static String UNITY_LOBBY_KEEPALIVE = "LobbyAlive";
	public static String UNITY_LOBBY_KEEPALIVEFLAG = "LobbyAliveFlag";
	public static String UNITY_ALERTDIALOG_LEFTCLICK = "UNITY_ALERTDIALOG_LEFTCLICK";
	public static String UNITY_ALERTDIALOG_RIGHTCLICK = "UNITY_ALERTDIALOG_RIGHTCLICK";
	//unity game package state
	public static int UNITY_GAMEPACKAGE_UNINSTALL = 0;
	public static int UNITY_GAMEPACKAGE_INSTALLING = 1;
	public static int UNITY_GAMEPACKAGE_INSTALLED = 2;
	public static int UNITY_GAMEPACKAGE_NEEDUPDATE = 3;
	public static int UNITY_GAMEMODULE_NEEDUPDATE = 4;
	/**
	 * IsGameState only ever returns UNINSTALL, INSTALLED or NEEDUPDATE from this set of states.
	 */
	public static int UNITY_GAMEPACKAGE_INSTALLCANCELEDORFAILED = -2;
	
	public static String UNITY_LOBBY_NONEEDUPDATE = "NoNeedUpdate";
	public static String UNITY_LOBBY_NEEDUPDATE = "NeedUpdate";
	public static String UNITY_LOBBY_UPDATECHECKFAIL = "UpdateCheckFail";
	public static String UNITY_LOBBY_UPDATE = "LobbyUpdate";
	public static String UNITY_GAMETOLOBBY_NAME = "GameOpenOutside";
	public static String UNITY_LOBBY_NETWORK_STATE = "NetworkState";
	public static String UNITY_LOBBY_SWITCHGAME = "ChangeLaunchGame";
	public static String UNITY_LOBBY_CALLUNITYDIALOG = "CallDialogFromJar";
	public static String UNITY_LOBBY_CLEANLOBBYPIC = "SureLaunchGame";
	public static String UNITY_CHECK_OEM = "SetOEM";
	
	/**
	 * Kept as a field so alertDialogHandler can show the dialog on the main thread after
	 * ShowAlertDiallog has configured the builder on the calling thread.
	 */
	private AlertDialog.Builder MyAlertDialog;
	/**
	 * Update dialog built by ShowFirstUpdateDlg on the isTCLDownload path; updatehandle shows it
	 * later, so it must be assigned before message 1 is sent there.
	 */
	private Dialog dialog;
	/**
	 * Taken from UnityPlayer.currentActivity in onCreate; used for runOnUiThread and as the
	 * context in calls that come from Unity.
	 */
	private Activity UnityAct = null;
	/**
	 * Black full-screen overlay with the preparing image, added by playGame; every path that ends
	 * a launch attempt removes its views and sets it GONE.
	 */
	private RelativeLayout lContainerLayout;
	
	private Thread mainthread;
	private Thread lobbyalivethread;
	/**
	 * Loop condition for both the clock thread and the keep-alive thread; onDestroy clears it, so
	 * each loop ends after its current sleep.
	 */
	private boolean running = true; 
	private Thread ModuleDownloadingThread;
	private boolean LobbyNeedUpdateState = false;

	WebAPI _webapi = null;
	APKUpdater m_clsAPKUpdater = null;
	String FOLDER_NAME_GAME_ZONE_PIC = "game_zone_pic";
	String MOBILE_CONTROL_FOLDER = "app_remote";
	/**
	 * Library entry point; most public wrappers return -1 or -50 while it is null, and
	 * ReleaseEntryPoint sets it back to null after release.
	 */
	EntryPoint _clsEntryPoint = null;
	
	/**
	 * GameID of the last module download started by DownloadGameModuleFromServer, compared there
	 * to decide whether a running task belongs to another game.
	 */
	private String NowModuleGameID = "";
	/**
	 * Filled by LibParser.getOtherDevices from library messages; doBuyItemRMB sends an RMB
	 * purchase to the device at index 0.
	 */
	ArrayList<DeviceItem> _alOtherConnectedDevice = new ArrayList<DeviceItem>();

	@Override
	public void onResume() {
		LogManager.Debug(getClass(), "logo : onResume()");
		super.onResume();
	}

	@Override
	public void onPause() {
		LogManager.Debug(getClass(), "Logo : onPause()");
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e("launchUnity", "Logo || onStop");
	}

	@Override
	protected void onDestroy() {
		// Stops the clock and keep-alive loops before the receiver is dropped.
		running = false;
		try
		{
			unregisterReceiver(mBroadcast);
		}
		catch (IllegalArgumentException e)
		{
			// a second lobby finishes in onCreate before it registers the receiver
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		try
		{
			super.onWindowFocusChanged(hasFocus);
			Log.e("back to lobby", "" + hasFocus);
		}
		catch (Exception e)
		{
			Log.e(Config.LOGTag, e.getMessage());
		}
	}

	// Moves the already running game zone task to the front again
	private void bringGameZone2Front(String sGameZonePackageName, Activity act)
	{
		Log.i(Config.LOGTag, "bringGameZone2Front");
		ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
		try
		{
			// Finds the id of the first running task whose base activity belongs to the given
			// package, comparing names without case.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
			int iTaskID = 0;
			for (int cn = 0; cn < taskInfo.size(); cn++)
			{
				ActivityManager.RunningTaskInfo curTask = taskInfo.get(cn);
				if (sGameZonePackageName.equalsIgnoreCase(curTask.baseActivity.getPackageName()))
				{
					iTaskID = curTask.id;
					break;
				}
			}
			// Id 0 doubles as not found here, so nothing is brought forward when no running task
			// matched.
			if (iTaskID == 0)
			{
				return;
			}
			List<ActivityManager.RecentTaskInfo> processes = am.getRecentTasks(Integer.MAX_VALUE, 1);
			for (int cn = 0; cn < processes.size(); cn++)
			{
				ActivityManager.RecentTaskInfo recentTask = processes.get(cn);
				if (iTaskID != recentTask.id)
				{
					continue;
				}
				// Restarts the matched task from its own base intent, flagged as launched from
				// history, rather than building a new intent.
				Intent restartTaskIntent = new Intent(recentTask.baseIntent);
				restartTaskIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				try
				{
					Log.i(Config.LOGTag, "bringGameZone2Front , GameZone to front");
					act.getApplicationContext().startActivity(restartTaskIntent);
				}
				catch (Exception e)
				{
					Log.e(Config.LOGTag, "bringGameZone2Front, Unable to launch recent task");
				}
				// Only the first recent task with the matching id is tried, whether or not its
				// start succeeded.
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Only when Config.OEM_CODE is "028" does this check which of two store packages is installed,
	 * preferring the first, record it in Config.TclMaketName and the GlobalInfo flags, and, when
	 * isTCLDownload is set, create the two Handlers that installTCLReceiver later attaches to the
	 * receiver. Other OEM codes only log.
	 */
	private void CheckLobbyUpdateDownload()
	{
		// The Handlers built below need a Looper; posting the work to UnityAct's UI thread binds
		// them to the main looper even when Unity calls from its own thread.
		UnityAct.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				if(Config.OEM_CODE.compareTo("028")==0)
				{
					boolean tclgamecenterexist = Utility.IsPackageExist(getApplicationContext(),"tv.huan.gamecenter.tcl");
					boolean tclmarket2exist = Utility.IsPackageExist(getApplicationContext(),"com.tcl.appmarket2");
										
					// The first package wins: isTCLDownload is set only for it, while the second
					// package sets isTclMarket, so at most one of the two flags is turned on here.
					if(tclgamecenterexist)
					{
						Config.TclMaketName = "tv.huan.gamecenter.tcl";
						GlobalInfo.getInstance().isTCLDownload = tclgamecenterexist;
					}
					else if(tclmarket2exist)
					{
						Config.TclMaketName = "com.tcl.appmarket2";
						GlobalInfo.getInstance().isTclMarket = true;
					}
					if(GlobalInfo.getInstance().isTCLDownload==false)
					{
						Log.e(Config.LOGTag,"tv.huan.gamecenter.tcl not exist ");
						if(Config.TclMaketName.compareTo("")!=0)
						{
							Log.e(Config.LOGTag,"com.tcl.appmarket2 exist run second way.");
						}
					}
					
					
					if(GlobalInfo.getInstance().isTCLDownload)
					{
						// Created once and reused by later calls of this method.
						if(_handlerTCL == null)
						{
							// _handlerTCL serves the lobby's own update install, selected by
							// installTCLReceiver with isLobby true.
							_handlerTCL =  new Handler()
							{
								@Override
								public void handleMessage(Message msg)
								{
									 boolean bShowFailedDialog = false;

									 // Installed: close the spinner, drop the receiver, then show
									 // a non-cancelable dialog whose only button kills this
									 // process.
									 if (msg.what == TCLAppInstallReceiver.TCL_APP_FILE_IS_INSTALLED)
									 {
										 if(_TCLInstallDialog != null)
										 {
											 _TCLInstallDialog.dismiss();
											 _TCLInstallDialog = null;
										 }

										 LogManager.Debug(getClass(), "MainActivity::_handlerTCL , TCL APP Success");
										 
										 releaseTCLReceiver();
										 
										 StringBuilder sb = new StringBuilder
												(Utility.getStringByName(getApplicationContext(),"main_update_restart"));
										 Dialog dialog = new AlertDialog.Builder(Logo.this)
										 	.setTitle(Utility.getStringByName(getApplicationContext(),"main_update_dlg_title"))
											.setMessage(sb.toString())
											.setPositiveButton(Utility.getStringByName(getApplicationContext(),"btn_sure"),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick( DialogInterface dialog, int which) {
															// Kills the current process; the dialog cannot be
															// cancelled, so this button is the only way out of
															// it.
															android.os.Process.killProcess(android.os.Process.myPid());
	                                     	            }
                                     	            }).create();

							             dialog.setCancelable(false);	
			                             dialog.show();
									 }
									 else if (msg.what == TCLAppInstallReceiver.TCL_APP_IS_DOWNLOADED)
									 {
										 // Downloaded but not yet installed: any earlier spinner
										 // is replaced with a new non-cancelable one until the
										 // install message arrives.
										 LogManager.Debug(getClass(), "GameDetail::_handlerTCL , TCL APP Downloaded.");
										 if(_TCLInstallDialog != null)
										 {
											 _TCLInstallDialog.dismiss();
											 _TCLInstallDialog = null;
										 }
											 
										 _TCLInstallDialog = new ProgressDialog(Logo.this);
										 _TCLInstallDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
										 _TCLInstallDialog.setTitle(Utility.getStringByName(getApplicationContext(),"app_name"));
										 _TCLInstallDialog.setMessage(Utility.getStringByName(getApplicationContext(),"geamdetail_tcl_installing"));
										 _TCLInstallDialog.setIndeterminate(false);
										 _TCLInstallDialog.setCancelable(false);
										 _TCLInstallDialog.show();
										 LogManager.Debug(getClass(), "GameDetail::_handlerTCL , TCL APP Downloaded _TCLInstallDialog show.");
									 }
									 else if (msg.what == TCLAppInstallReceiver.TCL_APP_FAILED)
									 {
									     releaseTCLReceiver();
										 LogManager.Debug(getClass(), "GameDetail::_handlerTCL , TCL APP Failed");
										 bShowFailedDialog = true;
									 }
									 else
									 {
									     // Any message code other than the three handled above is
									     // treated as a failure.
									     releaseTCLReceiver();
										 LogManager.Debug(getClass(), "GameDetail::_handlerTCL , TCL APP Unkonwn");
										 bShowFailedDialog = true;
									 }
									 // Failure path shows the shared failure dialog and closes a
									 // spinner left over from the download step.
									 if (bShowFailedDialog)
			                		{
			        					Utility.showTCLFailedDialog(Logo.this);
			        					if(_TCLInstallDialog != null)
				            			 {
			        						_TCLInstallDialog.dismiss();
			        						_TCLInstallDialog = null;
				            			 }
			        				}
								}
							};
						}
						if (_handlerTCLGameApp == null)
						{
							// _handlerTCLGameApp serves game installs (isLobby false); unlike the
							// lobby handler it keeps the process alive on success, shows a
							// cancelable notice, and treats TCL_APP_CANCELED as a silent stop
							// without the failure dialog.
							_handlerTCLGameApp =  new Handler()
							{
								@Override
								public void handleMessage(Message msg)
								{
									boolean bShowFailedDialog = false;
									Log.i(Config.LOGTag, "_handlerTCLGameApp msg = " + msg.what);
									if (msg.what == TCLAppInstallReceiver.TCL_APP_FILE_IS_INSTALLED)
									{
										if(_TCLInstallDialog != null)
										{
											_TCLInstallDialog.dismiss();
											_TCLInstallDialog = null;
										}
										
										LogManager.Debug(getClass(), "MainActivity::_handlerTCL , TCL APP Success");
										
										releaseTCLReceiver();
										
										StringBuilder sb = new StringBuilder
												(Utility.getStringByName(getApplicationContext(),"note_load_message"));
										Dialog dialog = new AlertDialog.Builder(Logo.this)
											.setTitle(Utility.getStringByName(getApplicationContext(),"note_load_title"))
											.setMessage(sb.toString())
											.setPositiveButton(Utility.getStringByName(getApplicationContext(),"btn_sure"),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick( DialogInterface dialog, int which) {
															
	                                    	            }
                                    	            }).create();
									             dialog.setCancelable(true);	
				                                 dialog.show();
									}
									else if (msg.what == TCLAppInstallReceiver.TCL_APP_IS_DOWNLOADED)
									{
										LogManager.Debug(getClass(), "GameDetail::_handlerTCL , TCL APP Downloaded.");
										if(_TCLInstallDialog != null)
										{
											_TCLInstallDialog.dismiss();
											_TCLInstallDialog = null;
										}
											
										_TCLInstallDialog = new ProgressDialog(Logo.this);
										_TCLInstallDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
										_TCLInstallDialog.setTitle(Utility.getStringByName(getApplicationContext(),"note_load_title"));
										_TCLInstallDialog.setMessage(Utility.getStringByName(getApplicationContext(),"geamdetail_tcl_installing"));
										_TCLInstallDialog.setIndeterminate(false);
										_TCLInstallDialog.setCancelable(false);
										_TCLInstallDialog.show();
										LogManager.Debug(getClass(), "GameDetail::_handlerTCL , TCL APP Downloaded _TCLInstallDialog show.");
									}
									else if (msg.what == TCLAppInstallReceiver.TCL_APP_FAILED)
									{
										releaseTCLReceiver();
										LogManager.Debug(getClass(), "GameDetail::_handlerTCL , TCL APP Failed");
										bShowFailedDialog = true;
									}
									else if (msg.what == TCLAppInstallReceiver.TCL_APP_CANCELED)
									{
										releaseTCLReceiver();
										LogManager.Debug(getClass(), "GameDetail::_handlerTCL , TCL APP Canceled");
									}
									else
									{
										releaseTCLReceiver();
										LogManager.Debug(getClass(), "GameDetail::_handlerTCL , TCL APP Unkonwn");
										bShowFailedDialog = true;
									}
									if (bShowFailedDialog)
			                		{
			        					Utility.showTCLFailedDialog(Logo.this);
			        					if(_TCLInstallDialog != null)
				            			{
			        						_TCLInstallDialog.dismiss();
			        						_TCLInstallDialog = null;
				            			}
			        				}
								}
							};
						}

					}
					
				}
				else
				{
					Log.i(Config.LOGTag, "Not Tcl OEM");
                }
			}
		});
		
	}

	/**
	 * If the native single-instance check reports another lobby, this brings that task forward and
	 * finishes before anything is registered, which is why onDestroy tolerates a missing receiver.
	 * Otherwise the order matters: the single-instance name is claimed first, the OEM check and
	 * broadcast receiver are set up, the device fields are filled, Unity's init object is pinged,
	 * the EntryPoint exists before the clock thread, and InitWebAPI runs only after _webContent is
	 * built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(Config.LOGTag, "oncreate 20150415");
		// Unity's current activity is used as UnityAct throughout, and GlobalInfo keeps it for
		// other classes.
		UnityAct = UnityPlayer.currentActivity;
		GlobalInfo.getInstance().MainAct = UnityAct;
		
		// A result of 1 means another instance already holds Config.SINGLE_INSTANCE_NAME.
		if(LibInterface.getInstance().GamezoneCheckIsExist(Config.SINGLE_INSTANCE_NAME)==1)
		{
			Log.e(Config.LOGTag, "Lobby finish");
			bringGameZone2Front("com.belbevo.gamezone2",this);
			Logo.this.finish();	
		}
		else
		{
			// Claims the single-instance name; the handle is kept in GlobalInfo.
			GlobalInfo.getInstance().singleInstanceHandle = LibInterface.getInstance().GamezoneExistCheckStart
					(Config.SINGLE_INSTANCE_NAME);
			
			// The result arrives on checkOemHandler, which forwards the reported code to
			// checkDefaultOem.
			new DownloadCheckOemJar(UnityAct, UnityAct,checkOemHandler);
			
			// Receives the game package name sent back under this action; see mBroadcast.
			registerReceiver(mBroadcast, new IntentFilter("com.belbevo.gamezone2"));
			
			
			// CheckMachineInfo also fills the GlobalInfo device fields that getMachineInfo later
			// reports.
			Config.Lobby_Device_Name = CheckMachineInfo();
			
			sendMessage2Unity(UNITY_OBJECT_INIT, "", "");
			
			_clsEntryPoint = EntryPoint.getInstance(this);
	
			openThread();
	
			// Built once; InitWebAPI below hands this Handler to WebAPI, and every web result is
			// dispatched here by its what code.
			if (_webContent == null) 
			{
				_webContent = new Handler() {
	
					@Override
					public void handleMessage(Message msg) 
					{	
						// Raw page content is forwarded to Unity unchanged under WebMsg.
						if (msg.what == WebAPI.WEBCONTENTBACK)
						{
							sendMessage2Unity(UNITY_OBJECT_INIT,
									UNITY_WEB_MSG,
									msg.getData().getString("WebContent"));
						}
						// Reports a last-modified check to Unity as JSON with status, Error,
						// NeedModifi and Filepath; a negative status forces NeedModifi to false.
						// Both branches record the URL date for the file through
						// WriteDateToJSONFile.
						if (msg.what == WebAPI.CHECKLASTMODIFIED)
						{
							JSONObject jsonObject = new JSONObject();
	
							try 
							{
								int status = msg.getData().getInt("status");
								jsonObject.put("status", status);
								if (status < 0) 
								{
									jsonObject.put("Error",
											msg.getData().getString("Error"));
									jsonObject.put("NeedModifi", false);
									jsonObject.put(
											"Filepath",
											msg.getData().getString("Filepath"));
									long urldate = msg
											.getData().getLong("urldate");
									WebAPI.getInstance().WriteDateToJSONFile(
											Logo.this, WebAPI.getInstance()
													.ReadFileDate(),
											msg.getData().getString("Filepath"),
											urldate);
								}
								else
								{
									jsonObject.put("Error", "");
									jsonObject.put("NeedModifi", msg
											.getData().getBoolean("NeedModifi"));
									jsonObject.put(
											"Filepath",
											msg.getData().getString("Filepath"));
									long urldate = msg
											.getData().getLong("urldate");
									WebAPI.getInstance().WriteDateToJSONFile(
											Logo.this, WebAPI.getInstance()
													.ReadFileDate(),
											msg.getData().getString("Filepath"),
											urldate);
	
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							sendMessage2Unity(UNITY_OBJECT_INIT,UNITY_WEB_MSG, jsonObject.toString());
						}
						// Second step of a DY purchase: the keep-alive reply requested by
						// doBuyItemDY returns here with its trade id and goes on to the balance
						// check.
						if(msg.what == WebAPI.LOBBY_KEEPALIVE_SINGLETHREAD)
						{
							String msgdata = msg.getData().getString("LobbySingle");
							String tradeid = msg.getData().getString("TradeID");
							doBuyItemDYAfterLobbyAlive(msgdata,tradeid);
						}
						// Session ticket for the game: status 100 stores the ticket and returns
						// Status:0 with dyid and ticket; any other status is passed on, e.g.
						// status 103 sends ReturnTicket, tab, Status:103.
						if(msg.what == WebAPI.USER_GETAUTH_SESSION_TICKET)
						{
							String msgdata = msg.getData().getString("SessionTicket");
							try 
							{
								JSONObject obj = new JSONObject(msgdata);
								int status = obj.getInt("status");
								if(status==100)
								{
									GlobalInfo.getInstance().Ticket = obj.getString("ticket");
									sendCommand2Module("ReturnTicket"+'\t'+"Status:0"+'\t'+"UserDYID:"+obj.getString("dyid")+'\t'+"Ticket:"+obj.getString("ticket"));
								}
								else
								{
									sendCommand2Module("ReturnTicket"+'\t'+"Status:"+status);
								}
									
							} 
							catch (JSONException e) 
							{
								e.printStackTrace();
							}
							
						}
						
						// Keep-alive reply. When gamegetbalance was raised by a game balance
						// request, the balance, or -1 on a non-100 status, goes to the module
						// first and the flag is cleared, so one reply answers each request. The
						// JSON is then always forwarded to Unity, DYCoin is refreshed on status
						// 100 and the reward point is passed to the EntryPoint.
						if(msg.what == WebAPI.LOBBY_KEEP_ALIVE)
						{
							String jsonstring="";
							if(gamegetbalance)
							{
								jsonstring = msg.getData().getString("LobbyAlive");
								gamegetbalance = false;
								try
								{
									JSONObject obj = new JSONObject(jsonstring);
									int iStatus = obj.getInt("status");
									if(iStatus==100)
									{
										sendCommand2Module("ReturnBalance"+'\t'+obj.getString("dypoint"));
									}
									else
									{
										sendCommand2Module("ReturnBalance"+'\t'+"-1");
									}
								}
								catch(JSONException e)
								{
									e.printStackTrace();
								}
							}
							String strlobbyaliveB = msg.getData().getString("LobbyAlive");
							sendMessage2Unity(UNITY_OBJECT_INIT,UNITY_LOBBY_KEEPALIVE, 
									strlobbyaliveB);
							
							// Stays empty when parsing fails before dirtyflags is read, so the
							// flag message below is skipped in that case.
							String dirtyflag="";
							try
							{
								JSONObject obj = new JSONObject(strlobbyaliveB);
								int iStatus = obj.getInt("status");
								if(iStatus==100)
								{
									GlobalInfo.getInstance().DYCoin = obj.getString("dypoint");
								}
								dirtyflag = obj.getString("dirtyflags");
								
								Log.e(Config.LOGTag, "dirty flag = "+dirtyflag);
								
								if(dirtyflag.compareTo("5")==0)
								{
									Log.e(Config.LOGTag, "dirty flag = "+dirtyflag);

								}
								//send reward point to SDK
						
								String sRewardPoint = obj.getString("rewardpoint");
								if(_clsEntryPoint!=null)
								{
									_clsEntryPoint.setServiceKeyValue("REWARD_POINT", sRewardPoint);
								}
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
							// Only a dirtyflags value of "5" is forwarded to Unity as
							// LobbyAliveFlag.
							if(dirtyflag.compareTo("5")==0)
							{
								sendMessage2Unity(UNITY_OBJECT_INIT,UNITY_LOBBY_KEEPALIVEFLAG, 
										dirtyflag);
							}
						}
						// Consume reply. Status 100 reports STATUS:0 with trade, fee, item and
						// quantity to the game; any other status first sends consumeConfirm with
						// "F" for that trade, then reports the status. doBuyItemDYResultRecv later
						// confirms successful trades with "S".
						if(msg.what == WebAPI.CONSUME)
						{
							if(msg.getData().getString("consume")!=null)
							{
								String value = msg.getData().getString("consume");
								try
								{
									JSONObject jsonObject = new JSONObject(value);
									
									int iStatus = jsonObject.getInt("status");
									String sTradeID = jsonObject.getString("tradeid");//so it can be confirmed later
									
									if(iStatus==100)
									{
										int statusint =0;
										sendCommand2Game("BUY_ITEM_DY_RESULT"+'\t'+"STATUS:"+statusint+'\t'+
												"TRADE_ID:"+jsonObject.getString("tradeid")+'\t'+
												"TOTAL_FEE:"+jsonObject.getString("totalfee")+'\t'+
												"ITEM_ID:"+jsonObject.getString("itemid")+'\t'+
												"ITEM_NAME:"+jsonObject.getString("itemname")+'\t'+
												"QUANTITY:"+jsonObject.getString("quantity"));
									}
									else
									{
										WebAPI.getInstance().consumeConfirm(sTradeID,"F");
										sendCommand2Game("BUY_ITEM_DY_RESULT"+'\t'+"STATUS:"+iStatus+'\t'+
												"TRADE_ID:"+sTradeID);
									}
								}
								catch(JSONException e)
								{
									e.printStackTrace();
								}
							}
							else if(msg.getData().getString("consume error")!=null)
							{
								// A transport error string is passed to the game as received.
								String value = msg.getData().getString("consume error");
								sendCommand2Game(value);
							}
						}
						// Achievement commit result, reported together with the AC_ID_LIST that
						// was committed.
						if(msg.what == WebAPI.COMMIT_USER_GAME_ACHIEVEMENT)
						{
							int status = msg.getData().getInt("commitUserGameAchievement");
							String AC_ID_LIST = msg.getData().getString("AC_ID_LIST");
							sendCommand2Game("COMMIT_ACHIEVE_RESULT" + '\t' + "STATUS:" +
							status + '\t' + "AC_ID_LIST:" + AC_ID_LIST);
						}
						// The held list is appended without an AC_ID_LIST tag, unlike the commit
						// result above.
						if(msg.what == WebAPI.USER_HOLD_GAME_ACHIEVEMENT_LIST)
						{
							int status = msg.getData().getInt("userHoldGameAchievementList");
							String AC_ID_LIST = msg.getData().getString("AC_ID_LIST");
							sendCommand2Game("GET_ACHIEVE_RESULT" + '\t' + "STATUS:" +
							status + '\t' + AC_ID_LIST);
						}
						// Payment parameters for MiPaySDK: status 100 opens the payment activity
						// for the device; any other status reports result -1 to that device and
						// false to Unity.
						if(msg.what == WebAPI.GET_MIPAY_PARAM)
						{
							int status = msg.getData().getInt("getMIpayParam");
							int device = msg.getData().getInt("Device");
							if(status==100)
							{
								String orderid = msg.getData().getString("orderid");
								String productname = msg.getData().getString("productname");
								int money = msg.getData().getInt("money");
								
								Log.i(Config.LOGTag, "status "+status+" orderid "+orderid+" productname "+productname+" device "+device);
								
								MiPaySDK(money,device,orderid,productname);
							}
							else
							{
								CallMiPhoneRechargeResult(device,-1);
							}
						}
						// Same pattern for AliPaySDK: status 100 starts the payment with the order
						// and sign, anything else reports -1 for the device.
						if(msg.what == WebAPI.GET_ALIPAY_PARM)
						{
							int status = msg.getData().getInt("getAliPayParam");
							int device = msg.getData().getInt("Device");
							if(status==100)
							{
								String order = msg.getData().getString("order");
								String sign = msg.getData().getString("sign");
								
								Log.i(Config.LOGTag, "status "+status+" order "+order+" sign "+sign+" device "+device);
								
								AliPaySDK(device,order,sign);
							}
							else
							{
								CallAliPhoneRechargeResult(device,-1);
							}
						}
						if(msg.what==5)//download progress; a TotalValue of -100 carries nothing to report
						{
							JSONObject jsonObject = new JSONObject();
							try
							{
								if(msg.getData().getLong("TotalValue") != -100)
								{
									jsonObject.put("nowValue",
											msg.getData().getLong("nowValue"));
									jsonObject.put("TotalValue",
											msg.getData().getLong("TotalValue"));	
									jsonObject.put("UrlString",msg.getData().getString("UrlString"));
									sendMessage2Unity(UNITY_OBJECT_INIT,UNITY_WEB_MSG, jsonObject.toString());
								}
	
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
				};
			}
	
			// Must follow the creation of _webContent above, since WebAPI is given the Handler
			// reference passed here.
			InitWebAPI();
	
			// The package name from the launch intent's GameName extra is saved as the preferred
			// game; GetPackageNameFromGame and CheckGamePlay read it back.
			String sGameName = GetPackageNameOfGame();
			Utility.SaveStringPreferences(this, Tool.GAMEPACKAGE,sGameName);
			if(sGameName.compareTo("")==0)
			{
				Log.e("gamename", "none");
			}
			else
			{
				Log.e("gamename", ""+sGameName);
			}
	
			// when activity recreated after destroyed, clear prefered game data
			if(savedInstanceState != null) 
			{
				Utility.SaveStringPreferences(this, Tool.GAMEPACKAGE, "");
			}
			
			// Reset so the first LobbyAliveStart after creation starts a new keep-alive thread.
			GlobalInfo.getInstance().lobbykeepalivestarted = false;
			Log.i(Config.LOGTag, "Oncreate::Finish");
		}
	}
	
	public int SetToastResourcePath(String path)
	{
		Log.i(Config.LOGTag, "SetToastResourcePath");
		Config.TOAST_RES_PATH = path.replace("jar:file://", "");
		Log.i(Config.LOGTag, "Config.TOAST_RES_PATH = "+Config.TOAST_RES_PATH);
		return 0;
	}

	public String GetPackageNameFromGame()
	{
		Log.i(Config.LOGTag, "GetPackageFromGame");
		
		String packagename = Utility.GetStringPreferences(this, Tool.GAMEPACKAGE,"");
		Log.i(Config.LOGTag, "packagename = "+packagename);
		return packagename;
	}

	/**
	 * Returns the saved game package, or an empty string when the preference is empty or null.
	 */
	public String CheckGamePlay() 
	{
		Log.i(Config.LOGTag, "CheckGamePlay");
		String sRtn = "";
		String sGamePackage = Utility.GetStringPreferences(this, Tool.GAMEPACKAGE,"");
		if(sGamePackage  != null)
		{
			if(sGamePackage.compareTo("")!=0)
			{
				sRtn = sGamePackage;
			}
		}
		return sRtn;
	}

	/**
	 * Returns 1 only when neither store install flag is set, 0 otherwise.
	 */
	public int isGameCanUninstall() {
		return ((GlobalInfo.getInstance().isTCLDownload == false && GlobalInfo.getInstance().isTclMarket == false) ? 1 : 0);

	}
	
	/**
	 * Texts come from the string pool only after GetStringCallBack has collected every key; before
	 * that the fallback placeholders are shown. On the isTCLDownload path the button installs
	 * through installAppByTCLJar and schedules process exit after three seconds, and the dialog is
	 * shown through updatehandle. Otherwise the button exits at once when isTclMarket is set,
	 * sends the user to settings when unknown sources are off, or starts the APK download.
	 */
	private void ShowFirstUpdateDlg()
	{
		String updatebtn = "sure none";
		String updatenewversion = "new ver none";
		String updatedesc = "update desc none";
		if(GlobalInfo.getInstance().stringpoolfinish==true)
		{
			String title = GlobalInfo.getInstance().stringpool.get("Update_Title");
			String nowVersion = GlobalInfo.getInstance().stringpool.get("Update_NowVersion");
			updatenewversion = GlobalInfo.getInstance().stringpool.get("Update_NewVersion");
			updatedesc = GlobalInfo.getInstance().stringpool.get("Update_Desc");
			updatebtn = GlobalInfo.getInstance().stringpool.get("Btn_Sure");
		}
		//if this is for TCL, we will disable second way update, and show TCL version download dialog.
		
		String updatetitle = "提示信息";
		
		if(GlobalInfo.getInstance().isTCLDownload)
		{
			String verName = Utility.getVerName(this);
			StringBuilder sb = new StringBuilder
					(Utility.replaceUpdateStr(updatedesc,verName, updatenewversion));
			this.dialog = new AlertDialog.Builder(this).setTitle(updatetitle).setMessage(sb.toString())
					.setPositiveButton(updatebtn,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog,int which) {// 确定按钮的事件处理
									// On success the lobby receiver is registered so _handlerTCL
									// sees the install progress.
									if (Utility.installAppByTCLJar(Logo.this, GlobalInfo.getInstance().TCL_GameZone_AppID))
									{
										installTCLReceiver(GlobalInfo.getInstance().TCL_GameZone_AppID, true);
									}
									else
									{	
										LogManager.Debug(getClass(), "Failed to install GameZone apk for TCL.");
										Utility.showTCLFailedDialog(Logo.this);
									}
									// Runs whatever the install result was; message 1 waits three
									// seconds on a worker thread, then releases the EntryPoint and
									// exits.
									LobbyUpdateSleepAndFinishHandler.sendEmptyMessage(1);
								}
							}).create();

			this.dialog.setCancelable(false);
			// Shown through updatehandle, which reads this.dialog, so the field must be assigned
			// before this message.
			updatehandle.sendEmptyMessage(1);
		}
		else
		{	
			// 弹窗提示有新版本
			String sDesc = m_clsAPKUpdater.GetUpdateDlgDesc
					(GlobalInfo.getInstance().isTclMarket,updatedesc);
			
	
			Dialog dialog 
				= new AlertDialog.Builder(this).setTitle(updatetitle).setMessage(sDesc)
				.setPositiveButton(updatebtn,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {// 确定按钮的事件处理
										if (GlobalInfo.getInstance().isTclMarket)
									   {
											LobbyUpdateSleepAndFinishHandler.sendEmptyMessage(2);
									   }
									   else
									   {
											// A value of 0 for INSTALL_NON_MARKET_APPS means
											// sideloaded APKs are blocked, so the user is first
											// guided to the settings screen instead of
											// downloading.
											if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS,0) == 0) 
											{
												ShowHintDlgBeforeAllowAPK();
											} 
											else 
											{
												m_clsAPKUpdater.DownloadFile(LobbyUpdateSleepAndFinishHandler);
											}
									   }
									}
								}).create();

			dialog.setCancelable(false);
	
			dialog.show();
		}
		
	}
	
	/**
	 * Shown through handlerUpdate message 2 when the user comes back from settings with unknown
	 * sources still off; its button either repeats the settings hint or, once the setting is on,
	 * starts the download.
	 */
	private void ShowAgainUpdateDlg()
	{
		String updatetitle = "title none";
		String updatebtn = "sure none";
		String updatenocheckphone = "phone none";
		if(GlobalInfo.getInstance().stringpoolfinish==true)
		{
			updatetitle = GlobalInfo.getInstance().stringpool.get("Update_Title");
			updatebtn = GlobalInfo.getInstance().stringpool.get("Btn_Sure");
			updatenocheckphone = GlobalInfo.getInstance().stringpool.get("Update_NoCheckDesc");
		}
		Dialog dialog 
			= new AlertDialog.Builder(this).setTitle(updatetitle).setMessage(updatenocheckphone)
				.setPositiveButton(updatebtn,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {// 确定按钮的事件处理
										
										
										if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS,0) == 0) 
										{
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
											{
												ShowHintDlgBeforeAllowAPK();
											} 
											else 
											{
												ShowHintDlgBeforeAllowAPK();
											}
										} 
										else 
										{
											m_clsAPKUpdater.DownloadFile(LobbyUpdateSleepAndFinishHandler);
										}
									}
								}).create();

		dialog.setCancelable(false);
		dialog.show();
		
	}
	
	/**
	 * Single-button dialog that opens security settings on ICE_CREAM_SANDWICH and later,
	 * application settings before that; both start with INTENT_SETTING_CODE so onActivityResult
	 * can resume the update.
	 */
	private void ShowHintDlgBeforeAllowAPK() 
	{
		Log.i("dygamezone", "main::ShowHintDlgBeforeAllowAPK");
		String updatetitle = "updatetitle none";
		String updatebtn = "sure none";
		if(GlobalInfo.getInstance().stringpoolfinish==true)
		{
			updatetitle = GlobalInfo.getInstance().stringpool.get("Update_Title");
			updatebtn = GlobalInfo.getInstance().stringpool.get("Btn_Sure");
		}
		LayoutInflater li = LayoutInflater.from(this);

		AlertDialog dialog2 = new AlertDialog.Builder(this).create();

		dialog2.setTitle(updatetitle);

		dialog2.setButton(updatebtn,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) 
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							{
								OpenAppOfSecuritySetting();
							}
							else
							{
								OpenAppActivityOfSetting();
							}
						}
				});

		dialog2.setCancelable(false);

		WindowManager.LayoutParams WMLP = dialog2.getWindow().getAttributes();

		// Shifts the dialog window 100 pixels upward from its default position.
		WMLP.y -= 100;

		dialog2.getWindow().setAttributes(WMLP);

		dialog2.show(); 

	}

	private void OpenAppActivityOfSetting() 
	{

		Intent intent = new Intent();

		intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);

		startActivityForResult(intent, INTENT_SETTING_CODE);

	}

	private void OpenAppOfSecuritySetting() 
	{
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_SECURITY_SETTINGS);

		startActivityForResult(intent, INTENT_SETTING_CODE);

	}
	
	/**
	 * Only results for INTENT_SETTING_CODE continue. If unknown sources are still off,
	 * handlerUpdate message 2 shows ShowAgainUpdateDlg; otherwise the download starts, so the
	 * prompt repeats until the setting is turned on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		LogManager.ErrorLog(getClass(),"MainActivity:onActivityResult , "
				+ "requestCode="	+ requestCode + ",resultCode="+ resultCode);
		
		if (requestCode != INTENT_SETTING_CODE) 
		{
			Log.i("dygamezone", "onActivityResult , requestCode != INTENT_SETTING_CODE , return.");
			return;
		}

		if (Settings.Secure.getInt(getContentResolver(),
				Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 0) 
		{
			Message msg = new Message();
			msg.what = 2;
			handlerUpdate.sendMessage(msg);
		} 
		else 
		{
			Log.i("dygamezone","onActivityResult , m_clsAPKUpdater.DownloadFile()");
			m_clsAPKUpdater.DownloadFile(LobbyUpdateSleepAndFinishHandler);
		}
	}
	
	/**
	 * Reports NoNeedUpdate, NeedUpdate or UpdateCheckFail to Unity under LobbyUpdate from a new
	 * thread; m_clsAPKUpdater must be set first, as InitQRCode and LobbyUpdate do. The
	 * isTCLDownload path compares the installed version code with TCL_GameZone_Version, e.g. 12
	 * against 13 gives NeedUpdate. Otherwise old .apk files are deleted from the app and SD
	 * folders, and APKUpdater decides after a one second pause.
	 */
	private void ClearAPKandCheckUpdate()
	{
		Thread tUpdate = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
					if (GlobalInfo.getInstance().isTCLDownload)
					{
						int iCurVersion = Utility.getVerCode(getApplicationContext());
						
						Log.i(Config.LOGTag, "iCurVersion is "+iCurVersion+"TCL_GameZone_Version is "+GlobalInfo.getInstance().TCL_GameZone_Version);
						
						if (iCurVersion < GlobalInfo.getInstance().TCL_GameZone_Version)
						{
							sendMessage2Unity(UNITY_OBJECT_INIT,UNITY_LOBBY_UPDATE, 
									UNITY_LOBBY_NEEDUPDATE);
						} 
						else 
						{
							sendMessage2Unity(UNITY_OBJECT_INIT,UNITY_LOBBY_UPDATE, 
									UNITY_LOBBY_NONEEDUPDATE);
						}
					}
					else
					{	
						try
						{
							// Cleanup failures are swallowed so the version check still runs.
							FileManager.DeleteFilesByType(Utility.PATH_APP_FILES, ".apk");
							
							if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
							{
								FileManager.DeleteFilesByType(Environment.getExternalStorageDirectory().getAbsolutePath() 
																+"/"+Utility.FOLDER_NAME_IN_SD_CARD,".apk");
							}
						}
						catch(Exception exCleanApk)
						{
						}
						
						try
						{
							Thread.sleep(1000);
						} 
						catch (Exception e) 
						{
							Log.e("belbevo", "Error: " + e.getMessage());
						}
						
						Log.i("belbevo", "Check if need update apk");
						
						// IsHasNewVersion may be called twice; the second call runs only when the
						// first did not report no new version, and any third outcome counts as a
						// failed check.
						if(m_clsAPKUpdater.IsHasNewVersion()==APKUpdater.IsNoNewVersion)
						{
							sendMessage2Unity(UNITY_OBJECT_INIT,UNITY_LOBBY_UPDATE, 
									UNITY_LOBBY_NONEEDUPDATE);
						}
						else if(m_clsAPKUpdater.IsHasNewVersion()==APKUpdater.IsHaveNewVersion)
						{
							sendMessage2Unity(UNITY_OBJECT_INIT,UNITY_LOBBY_UPDATE, 
									UNITY_LOBBY_NEEDUPDATE);
						} 
						else 
						{
							sendMessage2Unity(UNITY_OBJECT_INIT,UNITY_LOBBY_UPDATE, 
									UNITY_LOBBY_UPDATECHECKFAIL);
						}
					}

			}
		});
		tUpdate.start();
	}
	/**
	 * Passes the package name a game sends back under the com.belbevo.gamezone2 action to Unity as
	 * GameOpenOutside, then broadcasts the close-game signal through Utility.
	 */
	private BroadcastReceiver mBroadcast = new BroadcastReceiver() 
	{
		private final static String MY_MESSAGE = "com.belbevo.gamezone2";

		@Override
		public void onReceive(Context mContext, Intent mIntent) 
		{
			if (MY_MESSAGE.equals(mIntent.getAction())) 
			{
				Log.e(Config.LOGTag, "recevice packagename");
				Log.e(Config.LOGTag, "" + mIntent.getExtras().getString(Intent.EXTRA_TEXT));
				sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_GAMETOLOBBY_NAME, 
						mIntent.getExtras().getString(Intent.EXTRA_TEXT));
				
				Utility.SendCloseGameBroadcast(Logo.this);
			}
		}
	};

	// 展现游戏版本更新对话框
	int INTENT_SETTING_CODE = 100;
	/**
	 * Update prompts on the main thread: 1 shows the first dialog, from StartDownloadLobbyApk, and
	 * 2 the repeat dialog, from onActivityResult. Messages are ignored until m_clsAPKUpdater
	 * exists, since the dialogs' buttons call it.
	 */
	private Handler handlerUpdate = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (m_clsAPKUpdater == null) 
			{
				Log.e("dygamezone",
						"main::handlerUpdate:m_clsAPKUpdater == null");
				return;
			}

			if (msg.what == 1) 
			{
				Log.e("dygamezone android", "need update");
				ShowFirstUpdateDlg();
			} 
			else if (msg.what == 2) 
			{
				ShowAgainUpdateDlg();
			}
		}
	};
	
	/**
	 * Ends the process: 1 waits three seconds on a separate thread so the main thread is not
	 * blocked, 2 exits at once; both release the EntryPoint before System.exit(0).
	 */
	private Handler LobbyUpdateSleepAndFinishHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(msg.what==1)
			{
				new Thread(new Runnable() 
				{
					@Override
					public void run() 
					{
						try 
						{
							Thread.sleep(3000);
						} catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
						Log.i(Config.LOGTag, "lobby sleep three sec finished");
						ReleaseEntryPoint();
						System.exit(0);
						
					}
				}).start();

				
			}
			else if(msg.what==2)
			{
				Log.i(Config.LOGTag, "lobby finished");
				ReleaseEntryPoint();
				System.exit(0);
			}
		}
	};
	/**
	 * Shows this.dialog; only ShowFirstUpdateDlg's isTCLDownload branch sends here, after
	 * assigning the field.
	 */
	private Handler updatehandle =  new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(msg.what==1)
			{
				dialog.show();
			}
		}
	};

	/**
	 * Receives the clock thread's message 1 each second and sends the HH:mm time to Unity's
	 * CurrentTime.
	 */
	private Handler mainHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) 
			{
			case 1:
				sendMessage2Unity(UNITY_OBJECT_INIT,"CurrentTime", 
						getCurrentTimeString());
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Stores MAC address, model, board and device in GlobalInfo, with model and device lowercased;
	 * must run before getMachineInfo, which reads these fields.
	 */
	public String CheckMachineInfo() 
	{
		GlobalInfo.getInstance().MachineID = Utility.GetLocalMacAddress(this);
		GlobalInfo.getInstance().osMODEL = Build.MODEL.toLowerCase();
		GlobalInfo.getInstance().osBOARD = Build.BOARD;
		GlobalInfo.getInstance().sDEVICE = Build.DEVICE.toLowerCase();
		//Return to Unity
		return Tool.GenerateStringForLobbyName();
	}
	
	/**
	 * Returns the four device fields as one JSON object with keys MachineID, osMODEL, osBOARD and
	 * sDEVICE.
	 */
	public String getMachineInfo()
	{
		Log.i(Config.LOGTag, "getMachineInfo");
		
		JSONObject jsonObject = new JSONObject();
		try 
		{
			jsonObject.put("MachineID",GlobalInfo.getInstance().MachineID);		
			jsonObject.put("osMODEL", GlobalInfo.getInstance().osMODEL);
			jsonObject.put("osBOARD", GlobalInfo.getInstance().osBOARD);
			jsonObject.put("sDEVICE", GlobalInfo.getInstance().sDEVICE);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Zero-pads hour and minute to two digits: 9:05 gives "09:05", 14:30 gives "14:30".
	 */
	private String getCurrentTimeString() 
	{

		//Get Current Time from Phone
		Calendar calendar = Calendar.getInstance();
		String hourstring;
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (hour < 10) 
		{
			hourstring = "0" + hour;
		} 
		else 
		{
			hourstring = "" + hour;
		}

		String minutestring;
		int minute = calendar.get(Calendar.MINUTE);
		if (minute < 10) 
		{
			minutestring = "0" + minute;
		} 
		else 
		{
			minutestring = "" + minute;
		}

		return hourstring + ":" + minutestring;
	}
	
	/**
	 * Clears the credentials here and in the EntryPoint; the keep-alive thread keeps running but
	 * skips its call while Token is empty.
	 */
	public int LobbyAccountLogout()
	{
		    GlobalInfo.getInstance().DyID = "";
			GlobalInfo.getInstance().Token = "";
			if(_clsEntryPoint!=null)
			{
				_clsEntryPoint.setDYIDToken("", "");
			}
			return 0;
	}
	
	/**
	 * Requires all three ids non-empty, else returns -1. On the first call after onCreate it
	 * starts a thread that sends lobbyKeepAlive every 60 seconds (2 s plus 58 s) with the current
	 * GlobalInfo credentials. Later calls instead sleep two seconds on the caller's thread and
	 * send one keep-alive with the given ids.
	 */
	public int LobbyAliveStart(String dyid,String Token,String UserID)
	{	
		Log.i(Config.LOGTag, "LobbyAliveStart");
		int iRtn = 0;
		if(dyid.compareTo("")!=0 && Token.compareTo("")!=0 && UserID.compareTo("")!=0)
		{
			GlobalInfo.getInstance().UserID = UserID;
			GlobalInfo.getInstance().DyID = dyid;
			GlobalInfo.getInstance().Token = Token;

			Log.e("LobbyAliveStart","Now Token is set");
			if(_clsEntryPoint!=null)
			{
				_clsEntryPoint.setDYIDToken(dyid, Token);
			}
			
			if(GlobalInfo.getInstance().lobbykeepalivestarted==false)
			{
				lobbyalivethread = new Thread(new Runnable()
					{
						@Override
						public void run() 
						{
							while(running)
							{
								try 
								{
									Thread.sleep(2000);
									// Set inside the loop after the first sleep, so
									// lobbykeepalivestarted still reads false for the first two
									// seconds.
									GlobalInfo.getInstance().lobbykeepalivestarted = true;
									// Token is read each round, so a logout or a new login takes
									// effect on the next cycle.
									if(GlobalInfo.getInstance().Token.compareTo("")!=0)
									{
										WebAPI.getInstance().lobbyKeepAlive(Logo.this,GlobalInfo.getInstance().DyID,GlobalInfo.getInstance().Token);
									}
									Thread.sleep(58000);
								} 
								catch (Exception e) 
								{
									e.printStackTrace();
								}	
							}
						}
					});
				lobbyalivethread.start();
			}
			else
			{
				try 
				{
					// Blocks the calling thread for two seconds before the single keep-alive.
					Thread.sleep(2000);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				WebAPI.getInstance().lobbyKeepAlive(Logo.this,dyid,Token);
			}
		}
		else 
		{
			Log.e("LobbyAliveStart ERROR", "Information error");
			iRtn = -1;
		}
		return iRtn;
	}

	// sends the current time to Unity once a second
	public void openThread() 
	{

		running = true;
		mainthread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{

				// Ends when onDestroy clears running; any exception, including an interrupt, is
				// logged and the loop continues.
				while (running) 
				{
					try 
					{
						Message msg = new Message();
						msg.what = 1;
						mainHandler.sendMessage(msg);
						Thread.sleep(1000);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
		});

		mainthread.start();
	}

	/**
	 * Returns -1 when the file is missing, -2 on an exception while checking it, else 0 after
	 * starting the package installer with a file Uri. FLAG_ACTIVITY_NEW_TASK is set because the
	 * start goes through the base context rather than the activity.
	 */
	public int InstallAPKFromPath(String FilePath)
	{
		Log.e(Config.LOGTag, "InstallAPKFromPath");
		try 
		{
			File file = new File(FilePath);
			if(file.exists()==false)
			{
				Log.e(Config.LOGTag, " %1   无法开启，请重新下载!");	
				return -1;
			}
			else 
			{
				file.canExecute();
				file.canRead();
				file.canWrite();
				Log.i(Config.LOGTag, FilePath+" permission is changed!!");
			}	
		}
		catch(Exception ex) 
		{
			Log.e(Config.LOGTag, ex.toString());
			return -2;
		}
		
		Log.e(Config.LOGTag, "Installing APK from FilePath "+ FilePath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(FilePath)),"application/vnd.android.package-archive");
		
		getBaseContext().startActivity(intent);
		return 0;
		
	}
	/**
	 * Returns 0 at once; the work runs on the UI thread. On the isTCLDownload path the EntryPoint
	 * checks the APK under Path/NewGameID/; if it needs installing or updating,
	 * TCLinstallGameHandler starts the store install, and the module zip is downloaded too unless
	 * its version already matches. Otherwise a DownloadGameTask fetches url + GameID + ".apk", and
	 * a request made while one is still running is dropped.
	 */
	public int DownloadAPKandInstall(final String url, final String GameID,final String Path) 
	{
		Log.i(Config.LOGTag, "DownloadAPKandInstall");
		int iRtn = 0;
		Log.e(Config.LOGTag, "downloadapk and install conver gameid = "+GameID);
		
		UnityAct.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Config.LOBBY_CANDOGAMEDOWNLOAD = false;
				GameItem clsGameItem = new GameItem();
				String convertGameID = Utility.GameIDConvert(GameID);
				clsGameItem.GameID = convertGameID;
				clsGameItem.PackageName = Utility.GetGameItemByID(clsGameItem.GameID).PackageName;
				clsGameItem.SavePath = Path;
				
				Log.e("downloadapk and install ", "conver gameid = "+convertGameID+" SavePath = "+clsGameItem.SavePath);
				
				if(GlobalInfo.getInstance().isTCLDownload)
				{
					Log.e(Config.LOGTag, "isTCLDownload");
				}
				if (GlobalInfo.getInstance().isTCLDownload) 
				{   
					String packagename = "";
					String NewgameID = "";
					
					try
					{
						packagename =  Utility.GetGameItemByID(clsGameItem.GameID).PackageName;
						NewgameID =  Utility.GetGameItemByID(clsGameItem.GameID).NewGameID;
						clsGameItem.NewGameID = NewgameID;
					}
					catch(Exception ex)
					{
						Log.e(Config.LOGTag, ex.toString());
					}
					if(packagename.compareTo("")==0)
					{
						Log.e(Config.LOGTag, "packagename error");
					}
					if(NewgameID.compareTo("")==0)
					{
						Log.e(Config.LOGTag, "NewgameID error");
					}
					boolean needupdategame;
					int checkupdategame = _clsEntryPoint.IsGameAPKNeedUpdate(Logo.this,
							packagename,
							Path+"/"+NewgameID+"/",Utility.GetGameItemByID(clsGameItem.GameID));
					// Any nonzero result counts as needing the APK; IsGameState reads 1 as update
					// and -1 as not installed.
					if(checkupdategame!=0)
					{
						needupdategame  = true;
					}
					else
					{
						needupdategame = false;
					}
					boolean OnlyUpdateGame = _clsEntryPoint.IsCheckGameModuleVer
							(Logo.this,Path+"/"+NewgameID+"/",packagename);
					
					if(needupdategame)
					{
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("GameID", clsGameItem.GameID);
						msg.setData(bundle);
						// The Message keeps what 0, which TCLinstallGameHandler treats as the
						// install request.
						TCLinstallGameHandler.sendMessage(msg);

						if(OnlyUpdateGame==false)
						{
							DownloadGameModuleFromServer(url, clsGameItem, TCLinstallGameHandler,false,false);
						}
					}	
				}
				else 
				{
					// One DownloadGameTask at a time: a new task is created only when none exists
					// or the previous one is FINISHED, since an AsyncTask executes only once.
					if(GlobalInfo.getInstance().downloadgametask == null) 
					{
						GlobalInfo.getInstance().downloadgametask = new DownloadGameTask(clsGameItem, Logo.this,GlobalInfo.getInstance().isTclMarket);
					} 
					else if(GlobalInfo.getInstance().downloadgametask.getStatus() != AsyncTask.Status.FINISHED)
					{
						LogManager.Debug(Config.LOGTag,"taskDownloadGame is not finished.");
						return;
					} 
					else 
					{
						GlobalInfo.getInstance().downloadgametask = new DownloadGameTask(clsGameItem, Logo.this,GlobalInfo.getInstance().isTclMarket);
					}
					GlobalInfo.getInstance().downloadgametask.execute(url+clsGameItem.GameID+".apk");
				}
	
			}

		});
		return iRtn;
	}
	public int CheckMobileConnect()
	{
		if(_clsEntryPoint==null)
		{
			return -1;
		}
		else
		{
			_clsEntryPoint.CheckMobileConnect();
			return 0;
		}
	}

	/**
	 * Hex-encodes the MD5 of the string's default-charset bytes, two lowercase digits per byte, so
	 * the result has 32 characters, e.g. "abc" gives 900150983cd24fb0d6963f7d28e17f72; returns an
	 * empty string when MD5 is unavailable.
	 */
	public String md5(String s) 
	{
		try 
		{
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) 
			{
				// Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString
				// gives "ff" rather than eight digits; a single digit such as "a" is padded to
				// "0a" below.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * On the isTCLDownload path the uninstall is requested from an installer service with the
	 * package Uri and name; otherwise the system ACTION_DELETE screen opens. Always returns 0,
	 * since the outcome is not reported back here.
	 */
	public int UninstallAPK(String packageName) 
	{
		Log.i(Config.LOGTag,"UninstallAPK "+packageName);
		if (GlobalInfo.getInstance().isTCLDownload) 
		{
			Intent uninstallIntent = new Intent("com.tcl.packageinstaller.service.UninstallerService");
			uninstallIntent.putExtra("uri", Uri.parse("package:"+ packageName).toString());
			uninstallIntent.putExtra("currentPackageName", packageName);
			getApplicationContext().startService(uninstallIntent);
		} 
		else
		{
			String packageuriname = "package:"+packageName;
			Uri packageURI = Uri.parse(packageuriname);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			startActivity(uninstallIntent);
		}

		return 0;
	}
	
	/**
	 * Argument-free setup: resets the game list and string pool, requires config.txt under
	 * files/app_remote/ (else -2), then attaches _handlerLib, creates the APKUpdater and starts
	 * the update check before the web and game-zone startup calls. Returns -1 without an
	 * EntryPoint.
	 */
	public int InitQRCode() 
	{
		Log.i(Config.LOGTag, "InitQRCode");
		if (_clsEntryPoint == null) 
		{
			return -1;
		}

		GlobalInfo.getInstance().m_lstAllGame = new ArrayList<GameItem>();
		GlobalInfo.getInstance().stringpool = new HashMap<String,String>();

		String sDefaultModuleDir = this.getFilesDir() + "/"
				+ MOBILE_CONTROL_FOLDER + "/";
		String sCheckFile = sDefaultModuleDir + "config.txt";
		if (new File(sCheckFile).exists() == false) 
		{
			LogManager.Debug(getClass(), "File:" + sCheckFile + " or  not exist!");
			return -2;
		} 
		else 
		{
			LogManager.Debug(getClass(), "File:" + sCheckFile + " and  exist.");
		}

		_clsEntryPoint.addHandler2LibInterface(_handlerLib);
		
	    m_clsAPKUpdater = new APKUpdater(this);
		
		ClearAPKandCheckUpdate();
		
		Utility.InitAIWIValue(this);
		Utility.StartDownloadGameZoneInfo(this,_UpdateGameZone);
		WebAPI.getInstance().clientStart(this);
		WebAPI.getInstance().GetAmountListFromWeb();
		return 0;
	}
	
	/**
	 * Stores the server URLs in Config and asks Unity for every string pool key; each reply
	 * arrives through GetStringCallBack, which marks the pool finished once all keys are filled.
	 * The pool is replaced first, so replies to an earlier round are dropped.
	 */
	public int InitJarValue(String APIURL,String APPLOADURL,String APIOLDURL,String LobbyUpdateUrl,boolean isSTD) 
	{
		Log.i(Config.LOGTag, "InitJarValue");

		Config.LOBBY_API = APIURL;
		// For an APIURL of X this becomes X/lobbyNoticeToCallBack?, to which lobbyNoticeToCallBack
		// appends its query string.
		Config.URL_LOBBY_NOTICE_TO_CALLBACK = APIURL + "/lobbyNoticeToCallBack?";
		Config.BASE_URL_GAME_APK = APPLOADURL;
		GlobalInfo.getInstance().stringpool = new HashMap<String,String>();
		//Send key to unity and get string resource from String Value
		for(int cn=0;cn<StringPool.getInstance().stringpool.length;cn++)
		{
			sendStringKey(StringPool.getInstance().stringpool[cn]);
		}
		Config.LOBBY_OLDAPI = APIOLDURL;
		Config.LOBBY_API_ISSTD = isSTD;
		Config.LOBBYUPDATEURL = LobbyUpdateUrl;
		Log.e(Config.LOGTag, Config.LOBBY_API);
		Log.e(Config.LOGTag, Config.BASE_URL_GAME_APK);
		Log.e(Config.LOGTag, Config.LOBBY_OLDAPI);
		Log.e(Config.LOGTag, Config.LOBBYUPDATEURL);
		if (_clsEntryPoint != null)
		{
			_clsEntryPoint.InitJarValue(APIURL, APPLOADURL, APIOLDURL,isSTD);
		}
		return 0;
		
	}

	/**
	 * Main setup called from Unity. Non-empty OEMCODE and LANG_CODE override Config, then Mi init
	 * and the store checks run and a payment receiver matching the OEM is registered. Requires
	 * appPath/app_remote/config.txt (else -2, after the receiver is already registered). Returns
	 * the EntryPoint's initQRCode result, or -1 when the EntryPoint or either code is null; init
	 * progress arrives on _handlerInit.
	 */
	public int InitQRCode(String appPath,String OEMCODE,String LANG_CODE, int iPhoneDevSize) 
	{
		int qrrtn = -1;
		Log.i(Config.LOGTag, "InitQRCode");
		if (_clsEntryPoint != null && OEMCODE!=null && LANG_CODE!=null) 
		{
			if(OEMCODE.length()>0)
			{
				Config.OEM_CODE = OEMCODE;
			}
			if(LANG_CODE.length()>0)
			{
				Config.LANG_CODE = LANG_CODE;
			}
			// Both calls branch on Config.OEM_CODE, so they must follow the assignment above.
			CheckAndInitMi();
			CheckLobbyUpdateDownload();
			
			GlobalInfo.getInstance().m_lstAllGame = new ArrayList<GameItem>();
			//register the payment result receiver
			if(Config.OEM_CODE.compareTo("063")==0)
			{
				// ReleaseEntryPoint unregisters the matching receiver for the same OEM code.
				registerReceiver(receiverMiPay, new IntentFilter("com.belbevo.gamezonejar.MiAppPaymentActivity"));
			}
			else if(Config.OEM_CODE.compareTo("064")==0)
			{
				registerReceiver(receiverAliPay, new IntentFilter("com.belbevo.gamezonejar.AliAppPaymentActivity"));
			}
			
			String sDefaultModuleDir = appPath + "/"+ MOBILE_CONTROL_FOLDER + "/";
			String sCheckFile = sDefaultModuleDir + "config.txt";//check if is files exist
			if (new File(sCheckFile).exists() == false) 
			{
				LogManager.Debug(getClass(),"File:" + sCheckFile + " or  not exist!");
				return -2;
			} 
			else 
			{
				LogManager.Debug(getClass(),"File:" + sCheckFile + " and  exist.");
			}
		
			Config.SETTED_DEVICES_NUM = iPhoneDevSize;
			qrrtn = _clsEntryPoint.initQRCode(_handlerInit,false,
					Config.SETTED_DEVICES_NUM, 0,Tool.getUniqueID(getApplicationContext()),0,sDefaultModuleDir,OEMCODE);
			_clsEntryPoint.addHandler2LibInterface(_handlerLib);
			Log.i(Config.LOGTag, "2389");
			
			Utility.InitAIWIValue(this);
			Utility.StartDownloadGameZoneInfo(this,_UpdateGameZone);
			WebAPI.getInstance().clientStart(this);
			WebAPI.getInstance().GetAmountListFromWeb();
			
			Utility.SendCloseGameBroadcast(this);
			CheckMobileConnect();
			if(qrrtn==0)
			{
				qrrtn = 0;
			}
		}
		return qrrtn;
	}
	
	/**
	 * Only for OEM "063": initializes MiCommplatform with the app info kept in the static appInfo;
	 * any exception is logged and setup continues.
	 */
	private void CheckAndInitMi()
	{
		Log.i(Config.LOGTag, "Oem is " + Config.OEM_CODE);
		Log.i(Config.LOGTag, "Mi is 063");			
		if(Config.OEM_CODE.compareTo("063")==0)
		{
			try
			{
				Log.i(Config.LOGTag, "try to init mi");
				appInfo = new MiAppInfo();
				Log.i(Config.LOGTag, "try to init mi2");
				appInfo.setAppId("YOUR_MI_APP_ID");
				Log.i(Config.LOGTag, "try to init mi3");
				appInfo.setAppKey("YOUR_MI_APP_KEY");
				Log.i(Config.LOGTag, "try to init mi4");
				Log.i(Config.LOGTag, "try to init mi5");
				MiCommplatform.Init(this, appInfo);
				Log.i(Config.LOGTag, "try to init mi6");
				Log.i(Config.LOGTag, "try to init mi7");
			}
			catch(Exception mie)
			{
				Log.e(Config.LOGTag, mie.toString());
			}
		}
	}
	public int registerNetworkBoardcast()
	{
		Log.e(Config.LOGTag, "InitQRCode || _clsEntryPoint.registerNetworkBoardcast()");
		_clsEntryPoint.registerNetworkBoardcast();
		return 0;
	}
	
	public String ParseDyIDToUserID(String DyID)
	{
		return Tool.ParseDyIDToUserID(DyID);
	}
	
	/**
	 * Posts message 1 to handlerUpdate so ShowFirstUpdateDlg runs on the main thread; always
	 * returns 0.
	 */
	public int StartDownloadLobbyApk()
	{
		Message msg = new Message();
		msg.what = 1;								
		handlerUpdate.sendMessage(msg);
		return 0;
	}
	
	public int CheckLobbyUpdate()
	{
	   LobbyUpdate();
	   return 0;
	}
	
	/**
	 * A fresh APKUpdater is created before ClearAPKandCheckUpdate, whose background thread uses
	 * it.
	 */
	private void LobbyUpdate()
	{
		Log.i(Config.LOGTag, "LobbyUpdate");
		m_clsAPKUpdater = new APKUpdater(this);
		ClearAPKandCheckUpdate();
	}
	
	/**
	 * Stores a non-empty value and returns 1, else 0. The pool counts as finished when its size
	 * equals the key count; with 30 keys the thirtieth distinct reply sets stringpoolfinish, while
	 * a repeated key overwrites and does not advance the count.
	 */
	public int GetStringCallBack(String key,String value)
	{
		if(value!=null&&value.compareTo("")!=0)
		{
			GlobalInfo.getInstance().stringpool.put(key, value);
			Log.e("now String Pool put", "size = "+GlobalInfo.getInstance().stringpool.size()+"   put Value = "+value);
			Log.e("Total String Pool have to be", "length is "+StringPool.getInstance().stringpool.length);
			if(GlobalInfo.getInstance().stringpool.size()==StringPool.getInstance().stringpool.length)
			{
				GlobalInfo.getInstance().stringpoolfinish = true;
			}
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Unity answers each key through GetStringCallBack.
	 */
	public void sendStringKey(String key)
	{
		Log.e(Config.LOGTag, "sendStringKey to unity "+key);
		
		sendMessage2Unity(UNITY_OBJECT_INIT, "GetString", 
				key);
	}
		
	public int writeMsg2LibInterface(String sMsg)
	{
		if(_clsEntryPoint==null)
		{
			return -1;
		}
		else
		{
			_clsEntryPoint.writeMsg2LibInterface(sMsg);
			return 0;
		}
	}
	
	public String getQRCode(int iPlayerIndex)
	{
		if(_clsEntryPoint==null)
		{
			Log.e("MainActivity","_clsEntryPoint == null");
			return "";
		}
		else
		{
			String qrstring = _clsEntryPoint.getQRCode(  iPlayerIndex);
			if(qrstring.compareTo("")==0)
			{
				Log.e("qrc ode","empty");
			}
			else
			{
				Log.e("qrcode",""+qrstring);
			}
			return qrstring;
		}
	}
	
	public String getHotspotName()
	{
		if(_clsEntryPoint==null)
		{
			return "";
		}
		else
		{
			return _clsEntryPoint.getHotspotName();
		}
	}
	
	public String getHotspotKey()
	{
		if(_clsEntryPoint==null)
		{
			return "";
		}
		else
		{
			return _clsEntryPoint.getHotspotKey();
		}
	}
	
	/**
	 * Returns -50 without an EntryPoint, -200 while a purchase is pending, -102 when the package
	 * is not installed, otherwise 0 while the launch goes on asynchronously. It starts a module
	 * download when files are missing and no download runs, adds the preparing overlay, and hands
	 * off to WaitingForModuleDownload, which launches once all modules exist.
	 */
	public int playGame
	(String sModuleDir,String sPackageName,String GameName,String Dyid,String Token,boolean Licence) 
	{
		Log.i(Config.LOGTag, "playGame");
		if(_clsEntryPoint==null )
		{
			return -50;
		}
		else if(GlobalInfo.getInstance().nowplayinggamespendingmoney)
		{
			return -200;
		}
		else if(Utility.IsPackageExist(getApplicationContext(), sPackageName)==false)
		{
			return -102;
		}
		else
		{
			if(GlobalInfo.getInstance().nowplayinggamespendingmoney)
			{
				return -200;
			}
			
			String PlaygameID = "";
			// sModuleDir must end with a separator: "/data/x/files/123/" loses its last character
			// and splits to [..., "123"], so the game id is "123"; without the trailing slash the
			// last digit would be cut.
			String[] array = sModuleDir.substring(0, sModuleDir.length()-1).split("/");	
			
			GlobalInfo.getInstance().nowplayinggame = array[array.length-1];
			GlobalInfo.getInstance().nowplayinggamename = GameName;
			
			if(GlobalInfo.getInstance().nowplayinggame!=null)
			{ 
				if(GlobalInfo.getInstance().nowplayinggame.compareTo("")!=0)
				{
					String OldGameID = Utility.GameIDConvert(GlobalInfo.getInstance().nowplayinggame);
					Utility.CheckSavedAPKPath(this,OldGameID);
		    	}
		    }
			Log.e(Config.LOGTag, "playgame GameID = "+GlobalInfo.getInstance().nowplayinggame);
			Log.e(Config.LOGTag, "playgame GameName = "+GameName);
			Log.e(Config.LOGTag, "playgame Dyid = "+Dyid);
			Log.e(Config.LOGTag, "playgame Token is "+((Token==null||Token.length()==0)?"empty":"set"));
			if(Licence)
			{
				Log.e(Config.LOGTag, "playgame Licence = "+"true");
			}
			else
			{
				Log.e(Config.LOGTag, "playgame Licence = "+"false");
			}
			if(Dyid!=null&&Dyid.compareTo("")!=0)
			{
				// Holds the user id parsed from Dyid; stays empty when no Dyid is given.
				PlaygameID = Tool.ParseDyIDToUserID(Dyid);
			}
			
			// The module folder checked here is files/NewGameID, not the sModuleDir passed in.
			GameItem game = Utility.GetGameItemByPackageName(sPackageName);
			String newgameid = game.NewGameID;
			game.SavePath = getFileDir();
		    
			String sOtherFileSaveDir = game.SavePath + "/"+newgameid;
			if(CheckModuleAllFile(sOtherFileSaveDir)==false && 
					(GlobalInfo.getInstance().downloadgamemoduletask == null ||
					GlobalInfo.getInstance().downloadgamemoduletask.getStatus() == AsyncTask.Status.FINISHED))
			{
				DownloadGameModuleFromServer(GlobalInfo.getInstance().nowDownloadModuleUrl, 
						game, DownloadGameModuleHandler,false,false);
			}
			
			UnityAct.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					lContainerLayout = new RelativeLayout(UnityAct);
			    	lContainerLayout.setLayoutParams(new RelativeLayout.LayoutParams(
			    			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			    	ImageView mCustomView = new ImageView(UnityAct);
			    	            	
			    	Resources res = UnityAct.getResources();
			    	mCustomView.setImageResource(res.getIdentifier("preparing", "drawable", UnityAct.getPackageName()));
					RelativeLayout.LayoutParams lButtonParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	
					mCustomView.setLayoutParams(lButtonParams);
				
					lContainerLayout.setBackgroundColor(Color.BLACK);
					
					lContainerLayout.addView(mCustomView);
	
					// addContentView places the overlay above the Unity view until one of the hide
					// paths sets it GONE.
					addContentView(lContainerLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT));
					
				}
			});
			
			Log.i(Config.LOGTag, "view VISIBLE");
			WaitingForModuleDownload(sModuleDir,sPackageName,Licence,
					array[array.length-1],PlaygameID,Token,handlercloselobby);

		    return 0;
		}
	}
	
	public int OpenGame()
	{
		if(_clsEntryPoint==null )
		{
			return -50;
		}
		
		_clsEntryPoint.OpenGameByUnity();
		return 0;
	}
	/**
	 * Called from the polling timer thread; switches to the UI thread to run EntryPoint.playGame
	 * with handlerCleanUnityPic, then hides the overlay through DownloadGameModuleHandler. A
	 * nonzero result shows a warning with the code and ")" appended to the error text, e.g. 5
	 * gives "...5)".
	 */
	private void playgameafterChecking(final String sModuleDir,final String sPackageName,final boolean Licence,
			final String GameID,final String UserID,final String Token,final Handler hand)
	{
		Log.i(Config.LOGTag, "playgameafterChecking ");	
		UnityAct.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
			  Log.i(Config.LOGTag, "playgameafterChecking runOnUiThread");
			  int iRtn = _clsEntryPoint.playGame(sModuleDir,sPackageName,Licence,
				  GameID,UserID,Token,handlerCleanUnityPic);
			  closeReadyUIForPlayGame();
			  LogManager.Debug(getClass(), "_clsEntryPoint.playGame return " + iRtn);
			  if(iRtn != 0)
			  {
					Dialog dialog = new AlertDialog.Builder(Logo.this)
				 	.setTitle(Utility.getStringByName(getApplicationContext(),"Warning"))
					.setMessage
						(Utility.getStringByName
								(getApplicationContext(),"Fail_to_Play_Game_error")+iRtn+")")
					.setPositiveButton(Utility.getStringByName(getApplicationContext(),"btn_sure"),
				  new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick( DialogInterface dialog, int which) 
								{
                     	        }
                   }).create();
	             	dialog.setCancelable(false);	
	                dialog.show();
	                if(lContainerLayout != null)
	            	{
	            		Log.i(Config.LOGTag, "lContainerLayout not null");
	            		lContainerLayout.removeAllViews();
	            		lContainerLayout.setVisibility(View.GONE);
	            		Log.i(Config.LOGTag, "lContainerLayout view gone");
	            	}
	            	
			  }
			}
		});
		
	}
	
	/**
	 * Daemon timer for the module poll; stopCheckModuleDownload cancels it and each new
	 * WaitingForModuleDownload replaces it.
	 */
	private Timer timerCheckModuleDownload = null; 
	/**
	 * Ticks counted while files are still missing; reset at the start of each wait.
	 */
	private int iCheckModuleDownloadCount = 0;
	private int MAX_COUNT_CHECK_DOWNLOAD = 120; // checks run once a second
	/**
	 * Cancelling an already cancelled Timer has no further effect; when called from the timer's
	 * own task, the current run finishes.
	 */
	private void stopCheckModuleDownload()
	{
		LogManager.Debug(Config.LOGTag,"stopCheckModuleDownload");
		if(timerCheckModuleDownload!=null)
		{
			timerCheckModuleDownload.purge();
			timerCheckModuleDownload.cancel();		
		}
	}
	/**
	 * Only a task that exists and is not FINISHED is asked to stop.
	 */
	private void stopDownloadGameModule()
	{
		LogManager.Debug(Config.LOGTag,"stopDownloadGameModule");
		if(GlobalInfo.getInstance().downloadgamemoduletask != null && 
				GlobalInfo.getInstance().downloadgamemoduletask.getStatus() != AsyncTask.Status.FINISHED )
		{
			GlobalInfo.getInstance().downloadgamemoduletask.stopTask();
		}
	}
	/**
	 * Message 3 on DownloadGameModuleHandler hides the overlay on the main thread, so timer-thread
	 * callers can use this.
	 */
	private void closeReadyUIForPlayGame()
	{
		if (DownloadGameModuleHandler != null) 
		{
			DownloadGameModuleHandler.sendEmptyMessage(3);
		}
	}
	/**
	 * Polls every second, first after 10 ms. Each tick lists sModuleDir and checks that every
	 * Config.Modulelist entry appears in some file name; when all do, the timer stops and the game
	 * launches. Otherwise the wait ends with the network dialog in Unity when no download task
	 * exists, when the task is FINISHED, after MAX_COUNT_CHECK_DOWNLOAD missing ticks, or on any
	 * exception.
	 */
	private void WaitingForModuleDownload(final String sModuleDir,final String sPackageName,final boolean Licence,
			final String GameID,final String UserID,final String Token,final Handler hand)
	{
		Log.i(Config.LOGTag, "WaitingForModuleDownload");
		// Cancels a poll left from an earlier launch before the timer is replaced.
		stopCheckModuleDownload();
		iCheckModuleDownloadCount = 0;
		timerCheckModuleDownload = new Timer("timerCheckModuleDownload" , true);
		timerCheckModuleDownload.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				try
				{
					boolean ModuleallChecked = true;
					Log.i(Config.LOGTag, "file start check");
					File file = null;
					String[] subfiles = null;
					file = new File(sModuleDir);
					if(file.isDirectory())
					{
						Log.i(Config.LOGTag, "file isDirectory");
						   subfiles = file.list();
					}
				   Log.i(Config.LOGTag, "subfiles check");
				   if(subfiles!=null)
				   {
					   Log.i(Config.LOGTag, "subfiles!=null");						   
					   if(subfiles.length != 0)
					   {
						   Log.i(Config.LOGTag, "subfiles.length > 0");
							for(int cn=0;cn<Config.Modulelist.length;cn++)
							{
								boolean ThisModuleExist = false;
								Log.i(Config.LOGTag, "WaitingForModuleDownload || SubFile check time = "+cn);
								for(int kn=0;kn<subfiles.length;kn++)
								{
									// Matching is by substring, so a file named "libfoo1"
									// satisfies a list entry "foo".
									if(subfiles[kn].contains(Config.Modulelist[cn]))
									{
										Log.i(Config.LOGTag, "SubFile name = "+subfiles[kn]+" checked existed");
										ThisModuleExist = true;
										break;
									}
								}
								if(ThisModuleExist==false)
								{
									Log.i(Config.LOGTag, "subfile "+Config.Modulelist[cn]+" not exist");
									ModuleallChecked = false;
									break;
								}
							}
						}
					   else
					   {
						   ModuleallChecked = false;
						   Log.i(Config.LOGTag, "Module not exist");
					   }
				   }
				   else
				   {
					 ModuleallChecked = false;
					 Log.i(Config.LOGTag, "Module not exist");
				   }
				   
				   if(ModuleallChecked)
				   {
					   Log.i(Config.LOGTag, "Module all exist");
					   stopCheckModuleDownload();
					   playgameafterChecking(sModuleDir,sPackageName,Licence,
								GameID,UserID,Token,hand);
				   }
				   else
				   {
					   Log.i(Config.LOGTag, "checking the task if finish");
					   if(GlobalInfo.getInstance().downloadgamemoduletask == null)
					   {
						   Log.i(Config.LOGTag, "downloadgamemoduletask == null");
						   stopCheckModuleDownload();
						   closeReadyUIForPlayGame();			   
						   sendMessage2Unity(UNITY_OBJECT_INIT, 
								   UNITY_LOBBY_CALLUNITYDIALOG, 
								   Utility.getStringByName(getApplicationContext(),"Fail_to_download_game_module_please_check_your_network"));
					   }
					   else
					   {
						   if(GlobalInfo.getInstance().downloadgamemoduletask != null )
						   {
							   if(GlobalInfo.getInstance().downloadgamemoduletask.getStatus() == AsyncTask.Status.PENDING)
							   {
								   Log.i(Config.LOGTag,"downloadgamemoduletask.getStatus() == AsyncTask.Status.PENDING");
							   }
							   if(GlobalInfo.getInstance().downloadgamemoduletask.getStatus() == AsyncTask.Status.RUNNING)
							   {
								   Log.i(Config.LOGTag,"downloadgamemoduletask.getStatus() == AsyncTask.Status.RUNNING");
							   }
							   if(GlobalInfo.getInstance().downloadgamemoduletask.getStatus() == AsyncTask.Status.FINISHED)
							   {
								   Log.i(Config.LOGTag,"downloadgamemoduletask.getStatus() == AsyncTask.Status.FINISHED");
							   }
							   // A finished task with files still missing ends the wait
							   // immediately, without counting the tick.
							   if(GlobalInfo.getInstance().downloadgamemoduletask.getStatus() == AsyncTask.Status.FINISHED)
							   {
								   Log.i(Config.LOGTag,"downloadgamemoduletask.getStatus() == AsyncTask.Status.FINISHED"
								   +"  &&  ModuleallChecked == false");
								   stopCheckModuleDownload();
								   closeReadyUIForPlayGame();
								   sendMessage2Unity(UNITY_OBJECT_INIT, 
										   UNITY_LOBBY_CALLUNITYDIALOG, 
										   Utility.getStringByName(getApplicationContext(),"Fail_to_download_game_module_please_check_your_network"));
								   return;
							   }
						   }
						   
						   iCheckModuleDownloadCount++;
						   // With 120 and one tick per second, the wait gives up after about two
						   // minutes.
						   if(iCheckModuleDownloadCount>=MAX_COUNT_CHECK_DOWNLOAD)
						   {
							   stopCheckModuleDownload();
							   closeReadyUIForPlayGame();
							   sendMessage2Unity(UNITY_OBJECT_INIT, 
									   UNITY_LOBBY_CALLUNITYDIALOG, 
									   Utility.getStringByName(getApplicationContext(),"Fail_to_download_game_module_please_check_your_network"));
						   }
					   }
				   }
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				Log.e(Config.LOGTag, "Exception || " + ex.toString());
				stopCheckModuleDownload();
				closeReadyUIForPlayGame();
				sendMessage2Unity(UNITY_OBJECT_INIT, 
					   UNITY_LOBBY_CALLUNITYDIALOG, 
					   Utility.getStringByName(getApplicationContext(),"Fail_to_download_game_module_please_check_your_network"));
			}
				   
		  }
		}, 10, 1000);
	}
	/**
	 * Shows msg as a warning on the UI thread and hides the overlay; the poll itself is cancelled
	 * on the calling thread, before the dialog code runs.
	 */
	private void StopModuleCheckingWorkWithError(final String msg)
	{
		UnityAct.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Log.i(Config.LOGTag, "StopModuleCheckingWorkWithError");			
		 		Log.i(Config.LOGTag, "String " + Utility.getStringByName(getApplicationContext(),"Warning"));
		 		Log.i(Config.LOGTag, "String " + msg);
		 		Log.i(Config.LOGTag,"String "+Utility.getStringByName(getApplicationContext(),"btn_sure"));
		 		Dialog dialog = new AlertDialog.Builder(Logo.this)
			 		.setTitle(Utility.getStringByName(getApplicationContext(),"Warning"))
					.setMessage(msg)
					.setPositiveButton(Utility.getStringByName(getApplicationContext(),"btn_sure"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) 
															{
																// do nothing
															}
										}).create();
	  
		 		dialog.setCancelable(false);
		 		dialog.show();
		 		Log.i(Config.LOGTag, "dialog show");
		 		if(lContainerLayout != null)
		    	{
		    		Log.i(Config.LOGTag, "lContainerLayout not null");
		    		lContainerLayout.removeAllViews();
		    		lContainerLayout.setVisibility(View.GONE);
		    		Log.i(Config.LOGTag, "lContainerLayout view gone");
		    	}
			}
	  });
	  stopCheckModuleDownload();
	}
	/**
	 * Makes the path executable and readable for everyone and writable for the owner only; returns
	 * 0, or -1 for an empty path or an exception.
	 */
	public int ChangeFilePermission(String Path)
	{
       if(Path.compareTo("")!=0)
       {
    	File f = new File(Path);
      	try {
      		f.setExecutable(true, false);
			f.setReadable(true, false);
			f.setWritable(true, true);	
			Log.i(Config.LOGTag,"ChangeFilePermission " + Path);
			return 0;
		} catch (Exception e) {
			Log.e("dygamezone","ChangeFilePermission::CheckDir , error : " + e.toString());

		}
       }
       return -1;
		
	}
	
	/**
	 * Runs chmod 777 on the absolute path in a child process and waits for it; returns -1 for an
	 * empty path or when the process cannot run, and 0 once it finishes, whatever its exit status.
	 */
	public int ChangeFilePermission777(String Path)
	{
       if(Path.compareTo("")!=0)
       {
    	   File f = new File(Path);
    	   try 
    	   {	      		
	        try 
	        {
	          Process process = Runtime.getRuntime().exec(new String[] {"chmod", "777", f.getAbsolutePath()});
	          int status = process.waitFor();
	        }
	        catch (Exception ex) 
	        {
	          Log.e("dygamezone", "UnZip::DoUnZip , chmod failed : " + ex.toString());
	          return -1;
	        }	
	        
			Log.i(Config.LOGTag,"ChangeFilePermission777 " + Path);
			return 0;
		} catch (Exception e) {
			Log.e("dygamezone","ChangeFilePermission777::CheckDir , error : " + e.toString());

		}
       }
       return -1;
		
	}
	/**
	 * Picks external storage when mounted, else the app files folder, and falls back to files and
	 * then cache if a path comes out empty; ChangeFilePermission is applied and its failure is
	 * only logged.
	 */
	public String CheckSDCardExistToGetFilePath()
	{
		Log.i(Config.LOGTag, "CheckSDCardExistToGetFilePath");
		boolean SDcardexist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		String filepath = "";
		if (SDcardexist) 
		{
			filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if(filepath==null)
			{
				filepath="";
			}
		} else 
		{
			 filepath = getFilesDir().toString();
		}
		if(filepath.compareTo("")==0)
		{
			filepath = getFilesDir().toString();
		}
		if(filepath.compareTo("")==0)
		{
			filepath = getCacheDir().toString();
		}
		Log.i(Config.LOGTag, "CheckSDCardExistToGetFilePath is "+filepath);
		
		if(ChangeFilePermission(filepath)!=0)
		{
			Log.i(Config.LOGTag,"CheckSDCardExistToGetFilePath permission not changed !!");
		}
		else
		{
			Log.i(Config.LOGTag,"CheckSDCardExistToGetFilePath permission changed !!");
		}
		
		return filepath;
	}
	
	/**
	 * Returns getFilesDir() as a string; module folders are built below it as files/NewGameID.
	 */
	public String getFileDir()
	{
		String rFileDir = "";
		rFileDir = getFilesDir().toString();
		if(rFileDir.compareTo("")==0)
		{
			Log.e(Config.LOGTag, "getFileDir error");
			return rFileDir;
		}
		return rFileDir;
	}
	
	public String GameIDConvertToOld(String gameid)
	{
		Log.i(Config.LOGTag, "GameIDConvertToOld");
		
		return Utility.GameIDConvert(gameid);
	}
	/**
	 * Pushes every known game item, with its module path, to the entry point.
	 */
	public void SetGlobalInfoToService()
	{
		if(GlobalInfo.getInstance().m_lstAllGame !=null)
		{
			if(!GlobalInfo.getInstance().m_lstAllGame.isEmpty())
			{
				for(int kn=0;kn<GlobalInfo.getInstance().m_lstAllGame.size();kn++)
				{
					if(_clsEntryPoint!=null)
					{
						// Each item's ModulePath becomes files/NewGameID/ before it is pushed, the
						// same folder IsGameState and playGame check.
						String module = getFileDir()+"/"+GlobalInfo.getInstance().m_lstAllGame.get(kn).NewGameID+"/";
						GlobalInfo.getInstance().m_lstAllGame.get(kn).ModulePath = module;
						_clsEntryPoint.setGameItemList(GlobalInfo.getInstance().m_lstAllGame.get(kn).GameID
								,GlobalInfo.getInstance().m_lstAllGame.get(kn).PackageName
								,GlobalInfo.getInstance().m_lstAllGame.get(kn).NewGameID
								,GlobalInfo.getInstance().m_lstAllGame.get(kn).TCLAppid
								,GlobalInfo.getInstance().m_lstAllGame.get(kn).ModulePath
								,GlobalInfo.getInstance().m_lstAllGame.get(kn).IsServerVaild);
					}
				}
			}
		}
	}

	/**
	 * Returns 0 (not installed), 2 (installed) or 3 (needs update), or -1 and -2 for a missing
	 * EntryPoint or package name. It hides the overlay when no module download runs, merges the
	 * game into GlobalInfo.m_lstAllGame, asks the EntryPoint for the APK state, records Moduleurl,
	 * and starts a module download when the game is installed but its module is outdated or
	 * incomplete. Finally every list entry is pushed to the EntryPoint.
	 */
	public int IsGameState(String sModulePath, String sPackageName,String GameID,String Moduleurl) 
	{
		Utility.SendCloseGameBroadcast(this);
		Log.i(Config.LOGTag, "IsGameState");
		UnityAct.runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				if(GlobalInfo.getInstance().downloadgamemoduletask == null)
				{
					if(lContainerLayout != null)
					{
						Log.i(Config.LOGTag, "lContainerLayout not null");
						lContainerLayout.removeAllViews();
						lContainerLayout.setVisibility(View.GONE);
						Log.i(Config.LOGTag, "lContainerLayout view gone");
					}
				}
				else if(GlobalInfo.getInstance().downloadgamemoduletask.getStatus()==AsyncTask.Status.FINISHED)
				{
					if(lContainerLayout != null)
		        	{
		        		Log.i(Config.LOGTag, "lContainerLayout not null");
		        		lContainerLayout.removeAllViews();
		        		lContainerLayout.setVisibility(View.GONE);
		        		Log.i(Config.LOGTag, "lContainerLayout view gone");
		        	}
				}
			}
		});
		
		if(_clsEntryPoint==null)
		{
			return -1;
		}
		else if(sPackageName==null)
		{
			Log.e(Config.LOGTag, "PackageName is null");
			return -2;
		}
		else if(sPackageName.compareTo("") == 0)
		{
			Log.e(Config.LOGTag, "PackageName is empty");
			return -2;
		}
		else
		{
			Log.e(Config.LOGTag, "PackageName = "+sPackageName);
		}
		int iRtn=-1;
		int MODULENEEDUPDATE = 1;
		int MODULEOK = 0;
		int moduleexist = -1;
		int gameindex = -1;
		int iGameNeedUpdate = -1;
		GameItem clsGameItem = new GameItem();
		clsGameItem.PackageName = sPackageName;
		clsGameItem.State  = UNITY_GAMEPACKAGE_UNINSTALL;	
		String convertGameID = Utility.GameIDConvert(GameID);
		clsGameItem.NewGameID = GameID;
		clsGameItem.GameID = convertGameID;
		
		// An empty list gets this item first; the GameID loop below then matches it and sets
		// gameindex again.
		if(GlobalInfo.getInstance().m_lstAllGame.isEmpty()==true)
		{
			GlobalInfo.getInstance().m_lstAllGame.add(clsGameItem);
			gameindex = 0;
		}

		boolean gamesavedindata = false;
		// Module version check against sModulePath; the download decision further down also
		// requires the APK to be installed.
		if(_clsEntryPoint.IsCheckGameModuleVer
				(this,sModulePath,sPackageName))
		{
			moduleexist = MODULEOK;
		}
		else
		{
			moduleexist = MODULENEEDUPDATE;
		}
		
		Utility.LogAllGameList();
		// The later loop wins: an entry matching by package name overrides one matched by GameID,
		// and both loops copy the caller's ids and state into the entry.
		for(int cn=0;cn<GlobalInfo.getInstance().m_lstAllGame.size();cn++)
		{
			if(GlobalInfo.getInstance().m_lstAllGame.get(cn)
					.GameID.compareTo(clsGameItem.GameID)==0)
			{
				GlobalInfo.getInstance().m_lstAllGame.get(cn).PackageName = sPackageName;
				GlobalInfo.getInstance().m_lstAllGame.get(cn).State = clsGameItem.State;
				GlobalInfo.getInstance().m_lstAllGame.get(cn).GameID = clsGameItem.GameID;
				GlobalInfo.getInstance().m_lstAllGame.get(cn).NewGameID = clsGameItem.NewGameID;
				iGameNeedUpdate = _clsEntryPoint.IsGameAPKNeedUpdate(this
						,GlobalInfo.getInstance().m_lstAllGame.get(cn).PackageName
						,sModulePath
						,GlobalInfo.getInstance().m_lstAllGame.get(cn));
				gamesavedindata = true;
				gameindex = cn;
			}
		}
		//also match the game list entries by package name
		for(int cn=0;cn<GlobalInfo.getInstance().m_lstAllGame.size();cn++)
		{
			if(GlobalInfo.getInstance().m_lstAllGame.get(cn)
					.PackageName.compareTo(clsGameItem.PackageName)==0)
			{
				GlobalInfo.getInstance().m_lstAllGame.get(cn).PackageName = sPackageName;
				GlobalInfo.getInstance().m_lstAllGame.get(cn).State = clsGameItem.State;
				GlobalInfo.getInstance().m_lstAllGame.get(cn).GameID = clsGameItem.GameID;
				GlobalInfo.getInstance().m_lstAllGame.get(cn).NewGameID = clsGameItem.NewGameID;
				iGameNeedUpdate = _clsEntryPoint.IsGameAPKNeedUpdate(this
						,GlobalInfo.getInstance().m_lstAllGame.get(cn).PackageName
						,sModulePath
						,GlobalInfo.getInstance().m_lstAllGame.get(cn));
				gamesavedindata = true;
				gameindex = cn;
			}
		}
		// Unknown game: appended as a new entry and checked on its own.
		if(gamesavedindata==false)
		{
			Log.e(Config.LOGTag, "gamesavedindata false");
			GlobalInfo.getInstance().m_lstAllGame.add(clsGameItem);
			gameindex = GlobalInfo.getInstance().m_lstAllGame.size()-1;
			GlobalInfo.getInstance().m_lstAllGame.get(gameindex).State = clsGameItem.State;
			iGameNeedUpdate = _clsEntryPoint.IsGameAPKNeedUpdate(this
					,sPackageName,sModulePath
					,GlobalInfo.getInstance().m_lstAllGame.get(gameindex));
		}
		
		Log.i(Config.LOGTag, "game index is " + gameindex);
		Log.i(Config.LOGTag, "iGameNeedUpdate is "+iGameNeedUpdate);
		// Maps the EntryPoint result: 1 becomes NEEDUPDATE (3), -1 becomes UNINSTALL (0), and any
		// other value INSTALLED (2).
		if(iGameNeedUpdate==1)
		{
			Log.i(Config.LOGTag, "iGameNeedUpdate is "+"game need update");
			GlobalInfo.getInstance().m_lstAllGame.get(gameindex).State = UNITY_GAMEPACKAGE_NEEDUPDATE;
		}
		else if(iGameNeedUpdate==-1)
		{
			Log.i(Config.LOGTag, "iGameNeedUpdate is "+"game need install ");
			GlobalInfo.getInstance().m_lstAllGame.get(gameindex).State = UNITY_GAMEPACKAGE_UNINSTALL;
		}
		else 
		{
			Log.i(Config.LOGTag, "iGameNeedUpdate is "+"game installed");
			GlobalInfo.getInstance().m_lstAllGame.get(gameindex).State = UNITY_GAMEPACKAGE_INSTALLED;
		}
		Log.i(Config.LOGTag, "GameNeedUpdate checked get game resource finished");
		
		if(GlobalInfo.getInstance().m_lstAllGame.get(gameindex).State == UNITY_GAMEPACKAGE_INSTALLED)
		{
			Utility.UpdateInstalledGameInfo(this, GlobalInfo.getInstance().m_lstAllGame.get(gameindex));
		}
		Log.i(Config.LOGTag, "UpdateInstalledGameInfo");
		// Kept for playGame, which downloads missing module files from this URL.
		GlobalInfo.getInstance().nowDownloadModuleUrl = Moduleurl;
		if(_clsEntryPoint.IsGameExist(sPackageName))
		{	
			if(moduleexist == MODULENEEDUPDATE)
			{
				DownloadGameModuleFromServer(Moduleurl, 
						GlobalInfo.getInstance().m_lstAllGame.get(gameindex),
						DownloadGameModuleHandler,false,false);
			}
			else
			{
				String newgameid = GlobalInfo.getInstance().m_lstAllGame.get(gameindex).NewGameID;
				GlobalInfo.getInstance().m_lstAllGame.get(gameindex).SavePath = getFileDir();
				String 	sOtherFileSaveDir = GlobalInfo.getInstance().m_lstAllGame.get(gameindex).SavePath 
						+ "/"+newgameid;
				Log.i(Config.LOGTag, "IsGameState || Check path \""+sOtherFileSaveDir+ "\" for all file ");
				// A current module version can still have missing files, so the folder contents
				// are checked too.
				if(CheckModuleAllFile(sOtherFileSaveDir)==false)
				{
					DownloadGameModuleFromServer(Moduleurl,
							GlobalInfo.getInstance().m_lstAllGame.get(gameindex),
							DownloadGameModuleHandler,false,false);
				}
			}
		}
		
		iRtn = GlobalInfo.getInstance().m_lstAllGame.get(gameindex).State;
		Log.i(Config.LOGTag, "this game "+sPackageName+" state = "+iRtn);
		
		SetGlobalInfoToService();
		return iRtn;
	}
	
	/**
	 * True only when sModuleDir is a directory with more than six entries and every
	 * Config.Modulelist name appears in some entry; six files fail at once even if all list names
	 * are present. The poll in WaitingForModuleDownload has no such count threshold.
	 */
	private boolean CheckModuleAllFile(String sModuleDir)
	{
		Log.v(Config.LOGTag,"CheckModuleAllFile || start");
		boolean allchecked = true;
		File file = null;
		String[] subfiles = null;
		file = new File(sModuleDir);
		if(file.isDirectory())
		{
			   subfiles = file.list();
		}
		if(subfiles!=null)
		{
			if(subfiles.length>6)//a complete module holds more than six files
			{
				for(int cn=0;cn<Config.Modulelist.length;cn++)
				{
					boolean thismoduleexist = false;
					Log.i(Config.LOGTag, "CheckModuleAllFile || SubFile check time = "+cn);
					for(int kn=0;kn<subfiles.length;kn++)
					{
						if(subfiles[kn].contains(Config.Modulelist[cn]))
						{
							Log.i(Config.LOGTag, "CheckModuleAllFile || SubFile name = "+subfiles[kn]+" checked existed");
							thismoduleexist = true;
							break;
						}
					}
					if(thismoduleexist==false)
					{
						Log.i(Config.LOGTag, "CheckModuleAllFile || SubFile name = "+Config.Modulelist[cn]+" checked not existed");
						allchecked = false;
						return allchecked;
					}
				}
			}
			else
			{
				allchecked = false;
			}
		}
		else
		{
			allchecked = false;
		}
		return allchecked;
	}
	
	/**
	 * Receives the OEM check result and passes the reported code to checkDefaultOem.
	 */
	private Handler checkOemHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (msg.what == DownloadCheckOemJar.CHECK_OEM_RESULT) 
			{
				String oemcode = msg.getData().getString("oem");
				Log.i("checkOemHandler","get oemcode is "+oemcode);
				checkDefaultOem(oemcode);
			}
		}
	};
	
	/**
	 * Only message 3 is handled: it hides the preparing overlay. IsGameState and playGame also
	 * pass this Handler to DownloadGameModuleTask.
	 */
	private Handler DownloadGameModuleHandler = new Handler() 
	{ 
		@Override
		public void handleMessage(Message msg) 
		{
			if (msg.what == 3) 
			{
				if(lContainerLayout != null)
	        	{
	        		Log.i(Config.LOGTag, "lContainerLayout not null");
	        		lContainerLayout.removeAllViews();
	        		lContainerLayout.setVisibility(View.GONE);
	        		Log.i(Config.LOGTag, "lContainerLayout view gone");
	        	}
	        	
			}
		}
	};
	/**
	 * One module download at a time. With no task yet, one is created with the given flags.
	 * Otherwise a task for another game is asked to stop; a task still not FINISHED makes this
	 * call return without downloading, and a finished one is replaced by a new task with both
	 * flags false. The zip comes from url + "no-apk/" + GameID + ".zip", so url must end with "/":
	 * "X/" and 123 give "X/no-apk/123.zip".
	 */
	private void DownloadGameModuleFromServer(String url,GameItem clsGameItem,Handler handler,boolean needupdategame,boolean ShowDialog)
	{
		// The save path is always the files folder, overwriting what the caller set.
		clsGameItem.SavePath = getFileDir();
 		Log.i(Config.LOGTag, "DownloadGameModule = " + clsGameItem.SavePath);
 		
 		if(GlobalInfo.getInstance().downloadgamemoduletask==null)
 		{
 			Log.i(Config.LOGTag, "DownloadGameModule task new");
 			GlobalInfo.getInstance().downloadgamemoduletask = 
 					new DownloadGameModuleTask(clsGameItem,this,handler,needupdategame,ShowDialog);
 		}
 		else
 		{
				Log.i(Config.LOGTag, "DownloadGameModule task "+NowModuleGameID);	      
								 
				if(NowModuleGameID.compareTo(clsGameItem.GameID) != 0)
				{
					stopDownloadGameModule();
				}
				else
				{
					Log.i(Config.LOGTag, "DownloadGameModule task go");	   
				}
				Log.i(Config.LOGTag, "DownloadGameModule task check finish");	      
				if(GlobalInfo.getInstance().downloadgamemoduletask.getStatus() != AsyncTask.Status.FINISHED )
				{
						LogManager.Debug(Config.LOGTag, "downloadgamemoduletask is not finished.");
						return;
				}
				Log.i(Config.LOGTag, "DownloadGameModule task check new a thing");
				GlobalInfo.getInstance().downloadgamemoduletask = 
						new DownloadGameModuleTask(clsGameItem,this,handler,false,false);
 		}
 		// Recorded before execute so the next call can tell whether the running task belongs to
 		// the same game.
 		NowModuleGameID = clsGameItem.GameID;
		GlobalInfo.getInstance().downloadgamemoduletask.execute(url+ "no-apk/"+clsGameItem.GameID+".zip");
	}
	
	
	/**
	 * Adds or refreshes a game listed by the server: -1 for a null or empty id or a missing list,
	 * else 0. Matching is by converted GameID only; a match gets the new package name and
	 * IsServerVaild, otherwise a new item is appended. A null package name is stored as empty.
	 */
	public int SetGameItemList(String newGameID,String packagename)
	{
		if(newGameID== null)
		{
			return -1;
		}
		else if(newGameID.compareTo("") == 0)
		{
			return -1;
		}
		
		String packageValue = "";
		if(packagename == null)
		{
			packageValue = "";
		}
		else
		{
			packageValue = packagename;
		}
		
		GameItem clsGameItem = new GameItem();
		clsGameItem.PackageName = packageValue;
		clsGameItem.NewGameID = newGameID;
		clsGameItem.GameID = Utility.GameIDConvert(newGameID);
		clsGameItem.IsServerVaild = true;
		
		if(GlobalInfo.getInstance().m_lstAllGame==null)
		{
			return -1;
		}
		else if(GlobalInfo.getInstance().m_lstAllGame.isEmpty())
		{
			GlobalInfo.getInstance().m_lstAllGame.add(clsGameItem);
			Log.i(Config.LOGTag, "SetGameItemList add "+clsGameItem.PackageName);
		}
		else
		{
			boolean isGameInData = false;
			for(int cn=0;cn<GlobalInfo.getInstance().m_lstAllGame.size();cn++)
			{
				if(GlobalInfo.getInstance().m_lstAllGame.get(cn)
						.GameID.compareTo(clsGameItem.GameID)==0)
				{
					GlobalInfo.getInstance().m_lstAllGame.get(cn).PackageName = clsGameItem.PackageName;
					GlobalInfo.getInstance().m_lstAllGame.get(cn).IsServerVaild = true;
					isGameInData = true;
					break;
				}
			}
			if(isGameInData==false)
			{
				GlobalInfo.getInstance().m_lstAllGame.add(clsGameItem);
				Log.i(Config.LOGTag, "SetGameItemList add "+clsGameItem.PackageName);
			}
		}
		return 0;
	}
	
	/**
	 * Progress returns on _handlerConnectWifi as ConnectWifi state strings.
	 */
	public int connectWifi()
	{
		if(_clsEntryPoint==null)
		{
			return -1;
		}
		else
		{
			_clsEntryPoint.connectWifi(_handlerConnectWifi);
			return 0;
		}
	}
	
	public int stopConnectingWifi()
	{
		if(_clsEntryPoint==null)
		{
			return -1;
		}
		else
		{
			_clsEntryPoint.stopConnectingWifi();
			return 0;
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Log.e(Config.LOGTag, "OnKeyUp "+keyCode);
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean dispatchKeyEvent (KeyEvent event)
	{
		Log.d(Config.LOGTag,"dispatch key event  = "+String.valueOf(event.getKeyCode()));
		
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Enter is also forwarded to the EntryPoint as key action 4 before normal handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		Log.e(Config.LOGTag, "OnKeyDown "+keyCode);
		if(keyCode==KeyEvent.KEYCODE_ENTER)
		{
			_clsEntryPoint.callKeyAction(4);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public static MiAppInfo appInfo;
	/**
	 * uid and session are set by a successful MiLogin.
	 */
	public String uid = "";
	public String session = "";
	/**
	 * Only for OEM "063" and while not logged in; the callback sets MiLoginState true only for
	 * result 0 and false for every other code.
	 */
	public void MiLogin()
	{
		Log.i(Config.LOGTag, "trying mi login");			
		if(Config.OEM_CODE.compareTo("063")==0)
		{
			if(GlobalInfo.getInstance().MiLoginState==false)
			{
				MiCommplatform.getInstance().miLogin(this, new OnLoginProcessListener() 
				{           
		            @Override
		            public void finishLoginProcess(int resultCode,MiAccountInfo accountInfo) 
		            {
		                switch (resultCode) 
		                {
		                case -18006:
		                	GlobalInfo.getInstance().MiLoginState = false;
		                	Log.i(Config.LOGTag, "Mi login error action executed");
		                    break;
		                case -102:
		                	GlobalInfo.getInstance().MiLoginState = false;
		                	Log.i(Config.LOGTag, "Mi login login fail");
		                    break;
		                case -12:
		                	GlobalInfo.getInstance().MiLoginState = false;
		                	Log.i(Config.LOGTag, "Mi login error cancel");
		                    break;
		                case 0:
		                	GlobalInfo.getInstance().MiLoginState = true;
		                	uid = String.valueOf(accountInfo.getUid());
		                	session = accountInfo.getSessionId();
		                	Log.i(Config.LOGTag, "Mi login success");
		                    break;
		                default:
		                	GlobalInfo.getInstance().MiLoginState = false;
		                	Log.i(Config.LOGTag, "Mi login default");

		                    break;                  
		                 }
		            }
		        });
			}
		}
	}
	
	/**
	 * Opens MiAppPaymentActivity with order id, amount, device number and a fixed user-info text;
	 * receiverMiPay listens for the broadcast action named after that activity.
	 */
	public void MiPaySDK(int money,int DeviceNum,String orderid,String productname)
    {		
		Intent intent = new Intent(Logo.this, MiAppPaymentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("orderid", orderid);
        bundle.putInt("money", money);
		bundle.putInt("DeviceNum", DeviceNum);
        bundle.putString("CpUserInfo", "动游币");
        intent.putExtras(bundle);
        startActivity(intent);
    }
	
	/**
	 * Runs PayClient.YunPay on an AsyncTask worker thread, then on the main thread broadcasts "0"
	 * for success or "-1" otherwise with the device number; receiverAliPay turns that into
	 * CallAliPhoneRechargeResult. A thrown exception or a null result counts as failure.
	 */
	public void AliPaySDK(final int DeviceNum,final String order,final String sign)
    {
		new AsyncTask<Integer, Object, String>() 
		{
			public String resultMsg = "";
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Integer... params) 
			{
				PayClient payer = new PayClient();
				YunOSPayResult payResult = null;
				String errorMsg = "";
				String msg = "";
				boolean result = false;
				resultMsg = "";
				Bundle bundle = new Bundle();
				bundle.putString("provider", "alipay");
				if (null != payer) {
					try {
						payResult = payer.YunPay(getBaseContext(), order, sign, bundle);
					} catch (Exception e1) {
						errorMsg = e1.getMessage() + "----" + e1.getLocalizedMessage();
					}
				}
				result = false;
				if (null != payResult) {
					result = payResult.getPayResult();
					resultMsg = result ? "付款成功" : "付款失败," + payResult.getPayFeedback();
				} else {
					resultMsg = "支付调起失败 :" + errorMsg;
				}
				Log.i(Config.LOGTag, "AliPaySDK msg result "+resultMsg);
				if(result)
				{
					msg = "0";
				}
				else
				{
					msg = "-1";
				}
				return msg;
			}
			
			@Override
            protected void onPostExecute(String msg)
			{
				Log.i(Config.LOGTag, "AliPaySdk sendmessage "+msg);
				Intent intent = new Intent("com.belbevo.gamezonejar.AliAppPaymentActivity");
				intent.putExtra("msg", msg);
				intent.putExtra("DeviceNum", DeviceNum);
                sendBroadcast(intent);
            }
		}.execute();
    }
	
	/**
	 * Only for OEM "063": requests payment parameters, which return to _webContent as
	 * GET_MIPAY_PARAM.
	 */
	public void MiPay(int money,int DeviceNum)
	{
		Log.i(Config.LOGTag, "trying mi MiPay");
		if(Config.OEM_CODE.compareTo("063")!=0)
		{
			Log.e(Config.LOGTag, "not mi oem check code");
			return;
		}
		WebAPI.getInstance().getMIpayParam(UnityAct,money,DeviceNum,"动游币");
	}
	
	/**
	 * Only for OEM "064". With LOBBY_API_ISSTD set the amount is multiplied by 100, e.g. 6 becomes
	 * 600; the parameters return to _webContent as GET_ALIPAY_PARM.
	 */
	public void AliPay(int money,int DeviceNum)
	{
		Log.i(Config.LOGTag, "trying Ali AliPay");
		if(Config.OEM_CODE.compareTo("064")!=0)
		{
			Log.e(Config.LOGTag, "not Ali oem check code");
			return;
		}
		if(Config.LOBBY_API_ISSTD)
		{
			WebAPI.getInstance().getALiParam(UnityAct,100*money,DeviceNum,"1","动游币");
		}
		else
		{
			WebAPI.getInstance().getALiParam(UnityAct,money,DeviceNum,"1","动游币");
		}
	
	}
	
	/**
	 * Unregisters the OEM payment receiver, then, if an EntryPoint exists, stops its network
	 * broadcast, waits 200 ms, detaches _handlerLib, releases and nulls it and finishes the
	 * activity, returning 0; returns -1 when there was none. Called from both exit paths of
	 * LobbyUpdateSleepAndFinishHandler and from handlercloselobby.
	 */
	public int ReleaseEntryPoint() 
	{
		Log.e(Config.LOGTag, "ReleaseEntryPoint");
		if(Config.OEM_CODE.compareTo("063")==0)
		{
			unregisterReceiver(receiverMiPay);
		}
		else if(Config.OEM_CODE.compareTo("064")==0)
		{
			unregisterReceiver(receiverAliPay);
		}
		
		if (_clsEntryPoint != null) 
		{
			_clsEntryPoint.unregisterNetworkBoardcast();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			_clsEntryPoint.removeHandler2LibInterface(_handlerLib);
			_clsEntryPoint.release();
			_clsEntryPoint = null;
			finish();// finish lobby after releasing
			return 0;
		} else {
			return -1;
		}

	}

	private String GetPackageNameOfGame() 
	{
		// get package name of game
		String sFromGamePackageName = "";
		// Missing extras throw inside the try and, like a null value, yield an empty string.
		try
		{
			sFromGamePackageName = this.getIntent().getExtras().getString("GameName");
		}
		catch(Exception exPackageName)
		{
		}
		if (sFromGamePackageName == null) 
		{
			sFromGamePackageName = "";
		}
		LogManager.Debug(getClass(), "sFromGamePackageName = " + sFromGamePackageName);
		return sFromGamePackageName;
	}

	// forwards a message to the named Unity object and function; the per-second time updates are not logged
	private void sendMessage2Unity(String sObject , String sFunc , String sMessage) 
	{
		if(sFunc.contains("CurrentTime"))
		{
			//Do nothing
		}
		else
		{
			Log.e("Android to Unity message","Function:"+sFunc+"   Message:"+sMessage);
		}
		UnityPlayer.UnitySendMessage(sObject, sFunc, sMessage);
	}

	public void InitWebAPI() 
	{
		_webapi = WebAPI.getInstance();
		_webapi.setContentHandler(_webContent);
	}
	
	/**
	 * The result arrives on _webContent as CHECKLASTMODIFIED and goes to Unity as JSON; always
	 * returns 0.
	 */
	public int CheckandCompareLastModified(String filepath,String url)
	{
		_webapi.CheckandCompareLastModified(filepath, url);
		return 0;
	}
	
	/**
	 * Sends a MsgNotify line of tab-separated fields: name, device number, "1", "0", then
	 * CMD:LOGOUT, e.g. device 2 gives MsgNotify, 2, 1, 0, CMD:LOGOUT. Always returns 0.
	 */
	public int DeviceLogout(int DeviceNum)
	{
		int iRtn = 0;
		
		Log.e("devicesindex is "+DeviceNum,"CMD IS "+" = "+"CMD:LOGOUT");
		sendCommand2Module
		(
		"MsgNotify" + '\t'
		+ DeviceNum + '\t'
		+ "1" + '\t'
		+ "0" + '\t'
		+ "CMD:"+"LOGOUT");
		
		return iRtn;
	}
	
	//call phone recharge result for Mi Pay
	public void CallMiPhoneRechargeResult(int DeviceNum,int result)
	{
		// For device 3 and result -1 this builds MsgNotify, 3, 1, 0, CMD:TV_CHARGE_RESULT,
		// RESULT:-1 separated by tabs; it goes to the module, and Unity gets true only for result
		// 0.
		StringBuilder stringbuild = new StringBuilder();
		stringbuild.append
		("MsgNotify"
		+ '\t'
		+ DeviceNum
		+ '\t'
		+ "1" + '\t'
		+ "0" + '\t'
		+ "CMD:TV_CHARGE_RESULT"+'\t'
		+"RESULT:");
		
		stringbuild.append(result);

		Log.i(Config.LOGTag, "CallMiPhoneRechargeResult = "+stringbuild.toString());
		
		sendCommand2Module(stringbuild.toString());
		
		if(result == 0)
		{
			sendMessage2Unity(UNITY_OBJECT_INIT,UNITY_PHONECHARGE, 
					"true");
		}
		else
		{
			sendMessage2Unity(UNITY_OBJECT_INIT,UNITY_PHONECHARGE, 
					"false");
		}
	}
	
	//call phone recharge result for Ali Pay
	public void CallAliPhoneRechargeResult(int DeviceNum,int result)
	{
		// Same message and Unity report as the Mi variant.
		StringBuilder stringbuild = new StringBuilder();
		stringbuild.append
		("MsgNotify"
		+ '\t'
		+ DeviceNum
		+ '\t'
		+ "1" + '\t'
		+ "0" + '\t'
		+ "CMD:TV_CHARGE_RESULT"+'\t'
		+"RESULT:");
		
		stringbuild.append(result);

		Log.i(Config.LOGTag, "CallAliPhoneRechargeResult = "+stringbuild.toString());
		
		sendCommand2Module(stringbuild.toString());
		
		if(result == 0)
		{
			sendMessage2Unity(UNITY_OBJECT_INIT,UNITY_PHONECHARGE, 
					"true");
		}
		else
		{
			sendMessage2Unity(UNITY_OBJECT_INIT,UNITY_PHONECHARGE, 
					"false");
		}
	}
	
	//call phone recharge for Mi Pay
	public int CallMiPhoneRecharge(int DeviceNum,String AccountName,String DyID)
	{
		// Needs a non-empty Token, else returns -1 and sends nothing. With an empty AmountList
		// only the cannot-connect warning is shown; otherwise prices at indexes 1 to 3, language,
		// rate at index 0, description and OEM are appended, e.g. list [r,a,b,c] gives
		// PRICE_LIST:a,b,c and RATE:r. DeviceNum is returned unchanged in both of those cases.
		if(GlobalInfo.getInstance().Token!=null &&
				GlobalInfo.getInstance().Token.compareTo("")!=0)
		{
			//Amount List index 0 = rate, 1..3 = prices
			StringBuilder stringbuild = new StringBuilder();
			stringbuild.append
			("MsgNotify"
			+ '\t'
			+ DeviceNum
			+ '\t'
			+ "1" + '\t'
			+ "0" + '\t'
			+ "CMD:TV_CHARGE"+'\t'
			+ "USERID:"
			+ AccountName + '\t'
			+ "USER_SERVER_ID:" + Tool.ParseDyIDToUserID(DyID) + '\t'
			+ "DYID:" + DyID + '\t'
			+ "TOKEN:" + GlobalInfo.getInstance().Token + '\t'
			+ "PRICE_LIST:"
			);
		
			if(GlobalInfo.getInstance().AmountList.isEmpty())
			{
					UnityAct.runOnUiThread(new Runnable() {
						
						@Override
						public void run() 
						{
						    Log.i(Config.LOGTag, "playgameafterChecking runOnUiThread");			
							Dialog dialog = new AlertDialog.Builder(Logo.this)
							 	.setTitle(Utility.getStringByName(getApplicationContext(),"Warning"))
								.setMessage(Utility.getStringByName(getApplicationContext(),"Download_cannot_connect_server"))
								.setPositiveButton(Utility.getStringByName(getApplicationContext(),"btn_sure"),
								  new DialogInterface.OnClickListener() 
										{
											@Override
											public void onClick( DialogInterface dialog, int which) 
												{
			                     	            }
			                     	        }).create();
				
			                dialog.show();
						}
					});
	
			}
			else
			{
					stringbuild.append(GlobalInfo.getInstance().AmountList.get(1) + ","
							+ GlobalInfo.getInstance().AmountList.get(2) + ","
							+ GlobalInfo.getInstance().AmountList.get(3)
							+ '\t'
							+ "LAN:"+
							Config.LANG_CODE+
							"\t"
							+"RATE:"+
					GlobalInfo.getInstance().AmountList.get(0)	+
					"\t"
					+"DESC:"+Utility.getStringByName(UnityAct,"mi_pay_desc")+
					"\t"+
					"OEM:"+"063");
			
					Log.i("Recharge command for Mi charge",""+stringbuild.toString());
					sendCommand2Module(stringbuild.toString());
			}
		}
		else
		{
			Log.e(Config.LOGTag, "Token is null or empty");
			DeviceNum = -1;
		}
		
		return DeviceNum;
	}

	/**
	 * Same as CallMiPhoneRecharge but with the ali_pay_desc text and OEM "064".
	 */
	public int CallAliPhoneRecharge(int DeviceNum,String AccountName,String DyID)
	{
		if(GlobalInfo.getInstance().Token!=null &&
				GlobalInfo.getInstance().Token.compareTo("")!=0)
		{
			//Amount List index 0 = rate, 1..3 = prices
			StringBuilder stringbuild = new StringBuilder();
			stringbuild.append
			("MsgNotify"
			+ '\t'
			+ DeviceNum
			+ '\t'
			+ "1" + '\t'
			+ "0" + '\t'
			+ "CMD:TV_CHARGE"+'\t'
			+ "USERID:"
			+ AccountName + '\t'
			+ "USER_SERVER_ID:" + Tool.ParseDyIDToUserID(DyID) + '\t'
			+ "DYID:" + DyID + '\t'
			+ "TOKEN:" + GlobalInfo.getInstance().Token + '\t'
			+ "PRICE_LIST:"
			);
		
			if(GlobalInfo.getInstance().AmountList.isEmpty())
			{
					UnityAct.runOnUiThread(new Runnable() {
						
						@Override
						public void run() 
						{
						    Log.i(Config.LOGTag, "playgameafterChecking runOnUiThread");			
							Dialog dialog = new AlertDialog.Builder(Logo.this)
							 	.setTitle(Utility.getStringByName(getApplicationContext(),"Warning"))
								.setMessage(Utility.getStringByName(getApplicationContext(),"Download_cannot_connect_server"))
								.setPositiveButton(Utility.getStringByName(getApplicationContext(),"btn_sure"),
								  new DialogInterface.OnClickListener() 
										{
											@Override
											public void onClick( DialogInterface dialog, int which) 
												{
			                     	            }
			                     	        }).create();
				
			                dialog.show();
						}
					});
	
			}
			else
			{
					stringbuild.append(GlobalInfo.getInstance().AmountList.get(1) + ","
							+ GlobalInfo.getInstance().AmountList.get(2) + ","
							+ GlobalInfo.getInstance().AmountList.get(3)
							+ '\t'
							+ "LAN:"+
							Config.LANG_CODE+
							"\t"
							+"RATE:"+
					GlobalInfo.getInstance().AmountList.get(0)	+
					"\t"
					+"DESC:"+Utility.getStringByName(UnityAct,"ali_pay_desc")+
					"\t"+
					"OEM:"+"064");
			
					Log.i("Recharge command for Ali charge",""+stringbuild.toString());
					sendCommand2Module(stringbuild.toString());
			}
		}
		else
		{
			Log.e(Config.LOGTag, "Token is null or empty");
			DeviceNum = -1;
		}
		
		return DeviceNum;
	}
	
	/**
	 * Dispatches by OEM. Other OEMs send a CMD:CHARGE line with no description or OEM fields; that
	 * path returns DeviceNum unchanged even without a Token, and sends nothing when the Token or
	 * AmountList is empty.
	 */
	public int CallPhoneRecharge(int DeviceNum,String AccountName,String DyID)
	{
		if(Config.OEM_CODE.compareTo("063")==0)
		{
			DeviceNum = CallMiPhoneRecharge(DeviceNum,AccountName,DyID);
		}
		else if(Config.OEM_CODE.compareTo("064")==0)
		{
			DeviceNum = CallAliPhoneRecharge(DeviceNum,AccountName,DyID);
		}
		else
		{
			StringBuilder stringbuild = new StringBuilder();
			stringbuild.append
			("MsgNotify"
			+ '\t'
			+ DeviceNum
			+ '\t'
			+ "1" + '\t'
			+ "0" + '\t'
			+ "CMD:CHARGE"+'\t'
			+ "USERID:"
			+ AccountName + '\t'
			+ "USER_SERVER_ID:" + Tool.ParseDyIDToUserID(DyID) + '\t'
			+ "DYID:" + DyID + '\t'
			+ "TOKEN:");
			if(GlobalInfo.getInstance().Token!=null &&
					GlobalInfo.getInstance().Token.compareTo("")!=0)
			{
				if(GlobalInfo.getInstance().AmountList.isEmpty())
				{
					Log.e(Config.LOGTag, "AmountList is empty");
				}
				else
				{
					stringbuild.append(GlobalInfo.getInstance().Token + '\t'
					+ "PRICE_LIST:"
					);
				
					if(GlobalInfo.getInstance().AmountList.isEmpty())
					{
							UnityAct.runOnUiThread(new Runnable() {
								
								@Override
								public void run() 
								{
								    Log.i(Config.LOGTag, "playgameafterChecking runOnUiThread");			
									Dialog dialog = new AlertDialog.Builder(Logo.this)
									 	.setTitle(Utility.getStringByName(getApplicationContext(),"Warning"))
										.setMessage(Utility.getStringByName(getApplicationContext(),"Download_cannot_connect_server"))
										.setPositiveButton(Utility.getStringByName(getApplicationContext(),"btn_sure"),
										  new DialogInterface.OnClickListener() 
												{
													@Override
													public void onClick( DialogInterface dialog, int which) 
														{
					                     	            }
					                     	        }).create();
						
					                dialog.show();
								}
							});
			
					}
					else
					{
					stringbuild.append(GlobalInfo.getInstance().AmountList.get(1) + ","
							+ GlobalInfo.getInstance().AmountList.get(2) + ","
							+ GlobalInfo.getInstance().AmountList.get(3)
							+ '\t'
							+ "LAN:"+
							Config.LANG_CODE+
							"\t"
							+"RATE:"+
					GlobalInfo.getInstance().AmountList.get(0));
					Log.i("Recharge command to phone",""+stringbuild.toString());
					sendCommand2Module(stringbuild.toString());
					}
				}
			}
			else
			{
				Log.e(Config.LOGTag, "Token is null or empty");
			}
		}
		return DeviceNum;
	}
	
	public int getVerCode()
	{
		return Utility.getVerCode(UnityAct);
	}
	
	public String getVerName()
	{
		return Utility.getVerName(UnityAct);
	}
	
	//////side service communication code start
	private String _sTradeID = "";
	/**
	 * Game of the current purchase; consume and lobbyNoticeToCallBack use it.
	 */
	private String _sGameID = "";
	/**
	 * Set per purchase; when non-empty, an RMB result skips the lobby notice request.
	 */
	private String _sGAME_SERVER_URL = "";
	/**
	 * Taken from the RMB result and signed into the lobby notice request.
	 */
	private String _sServerTradeID = "";
	/**
	 * Set by GameConnect and cleared by GameDisconnect in _handlerLib; sendCommand2Game routes by
	 * it.
	 */
	private boolean _bGameConnect = false;
	/**
	 * Created in onCreate and handed to WebAPI by InitWebAPI.
	 */
	private Handler _webContent = null;
	//////side service communication code end
	
	private boolean _bRunning = false;
	/**
	 * Passed to StartDownloadGameZoneInfo; it handles no message itself.
	 */
	private Handler _UpdateGameZone = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
		}
	};
	/**
	 * Maps ConnectMobileHotspot states to the strings below for Unity's ConnectWifi; unknown codes
	 * become UNKNOW.
	 */
	private Handler _handlerConnectWifi = 
			new Handler() 
			{
				@Override
				public void handleMessage(Message msg) 
				{
					int iWhat = msg.what;
					if (iWhat == ConnectMobileHotspot.CANCELED) {
						sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_CONNECT_WIFI, 
								CANCELED);
					} else if (iWhat == ConnectMobileHotspot.CONNECTING) {
						sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_CONNECT_WIFI, 
								CONNECTING);
					} else if (iWhat == ConnectMobileHotspot.SEARCHING) {
						sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_CONNECT_WIFI, 
								SEARCHING);
					} else if (iWhat == ConnectMobileHotspot.TIME_OUT) {
						sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_CONNECT_WIFI, 
								TIME_OUT);
					} else {
						sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_CONNECT_WIFI, 
								UNKNOW);
					}
				}
			};

	public static String SEARCHING = "SEARCHING";
	public static String CANCELED = "CANCELED";
	public static String TIME_OUT = "TIME_OUT";
	public static String CONNECTING = "CONNECTING";
	public static String UNKNOW = "UNKNOW";
	/**
	 * EntryPoint init progress: FINISH_INIT and CREATING_HOTSPOT reach Unity's InitQRCODE as
	 * INIT_FINISH and INIT_CREATE_HOTSPOT; other codes are dropped.
	 */
	private Handler _handlerInit = new Handler() 
	{

		@Override
		public void handleMessage(Message msg) 
		{
			int iWhat = msg.what;
			if (iWhat == EntryPoint.FINISH_INIT) 
			{
				sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_FUNC_INIT, INIT_FINISH);
			} 
			else if (iWhat == EntryPoint.CREATING_HOTSPOT)
			{
				sendMessage2Unity(UNITY_OBJECT_INIT,
						UNITY_FUNC_INIT, INIT_CREATE_HOTSPOT);
			}
		}
	};
	/**
	 * "-1" marks that Unity has not yet called getOEM; checkDefaultOem waits for it to change.
	 */
	private String DefaultOemCode = "-1";
	/**
	 * Stores Unity's default OEM code, which releases the wait in checkDefaultOem; always returns
	 * 1.
	 */
	public int getOEM(String sDefault)
	{
		DefaultOemCode = sDefault;
		Log.i(Config.LOGTag, "getOEM DefaultOemCode = "+DefaultOemCode);
		return 1;
	}
	
	// waits until Unity supplied the default OEM code, then reports the OEM to Unity
	public void checkDefaultOem(final String oem)
	{
		
		// Runs on a fresh thread so the Handler's thread never blocks. It polls once a second
		// until getOEM has replaced "-1", then sends SetOEM with the supplied oem, or Unity's
		// default when the check returned "000". An interrupt during a sleep restarts the wait.
		new Thread()
		{
			@Override
			public void run() 
			{
				while(true)
				{
					try 
					{
						while(DefaultOemCode.compareTo("-1")==0)
						{
							Thread.sleep(1000);
						}
						Log.i(Config.LOGTag, "DefaultOemCode = "+DefaultOemCode);
						if(oem.compareTo("000")==0)
						{
							sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_CHECK_OEM, DefaultOemCode);
						}
						else
						{
							sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_CHECK_OEM, oem);
						}
						
						break;
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				
			}
		}.start();
	}
	
	/**
	 * Message 0, sent by DownloadAPKandInstall, installs the game through installAppByTCLJar with
	 * its TCLAppid and registers the game receiver; a null or empty TCLAppid is only logged.
	 * Message 1 shows a debug toast.
	 */
	private Handler TCLinstallGameHandler = new Handler()
 	{ 
            @Override  
            public void handleMessage(Message msg) 
            {
            	
            	if(msg.what==0)
            	{
	            		String GameID =  msg.getData().getString("GameID");
	            		DebugToast(GameID);
	            		final GameItem tclgameitem = Utility.GetGameItemByID(GameID);
	            		if(tclgameitem.TCLAppid == null)
	            		{
	            			Log.e(Config.LOGTag, "No Game In List For"+tclgameitem.PackageName);
	            		}
	            		else
	            		{
	            			if(tclgameitem.TCLAppid.compareTo("")==0)
	            			{
	            				Log.e(Config.LOGTag, "No Game In List For"+tclgameitem.PackageName);
	            			}
	            			else
	            			{
			                	UnityAct.runOnUiThread(new Runnable() 
			                	{
									@Override
									public void run() 
									{
										if(Utility.installAppByTCLJar(Logo.this, tclgameitem.TCLAppid))
										{
											installTCLReceiver(tclgameitem.TCLAppid, false);
										}
										else
										{
											LogManager.Debug(getClass(), "Failed to install GameZone apk for TCL.");
											Utility.showTCLFailedDialog(Logo.this);
										}
									}
			                	});

	            			}
	            		}
				}
            	else if(msg.what==1)
            	{
    				DebugToast("module download failed");
            	}
            }  
    };
    
    /**
     * Posts the text to toasthandler, so it can be called from any thread; always returns 1.
     */
    public int DebugToast(String sMsg)
	{
		Log.i(Config.LOGTag, "DebugToast "+sMsg);
		Message msg = new Message();
		
        Bundle bundle = new Bundle();
        bundle.putString(ToastString, sMsg);
        msg.setData(bundle);
		toasthandler.sendMessage(msg);
		return 1;
	}
    
    public int CustomToast(String sMsg,int timelimit)
    {
    	Utility.toast(this, sMsg, timelimit);
    	return 1;
    }

	private Handler toasthandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			String sToast = msg.getData().getString(ToastString);
			if (sToast != null) 
			{
				// Toast treats any duration other than LENGTH_LONG as short, so 3000 shows a short
				// toast.
				Toast.makeText(Logo.this, sToast, 3000)
						.show();
			}
		}
	};

	/**
	 * Central parser for library messages; only READ_MSG with a text payload is handled. Each
	 * message is first checked for a lobby API reply to relay to the phone and for other device
	 * entries. Internet messages then update Config.LOBBY_NETABLE and restart web fetches when
	 * online, SwitchGame passes its last field to Unity, and everything else covers device
	 * connect, game connect and disconnect, token refresh, achievements, purchases, tickets,
	 * balance and TV charges.
	 */
	private Handler _handlerLib = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			if (msg.what != LibInterface.READ_MSG) 
			{
				LogManager.Debug(getClass(),
						"msg.what != LibInterface.READ_MSG");
				return;
			}
			Bundle bundle = msg.getData();
			if (bundle == null) 
			{
				LogManager.Debug(getClass(), "bundle == null");
				return;
			}
			String sMessage = bundle.getString(LibInterface.MSG_NAME);

			if (sMessage == null) 
			{
				LogManager.Debug(getClass(), "bundle == null");
				return;
			} 
			
			// An empty result means the message holds nothing to relay to the phone.
			String toPhone = LibParser.SendLobbyAPIToPhone(sMessage);
			if(toPhone.compareTo("")!=0)
			{
				sendCommand2Module(toPhone);
			}
			if(LibParser.getOtherDevices(sMessage,_alOtherConnectedDevice))
			{
				Log.e("android", "adddevice size" + _alOtherConnectedDevice.size());
			}			
			if (sMessage.contains("Internet")) 
			{
				if (sMessage.contains("unable")) 
				{
					sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_LOBBY_NETWORK_STATE, 
							"false");
					Log.e(Config.LOGTag, "net is not connect");
					Config.LOBBY_NETABLE = false;
				} 
				else 
				{
					sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_LOBBY_NETWORK_STATE, 
							"true");
					Log.e(Config.LOGTag, "net is connected");
					Config.LOBBY_NETABLE = true;
					WebAPI.getInstance().GetAmountListFromWeb();
					Utility.InitAIWIValue(Logo.this);
					Utility.StartDownloadGameZoneInfo(Logo.this
							,_UpdateGameZone);
				}
			}
			else if(sMessage.contains("SwitchGame"))
			{
				// Fields are split on double tabs, e.g. "A\t\tB\t\tgame9" gives [A, B, game9] and
				// Unity gets "game9".
				String[] split = sMessage.split("\t\t");
				Log.i(Config.LOGTag, split[split.length-1]);
				sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_LOBBY_SWITCHGAME, 
					split[split.length-1]);
			}
			else 
			{
				if(sMessage.contains("Connect"))
				{
					// -1 means no device number could be parsed, and no TV_INFO is sent.
					int dev = LibParser.getDeviceNum(sMessage);
					if(dev!=-1)
					{	
						String manufacturer = android.os.Build.MANUFACTURER;
						String model = android.os.Build.MODEL;
						String oemcode=Config.OEM_CODE;
						String udid = Tool.getUniqueID(UnityAct);
						sendCommand2Module("MsgNotify"+"\t"+dev+"\t"+"1"+"\t"
								+"0"+"\t"+"CMD:TV_INFO"+"\t"
								+"Manufacturer:"+manufacturer+"\t"
								+"Model:"+model+"\t"
								+"OEM:"+oemcode+"\t"
								+"UDID:"+udid
								);
					}
				}
				LogManager.Debug(getClass(), "Recv(GAME):" + sMessage);
				 if (sMessage.contains("\t" + "GameConnect")) 
				 {
					 _bGameConnect = true;
				 }
				 // Disconnect unloads the module and clears the playing game, so a later RMB
				 // purchase is refused with -101.
				 if (sMessage.contains("\t" + "GameDisconnect"))
				 {
				     Log.e(Config.LOGTag, "unloadmodule");
					 _clsEntryPoint.UnloadModule();
					 Log.e(Config.LOGTag, "UnloadModule finish");
					 GlobalInfo.getInstance().nowplayinggame="";
					 GlobalInfo.getInstance().nowplayinggamename="";
					 _bGameConnect = false;
				 }
				 
				// RefreshToken resends user id and token to the game; empty values are only warned
				// about and still sent.
				if(sMessage.contains("RefreshToken"))
				{
					String sToken = GlobalInfo.getInstance().Token;
					String sDYID = GlobalInfo.getInstance().DyID;
					if (sToken == null) 
					{
						sToken = "";
					}
					if (sToken.length() <= 0) {
						LogManager.ErrorLog(getClass(), "[WARNING]Logo:_handlerLib , RefreshToken but Token is empty.");
					}
					if (sDYID == null) 
					{
						sDYID = "";
					}
					if (sDYID.length() <= 0) {
						LogManager.ErrorLog(getClass(), "[WARNING]Logo:_handlerLib , RefreshToken but sDYID is empty.");
					}
					if (_clsEntryPoint != null) 
					{
						_clsEntryPoint.SendUserInfo2ToGame(Tool.ParseDyIDToUserID(sDYID), sToken);
					}
					 
				 }
				 else
				 {
					 if (sMessage.contains("COMMIT_ACHIEVE")) 
					 {
						 docommitUserGameAchievement(sMessage);
					 } 
					 if (sMessage.contains("GET_ACHIEVE")) 
					 {
						 doGetAchieve();
					 } 
					 // isBuyItemFromGame codes: 1 RMB request, 2 RMB result, 3 DY request, 4 DY
					 // result receipt.
					 if (LibParser.isBuyItemFromGame(sMessage) > 0) 
					 {
						 if (LibParser.isBuyItemFromGame(sMessage) == 1) 
						 {
							 doBuyItemRMB(sMessage);
						 } 
						 else if (LibParser.isBuyItemFromGame(sMessage) == 3)
						 {
							 doBuyItemDY(sMessage);
						 } 
						 else if (LibParser.isBuyItemFromGame(sMessage) == 4) 
						 {
							 doBuyItemDYResultRecv(sMessage);
						 } 
						 else if(LibParser.isBuyItemFromGame(sMessage) == 2)
						 {
							 doBuyItemRMBResult(sMessage);
						 }

					 }
					 if(LibParser.IsGameNeedTicket(sMessage))
					 {
						 WebAPI.getInstance().userGetAuthSessionTicket();
					 }
					 // This chain is separate from the checks above, so a purchase or achievement
					 // message matching none of its branches is also forwarded to Unity as
					 // RecvMsg. A balance request raises gamegetbalance so the next keep-alive
					 // reply answers the game with ReturnBalance.
					 if(LibParser.IsGameNeedBalance(sMessage))
					 {
						 gamegetbalance  = true;
						 WebAPI.getInstance().lobbyKeepAlive(Logo.this
								 ,GlobalInfo.getInstance().DyID,GlobalInfo.getInstance().Token);
					 }
					 else if(LibParser.IsChargeTvAmount(sMessage))
					 {
						 // A price of 0 reports failure to Unity, a negative device number is only
						 // logged, and OEMs other than "063" and "064" do nothing.
						 int TVChargePrice = LibParser.getTvChargePrice(sMessage);
						 int Device = LibParser.getDeviceNum(sMessage);
						 Log.i(Config.LOGTag, "Charging Device "+Device+" with "+TVChargePrice+" doller");
						 if(Device>=0)
						 {
							 if(TVChargePrice!=0)
							 {
								 if(Config.OEM_CODE.compareTo("063")==0)
								 {
									 MiPay(TVChargePrice,Device);
								 }
							 	 else if(Config.OEM_CODE.compareTo("064")==0)
								 {
									 AliPay(TVChargePrice,Device);
								 }
							 } 
							 else
							 {
								 Log.e(Config.LOGTag, "Tv Charge Error price is 0");
								 sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_PHONECHARGE, 
									"false");
							 }
						 }
						 else
						 {
							 Log.e(Config.LOGTag, "No DEVICE num");
						 }
					 }
					 else if(LibParser.IsChargeResult(sMessage))
					 {
						 if(LibParser.IsChargeSuccess(sMessage))
						 {
							 sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_PHONECHARGE, 
									"true");
						 }
						 else
						 {
							 sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_PHONECHARGE, 
										"false");
						 }
						 // A keep-alive follows each charge result; its reply refreshes DYCoin in
						 // the _webContent handler.
						 WebAPI.getInstance().lobbyKeepAlive(Logo.this,GlobalInfo.getInstance().DyID,GlobalInfo.getInstance().Token);
					 }
					 else
					 {
						sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_RECV_MSG, sMessage);
					 }
				 }
			}
		}
	};
	
	/**
	 * Raised by a game balance request and cleared by the next LOBBY_KEEP_ALIVE reply.
	 */
	private boolean gamegetbalance = false;

	/**
	 * Reads TRADE_ID and GAME_SERVER_URL from the command starting at BUY_ITEM_RMB. Replies
	 * STATUS:-101 when no game is playing and -100 when no other device is known or its index is
	 * negative. Otherwise it stores the trade state, marks a pending purchase so playGame refuses
	 * new launches, and sends the command with user, token and game fields to the first connected
	 * device.
	 */
	private void doBuyItemRMB(String sMessage)
	{
		Log.e("doBuyItemRMB", "start");
		int iPos = sMessage.indexOf("BUY_ITEM_RMB\t");
		if (iPos < 0)
		{
			LogManager.ErrorLog(getClass(), "doBuyItemRMB, iPos < 0, skip");
			return;
		}
		String sBuyCommand = sMessage.substring(iPos);
		// A limit of -1 keeps empty trailing fields, e.g. "BUY_ITEM_RMB\tTRADE_ID:7\t" gives three
		// cells.
		String[] sAryCell = sBuyCommand.split("\t", -1);
		String TAG_1 = "TRADE_ID:";
		String TAG_2 = "GAME_SERVER_URL:";
		String sTradeID = "";
		String sGAME_SERVER_URL = "";
		_sTradeID = "";
		_sGAME_SERVER_URL = "";
		for (int i = 0; i < sAryCell.length; i++)
		{
			if (sAryCell[i].startsWith(TAG_1))
			{
				sTradeID = sAryCell[i].substring(TAG_1.length());
			}
			else if (sAryCell[i].startsWith(TAG_2))
			{
				sGAME_SERVER_URL = sAryCell[i].substring(TAG_2.length());
			}
		}
		if (GlobalInfo.getInstance().nowplayinggame.compareTo("") == 0)
		{
			LogManager.ErrorLog(getClass(), "doBuyItemRMB, clsGameItem == null, skip");
			sendCommand2Game("BUY_ITEM_RMB_RESULT\tSTATUS:-101\tTRADE_ID:" + sTradeID);
			return;
		}
		if (_alOtherConnectedDevice.size() <= 0)
		{
			sendCommand2Game("BUY_ITEM_RMB_RESULT\tSTATUS:-100\tTRADE_ID:" + sTradeID);
			return;
		}
		int iDeviceIndex = _alOtherConnectedDevice.get(0).DeviceIndex;
		if (iDeviceIndex < 0)
		{
			LogManager.ErrorLog(getClass(), "doBuyItemRMB, iDeviceIndex < 0, skip");
			sendCommand2Game("BUY_ITEM_RMB_RESULT\tSTATUS:-100\tTRADE_ID:" + sTradeID);
			return;
		}
		_sTradeID = sTradeID;
		_sGAME_SERVER_URL = sGAME_SERVER_URL;
		_sGameID = GlobalInfo.getInstance().nowplayinggame;
		String sUserID = GlobalInfo.getInstance().UserID;
		String sDyID = GlobalInfo.getInstance().DyID;
		String sToken = GlobalInfo.getInstance().Token;
		String nowplayinggame = GlobalInfo.getInstance().nowplayinggame;
		String nowplayinggamename = GlobalInfo.getInstance().nowplayinggamename;
		// Cleared again by doBuyItemRMBResult when the result arrives.
		GlobalInfo.getInstance().nowplayinggamespendingmoney = true;
		sendCommand2Game("MsgNotify\t" + iDeviceIndex + "\t1\t0\tCMD:" + sBuyCommand + "\tUSERID:" + sUserID
				+ "\tDYID:" + sDyID + "\tTOKEN:" + sToken + "\tGAME_ID:" + nowplayinggame
				+ "\tGAME_NAME:" + nowplayinggamename);
	}

	/**
	 * Clears the pending flag first, even for malformed input. A nonzero STATUS sends STATUS:-1
	 * with the trade id to the game. With no game server URL and a SERVER_TRADE_ID present, the
	 * result goes through lobbyNoticeToCallBack; otherwise it is passed to the game as received.
	 */
	private void doBuyItemRMBResult(String sMessage)
	{
		Log.e("doBuyItemRMBResult", "start");
		GlobalInfo.getInstance().nowplayinggamespendingmoney = false;
		if (sMessage == null)
		{
			LogManager.ErrorLog(getClass(), "doBuyItemRMBResult , sMessage == null");
			return;
		}
		int iPos = sMessage.indexOf("BUY_ITEM_RMB_RESULT\t");
		if (iPos < 0)
		{
			LogManager.ErrorLog(getClass(), "doBuyItemRMBResult, iPos < 0, skip");
			return;
		}
		String sResultCommand = sMessage.substring(iPos);
		String[] sAryCell = sResultCommand.split("\t", -1);
		String TAG_1 = "STATUS:";
		String TAG_2 = "TRADE_ID:";
		String TAG_3 = "SERVER_TRADE_ID:";
		String sStatus = "";
		String sTradeID = "";
		String sServerTradeID = "";
		for (int i = 0; i < sAryCell.length; i++)
		{
			if (sAryCell[i].startsWith(TAG_1))
			{
				sStatus = sAryCell[i].substring(TAG_1.length());
			}
			else if (sAryCell[i].startsWith(TAG_2))
			{
				sTradeID = sAryCell[i].substring(TAG_2.length());
			}
			else if (sAryCell[i].startsWith(TAG_3))
			{
				sServerTradeID = sAryCell[i].substring(TAG_3.length());
				_sServerTradeID = sServerTradeID;
			}
		}
		if (!sStatus.equalsIgnoreCase("0"))
		{
			LogManager.ErrorLog(getClass(), "doBuyItemRMBResult , sStatus != 0");
			sendCommand2Game("BUY_ITEM_RMB_RESULT\tSTATUS:-1\tTRADE_ID:" + sTradeID);
			return;
		}
		if (_sGAME_SERVER_URL == null || _sGAME_SERVER_URL.length() <= 0)
		{
			if (sServerTradeID.length() > 0)
			{
				lobbyNoticeToCallBack(sResultCommand);
				return;
			}
			LogManager.Debug(getClass(), "_sGAME_SERVER_URL is not empaty but sServerTradeID is empty.");
		}
		sendCommand2Game(sResultCommand);
	}

	/**
	 * First step of a DY purchase: parses trade, fee, server URL, item and quantity, stores trade
	 * id and server URL, and with a DyID and Token asks lobbyKeepAliveSingleThread for the
	 * balance, continuing in doBuyItemDYAfterLobbyAlive. Without credentials the game gets
	 * STATUS:-201.
	 */
	private void doBuyItemDY(String sMessage)
	{
		if (sMessage == null)
		{
			LogManager.ErrorLog(getClass(), "doBuyItemDY , sMessage == null");
			return;
		}
		int iPos = sMessage.indexOf("BUY_ITEM_DY\t");
		if (iPos < 0)
		{
			LogManager.ErrorLog(getClass(), "doBuyItemDY, iPos < 0, skip");
			return;
		}
		String[] sAryCell = sMessage.substring(iPos).split("\t", -1);
		String TAG_1 = "TRADE_ID:";
		String TAG_2 = "TOTAL_FEE:";
		String TAG_3 = "GAME_SERVER_URL:";
		String TAG_4 = "ITEM_ID:";
		String TAG_5 = "ITEM_NAME:";
		String TAG_6 = "QUANTITY:";
		String sTradeID = "";
		String sTotalFee = "";
		String sGameServerURL = "";
		String sItemID = "";
		String sItemName = "";
		String sQuantity = "";
		for (int i = 0; i < sAryCell.length; i++)
		{
			if (sAryCell[i].startsWith(TAG_1))
			{
				sTradeID = sAryCell[i].substring(TAG_1.length());
			}
			else if (sAryCell[i].startsWith(TAG_2))
			{
				sTotalFee = sAryCell[i].substring(TAG_2.length());
			}
			else if (sAryCell[i].startsWith(TAG_3))
			{
				sGameServerURL = sAryCell[i].substring(TAG_3.length());
			}
			else if (sAryCell[i].startsWith(TAG_4))
			{
				sItemID = sAryCell[i].substring(TAG_4.length());
			}
			else if (sAryCell[i].startsWith(TAG_5))
			{
				sItemName = sAryCell[i].substring(TAG_5.length());
			}
			else if (sAryCell[i].startsWith(TAG_6))
			{
				sQuantity = sAryCell[i].substring(TAG_6.length());
			}
		}
		_sTradeID = sTradeID;
		_sGAME_SERVER_URL = sGameServerURL;
		if (String.valueOf(GlobalInfo.getInstance().DyID).compareTo("") != 0
				&& GlobalInfo.getInstance().Token.compareTo("") != 0)
		{
			_sGameID = GlobalInfo.getInstance().nowplayinggame;
			WebAPI.getInstance().lobbyKeepAliveSingleThread(GlobalInfo.getInstance().DyID,
					GlobalInfo.getInstance().Token, sTradeID, sTotalFee, sGameServerURL, sItemID, sItemName, sQuantity);
			return;
		}
		LogManager.ErrorLog(getClass(), "Token or DyID empty while buying game item");
		sendCommand2Game("BUY_ITEM_DY_RESULT\tSTATUS:-201\tTRADE_ID:" + sTradeID);
	}

	// checks the balance returned by the keep alive call before consuming the item
	private void doBuyItemDYAfterLobbyAlive(String verjson, String sTradeID)
	{
		Log.e("verjson", "" + verjson);
		try
		{
			JSONObject jsonObject = new JSONObject(verjson);
			// A non-100 status gives STATUS:-202 and JSON errors -204. The balance must be
			// strictly above the fee to consume, so 50 coins against a fee of 50 replies
			// STATUS:113 instead.
			String status = jsonObject.getString("status");
			if (Integer.parseInt(status) != 100)
			{
				LogManager.ErrorLog(getClass(), "Getting amount error while buying game item");
				sendCommand2Game("BUY_ITEM_DY_RESULT\tSTATUS:-202\tTRADE_ID:" + sTradeID);
			}
			else
			{
				String coin = jsonObject.getString("dypoint");
				String Totalfee = jsonObject.getString("TotalFee");
				String sGameServerURL = jsonObject.getString("GameServerURL");
				String sItemName = jsonObject.getString("ItemName");
				String sItemID = jsonObject.getString("ItemID");
				String sQuantity = jsonObject.getString("Quantity");
				if (Integer.parseInt(coin) > Integer.parseInt(Totalfee))
				{
					WebAPI.getInstance().consume(_sGameID, "1", sGameServerURL, sTradeID, Totalfee, sItemID,
							sItemName, sQuantity);
				}
				else
				{
					sendCommand2Game("BUY_ITEM_DY_RESULT\tSTATUS:113\tTRADE_ID:" + sTradeID);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			sendCommand2Game("BUY_ITEM_DY_RESULT\tSTATUS:-204\tTRADE_ID:" + sTradeID);
		}
	}

	/**
	 * The result returns on _webContent as USER_HOLD_GAME_ACHIEVEMENT_LIST.
	 */
	private void doGetAchieve()
	{
		Log.e("doGetAchieve", "start");
		WebAPI.getInstance().userHoldGameAchievementList(GlobalInfo.getInstance().DyID,
				GlobalInfo.getInstance().nowplayinggame, GlobalInfo.getInstance().Token);
	}

	/**
	 * The whole message is sent, not only the COMMIT_ACHIEVE part; the result returns as
	 * COMMIT_USER_GAME_ACHIEVEMENT.
	 */
	private void docommitUserGameAchievement(String sMessage)
	{
		Log.e("docommitUserGameAchievement", "start");
		if (sMessage == null)
		{
			LogManager.ErrorLog(getClass(), "docommitUserGameAchievement , sMessage == null");
			return;
		}
		int iPos = sMessage.indexOf("COMMIT_ACHIEVE\t");
		if (iPos < 0)
		{
			LogManager.ErrorLog(getClass(), "docommitUserGameAchievement, iPos < 0, skip");
			return;
		}
		LogManager.Debug(getClass(), "web api:docommitUserGameAchievement");
		WebAPI.getInstance().commitUserGameAchievement(GlobalInfo.getInstance().DyID,
				GlobalInfo.getInstance().nowplayinggame, GlobalInfo.getInstance().Token, sMessage);
	}

	/**
	 * The game's receipt for a DY purchase; only STATUS 0 proceeds to consumeConfirm with "S".
	 */
	private void doBuyItemDYResultRecv(String sMessage)
	{
		Log.e("doBuyItemDYResultRecv", "start");
		if (sMessage == null)
		{
			LogManager.ErrorLog(getClass(), "doBuyItemDYResultRecv , sMessage == null");
			return;
		}
		int iPos = sMessage.indexOf("BUY_ITEM_DY_RESULT_RECV\t");
		if (iPos < 0)
		{
			LogManager.ErrorLog(getClass(), "doBuyItemDYResultRecv, iPos < 0, skip");
			return;
		}
		String[] sAryCell = sMessage.substring(iPos).split("\t", -1);
		String TAG_1 = "TRADE_ID:";
		String TAG_2 = "STATUS:";
		String sTradeID = "";
		String sStatus = "";
		for (int i = 0; i < sAryCell.length; i++)
		{
			if (sAryCell[i].startsWith(TAG_1))
			{
				sTradeID = sAryCell[i].substring(TAG_1.length());
			}
			else if (sAryCell[i].startsWith(TAG_2))
			{
				sStatus = sAryCell[i].substring(TAG_2.length());
			}
		}
		if (!sStatus.equalsIgnoreCase("0"))
		{
			LogManager.ErrorLog(getClass(), "doBuyItemDYResultRecv, sStatus != 0, skip");
			return;
		}
		// A differing trade id is only logged; the received id is still the one confirmed below.
		if (!sTradeID.equalsIgnoreCase(_sTradeID))
		{
			LogManager.ErrorLog(getClass(),
					"doBuyItemDYResultRecv, sTradeID(" + sTradeID + ") != _sTradeID(" + _sTradeID + ")");
		}
		LogManager.Debug(getClass(), "web api:consumeConfirm");
		WebAPI.getInstance().consumeConfirm(sTradeID, "S");
	}

	/**
	 * With no game connected the command goes to the module instead and returns that call's -1;
	 * with a game connected, non-empty commands go to the library and return 0, while null or
	 * empty ones return -2.
	 */
	public int sendCommand2Game(String sCommand)
	{
		Log.i(Config.LOGTag, "sendCommand2Game " + sCommand);
		if (!_bGameConnect)
		{
			LogManager.ErrorLog(getClass(), "sendCommand2Game , send command failed , _bGameConnect == false");
			return sendCommand2Module(sCommand);
		}
		else if (sCommand != null && sCommand.length() > 0)
		{
			Log.e("sendCommand2Game", "" + sCommand);
			_clsEntryPoint.writeMsg2LibInterface(sCommand);
			return 0;
		}
		else
		{
			LogManager.ErrorLog(getClass(), "sendCommand2Game , sCommand == null || sCommand.length() <= 0");
			return -2;
		}
	}

	/**
	 * Writes to the library and always returns -1, so sendCommand2Game's fallback never returns 0.
	 */
	public int sendCommand2Module(String sCommand)
	{
		Log.i(Config.LOGTag, "sendCommand2Module " + sCommand);
		_clsEntryPoint.writeMsg2LibInterface(sCommand);
		return -1;
	}

	// hands the RMB result to the game, then tells the lobby server about the finished trade
	private void lobbyNoticeToCallBack(final String sResultCmd)
	{
		// Daemon timer that runs once after 1 ms, keeping the network request off the caller's
		// thread.
		Timer timer = new Timer("lobbyNoticeToCallBackTimer", true);
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// sendCommand2Game returns 0 only while a game is connected, so without one the
				// notice is skipped.
				if (sendCommand2Game(sResultCmd) != 0)
				{
					LogManager.ErrorLog(getClass(), "lobbyNoticeToCallBack, sendCommand2Game(sResultCmd) != 0");
					return;
				}
				// With a game server URL set, the notice is skipped and code -20 is reported.
				if (_sGAME_SERVER_URL != null && _sGAME_SERVER_URL.length() > 0)
				{
					LogManager.Debug(getClass(),
							"lobbyNoticeToCallBack , GAME_SERVER_URL is not empty, ignore lobbyNoticeToCallBack");
					handlelobbyNoticeToCallBackResult(sResultCmd, -20);
					return;
				}
				String MD5_SIGN_KEY = WebAPI.MD5_SIGN_KEY;
				String sDYID = String.valueOf(GlobalInfo.getInstance().DyID);
				String sToken = GlobalInfo.getInstance().Token;
				String sGameID = Tool.convert2IntGameID(_sGameID);
				// The sign is the MD5 of dyid, gameid, token, server trade id and MD5_SIGN_KEY
				// concatenated in that order, the same order as the query fields.
				String sData = String.format("dyid=%s&gameid=%s&token=%s&tradeid=%s&sign=%s", sDYID, sGameID,
						sToken, _sServerTradeID,
						md5(sDYID + sGameID + sToken + _sServerTradeID + MD5_SIGN_KEY));
				String sURL = Config.URL_LOBBY_NOTICE_TO_CALLBACK + sData;
				LogManager.Debug(getClass(), "sURL=" + Config.URL_LOBBY_NOTICE_TO_CALLBACK);
				HttpGet clsHttpGet = new HttpGet();
				String sContent;
				try
				{
					HttpClient client = new DefaultHttpClient();
					HttpParams httpParams = client.getParams();
					// Connect and read timeouts of 20 seconds each.
					HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
					HttpConnectionParams.setSoTimeout(httpParams, 20000);
					clsHttpGet.setURI(new URI(sURL));
					HttpResponse response = client.execute(clsHttpGet);
					// Each failure reports its own code: -21 no status line, -22 non-200, -23 no
					// body, -24 request error, -25 status not 100, -26 status unreadable, -27
					// invalid JSON; 0 means success.
					if (response.getStatusLine() == null)
					{
						handlelobbyNoticeToCallBackResult(sResultCmd, -21);
						return;
					}
					if (response.getStatusLine().getStatusCode() != 200)
					{
						handlelobbyNoticeToCallBackResult(sResultCmd, -22);
						return;
					}
					HttpEntity entity = response.getEntity();
					if (entity == null)
					{
						handlelobbyNoticeToCallBackResult(sResultCmd, -23);
						return;
					}
					sContent = EntityUtils.toString(entity);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					handlelobbyNoticeToCallBackResult(sResultCmd, -24);
					return;
				}
				try
				{
					JSONObject obj = new JSONObject(sContent);
					try
					{
						int iRtnCode = Integer.parseInt(obj.getString("status"));
						if (iRtnCode != 100)
						{
							handlelobbyNoticeToCallBackResult(sResultCmd, -25);
							return;
						}
						LogManager.Debug(getClass(), "lobbyNoticeToCallBack Success.");
					}
					catch (Exception e)
					{
						handlelobbyNoticeToCallBackResult(sResultCmd, -26);
						return;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					handlelobbyNoticeToCallBackResult(sResultCmd, -27);
					return;
				}
				handlelobbyNoticeToCallBackResult(sResultCmd, 0);
			}
		}, 1);
	}

	/**
	 * Only logs the code; no caller acts on it further.
	 */
	private void handlelobbyNoticeToCallBackResult(String sResultCmd, int iCode)
	{
		LogManager.Debug(getClass(), "handlelobbyNoticeToCallBackResult , iCode=" + iCode);
	}
 	
	/**
	 * Any message finishes the lobby and releases the EntryPoint.
	 */
	private Handler handlercloselobby = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			finish();
			ReleaseEntryPoint();
		}
	};
	
	/**
	 * Given to EntryPoint.playGame; any message tells Unity SureLaunchGame.
	 */
	private Handler handlerCleanUnityPic = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_LOBBY_CLEANLOBBYPIC, 
					 "");
		}
	};

	/**
	 * Shows MyAlertDialog on the main thread; ShowAlertDiallog posts message 1 after configuring
	 * the builder.
	 */
	private Handler alertDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1)
			{
				MyAlertDialog.show();
			}
		}
	};

	/**
	 * Builds a non-cancelable dialog for Unity with up to two buttons; an empty label leaves that
	 * button out, and clicks report LEFTCLICK or RIGHTCLICK under UNITY_ALERTDIALOG_SHOW. The
	 * builder is a shared field, so a second call before the posted message runs replaces what is
	 * shown. Always returns 0.
	 */
	public int ShowAlertDiallog(String title,String message,String Leftbutton,String Rightbutton) {
		Log.i(Config.LOGTag, "ShowAlertDiallog "+title);
		MyAlertDialog = new AlertDialog.Builder(this);
		MyAlertDialog.setTitle(title); // 设置标题
		MyAlertDialog.setMessage(message); // 设置内容
		MyAlertDialog.setCancelable(false);
		if(Leftbutton.compareTo("")!=0)
		{ // 确定按钮及其动作
			MyAlertDialog.setPositiveButton(Leftbutton, new DialogInterface.OnClickListener() {
	            		@Override
			            public void onClick(DialogInterface dialog, int which) {
			            	sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_ALERTDIALOG_SHOW, 
			           					UNITY_ALERTDIALOG_LEFTCLICK);
			          }
	         });
		}
		if(Rightbutton.compareTo("")!=0)
		{ // 取消按钮及其动作
			MyAlertDialog.setNegativeButton(Rightbutton, new DialogInterface.OnClickListener()
			{
				@Override
	            public void onClick(DialogInterface dialog, int which) {
						sendMessage2Unity(UNITY_OBJECT_INIT, UNITY_ALERTDIALOG_SHOW, 
								UNITY_ALERTDIALOG_RIGHTCLICK);
	            	}
	          });
		}
		
		alertDialogHandler.sendEmptyMessage(1);
		return 0;
	}

	/**
	 * One receiver reused for lobby and game installs; installTCLReceiver sets its app id and
	 * handler, and releaseTCLReceiver unregisters and drops it.
	 */
	TCLAppInstallReceiver _clsTCLAppInstallReceiver = null;
	private Handler _handlerTCL = null;
	private Handler _handlerTCLGameApp = null;
	/**
	 * Spinner shown between download and install; every handler branch dismisses and nulls it
	 * before replacing it.
	 */
	private ProgressDialog _TCLInstallDialog = null;

	/**
	 * Turns the broadcast's msg string into the int result, e.g. "0" for success, and reports it
	 * for DeviceNum.
	 */
	private BroadcastReceiver receiverMiPay = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Bundle bundleRec = intent.getExtras();
			if (bundleRec != null) 
			{
				LogManager.Debug(getClass(), "receiverMiPay bundleRec=" + bundleRec);
				String sstatus = bundleRec.getString("msg");
				int DeviceNum = bundleRec.getInt("DeviceNum");
				int istatus = Integer.parseInt(sstatus);
				CallMiPhoneRechargeResult(DeviceNum, istatus);
			}
		}
	};

	/**
	 * Receives the "0" or "-1" that AliPaySDK broadcasts and reports it for DeviceNum.
	 */
	private BroadcastReceiver receiverAliPay = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Bundle bundleRec = intent.getExtras();
			if (bundleRec != null) 
			{
				LogManager.Debug(getClass(), "receiverAliPay bundleRec=" + bundleRec);
				String sstatus = bundleRec.getString("msg");
				int DeviceNum = bundleRec.getInt("DeviceNum");
				int istatus = Integer.parseInt(sstatus);
				CallAliPhoneRechargeResult(DeviceNum, istatus);
			}
		}
	};

	/**
	 * isLobby picks _handlerTCL for the lobby update or _handlerTCLGameApp for a game; both exist
	 * only after CheckLobbyUpdateDownload ran on the isTCLDownload path. The receiver is
	 * registered for the download-install action in the filter below.
	 */
	private void installTCLReceiver(String sAppID, boolean isLobby)
	{
		if (_clsTCLAppInstallReceiver == null)
		{
			_clsTCLAppInstallReceiver = new TCLAppInstallReceiver();
		}
		_clsTCLAppInstallReceiver.setAppID(sAppID);
		if (isLobby)
		{
			_clsTCLAppInstallReceiver.setHandler(_handlerTCL);
		}
		else
		{
			_clsTCLAppInstallReceiver.setHandler(_handlerTCLGameApp);
		}
		IntentFilter filter = new IntentFilter("tv.huan.gamecenter.tcl.DOWNLOAD_INSTALL");
		registerReceiver(_clsTCLAppInstallReceiver, filter);
	}

	/**
	 * The null check lets every handler branch call this more than once.
	 */
	private void releaseTCLReceiver()
	{
		if (_clsTCLAppInstallReceiver != null)
		{
			unregisterReceiver(_clsTCLAppInstallReceiver);
			_clsTCLAppInstallReceiver.release();
			_clsTCLAppInstallReceiver = null;
		}
	}
}
