/*
 * Manages a Wi-Fi hotspot through hidden WifiManager and ConnectivityManager methods reached by
 * reflection, and reports progress to a caller-supplied Handler. createHotSpot, closeHotSpot and
 * forceCloseHotSpot all funnel into setWifiApEnabled, either directly or via SetWifiAPTask on a
 * background thread. That method turns station Wi-Fi off, switches the access point, waits for the
 * state to settle and then rescans the hotspot's IPv4 address. Mobile data may be switched off
 * before the hotspot starts, and restore3GSetting switches it back on later. While client
 * detection is enabled, a runnable on the UI thread rescans the hotspot address every few seconds
 * and reports clients it finds in the ARP table.
 */
package com.belbevo.androidtool;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

public class HotSpot {
	public static final int WIFI_AP_STATE_UNKNOWN = -1;
	/**
	 * Not final because getWifiAPState rewrites all five state values with the platform offset
	 * each time it runs, so they must be read only after that call has run.
	 */
	public static int WIFI_AP_STATE_DISABLING = 0;
	public static int WIFI_AP_STATE_DISABLED = 1;
	public static int WIFI_AP_STATE_ENABLING = 2;
	public static int WIFI_AP_STATE_ENABLED = 3;
	public static int WIFI_AP_STATE_FAILED = 4;
	
	/**
	 * Values of Message.what sent to _handler; CLINET_IP is the Bundle key under which client
	 * addresses are sent with HOTSPOT_CLIENT_CONNECTED.
	 */
	public static int UPDATE_HOTSPOT_FINISH = 1;
	public static int HOTSPOT_CLIENT_CONNECTED = 2;
	public static int HOTSPOT_OPEN_3G_SETTING = 3;
	public static int DISABLE_HOTSPOT_FAILED = -1;
	public static String CLINET_IP = "ClientIP";
	/**
	 * Offset added to the AP state values: 0 at first, and set to 10 once any raw state of 10 or
	 * more is seen; nothing sets it back to 0.
	 */
	private static int constant = 0x0;
	private static HotSpot _instance = null;
	int INTENT_SETTING_CODE = 100;
	private WifiManager wifi = null;
	private Context context = null;
	private Handler _handler = null;
	
	private String _SSID = "sample_hotspot";
	private String _AP_KEY = "12345678";
	/**
	 * Records whether station Wi-Fi was on or turning on when the hotspot was enabled, so that
	 * disabling the hotspot can put it back the same way.
	 */
	private boolean _bWifiEnabled = false;
	
	/**
	 * Non-null only while client detection is enabled; StartTimerForDetectClient does nothing
	 * while it is null.
	 */
	private Handler _handlerDetectClient = null;
	private int TIME_DETECT_CLIENT = 3000;		//3sec
	/**
	 * Last IPv4 address found on a "wl" interface by ScanHotspotIP, or empty when none was found.
	 */
	private String _sHotspotIP = "";
	private int TIMEOUT_IP_TO_NAME = 500;
	
	/**
	 * True when createHotSpot found mobile data on; restore3GSetting reads it to decide whether to
	 * switch data back on, then clears it.
	 */
	boolean _b3GConnection = false;
	private int FROYO = 8;
	
    /**
     * Runs on the UI thread and ends by rescheduling itself, except when the hotspot is not up; in
     * that case polling stops until detection is enabled again.
     */
    private Runnable runnableDetectClient = new Runnable() {
        public void run() {
        	LogManager.Debug(getClass(), "runnableDetectClient");
        	// The do-while(false) lets each failed check break straight to the end without running
        	// the later steps.
        	do
			{
				if(!IsHotSpotExist())
	        	{
					LogManager.Debug(getClass(), "runnableDetectClient, hotspot not exist!");
					break;
	        	}
	        	
	        	ScanHotspotIP();
				if(_sHotspotIP.length() <= 0)
				{
					LogManager.Debug(getClass(), "_sHotspotIP.length() <= 0");
					StartTimerForDetectClient(context);
					break;
				}
	        	
				// The client prefix is the hotspot address up to its last dot, so for "a.b.c.d"
				// only ARP entries beginning "a.b.c." count as clients.
				int iPos = _sHotspotIP.lastIndexOf(".");
				if(iPos < 0)
				{
					LogManager.ErrorLog(getClass(), "_sHotspotIP=" + _sHotspotIP + " , not find .");
					StartTimerForDetectClient(context);
					break;
				}
				
				ArrayList<String> aryIP = new ArrayList<String>();
				String sPrefixIP = _sHotspotIP.substring(0, iPos);
	            
				BufferedReader br = null;
				try 
				{
					 aryIP.clear();
	                 String line;
	                 br = new BufferedReader(new FileReader("/proc/net/arp"));
	                
	                 while ( (line = br.readLine()) != null) 
	                 {
	                       // Fields are split on runs of spaces, and field 3 must look like a
	                       // hardware address; this also drops the header line, whose fourth word
	                       // is not one.
	                       String[] splitted = line.split(" +");
	                       if ( (splitted != null && splitted.length >= 4)               //check line is client
	                       		&& splitted[3].matches("..:..:..:..:..:..") ) 
	                       { 
	                    	   LogManager.Debug(getClass(), "splitted[0]=" + splitted[0]);
	                    	   if(splitted[0].startsWith(sPrefixIP + "."))
	                    	   {
	                    		   LogManager.Debug(getClass(), "find clinet ip:" + splitted[0]);
	                    		   aryIP.add(splitted[0]);
	                    	   }
	                       }
	                 }
	                 
	                 // Matching addresses are joined with "|" and the trailing bar is removed, so
	                 // two clients x and y give "x|y"; no message is sent when none match.
	                 String sAllIP = "";
	                 for(int i = 0 ; i < aryIP.size() ; ++i)
	                 {
	                     sAllIP += aryIP.get(i) + "|";
	                 }
	                 if(sAllIP.length()>0)
	                 {
	                	 sAllIP = sAllIP.substring(0, sAllIP.length()-1);
	                	 Message msg = new Message();
	                	 msg.what = HOTSPOT_CLIENT_CONNECTED;
	                	 Bundle bundle = new Bundle();
	                	 bundle.putString(CLINET_IP, sAllIP);
	                	 msg.setData(bundle);
	                	 // If _handler is null, the exception is caught and logged below, and the
	                	 // rescan is still scheduled.
	                	 _handler.sendMessage(msg);
	                 }
	            } 
	            catch (Exception e) 
	            {
	                 LogManager.ErrorLog(getClass(), e.getMessage());
	            }
	            finally
	            {
	                 // Always close the FileReader
	                 try 
	                 { 
	                      if (br != null) 
	                      {
	                    	  br.close(); 
	                      }
	                 } 
	                 catch (IOException e) 
	                 { 
	                	 LogManager.ErrorLog(getClass(), e.getMessage());
	                 }
	            }
	            
	            // Rescans after every completed pass, whether or not any clients were found.
	            StartTimerForDetectClient(context);
	            
			}while(false);
        }
    };
    
    /**
     * Double-checked creation. Once an instance exists, later calls ignore both arguments, so
     * setHandler is the only way to change the handler.
     */
    public static HotSpot getInstance(Context c,Handler h)
    {
    	if(_instance != null)
    	{
    		return _instance;
    	}
    	
    	synchronized (HotSpot.class)
        { 
    		if(_instance == null)
    		{
    			_instance = new HotSpot(c,h);
    		}
        }
    	
    	return _instance;
    }
    
    public void setHandler(Handler h)
    {
    	_handler = h;
    }
    
    /**
     * Keeps the given context for every later system-service lookup, so it must stay usable until
     * release.
     */
    private HotSpot(Context c,Handler h)
    {
    	context = c;
    	_handler = h;
    	wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }
    
    /**
     * Removal and the new post are both queued on the UI thread in that order, so at most one
     * detection run is pending. c must be an Activity because of the cast.
     */
    private void StartTimerForDetectClient(final Context c)
    {
    	if(_handlerDetectClient != null)
    	{
    		StopTimerForDetectClient(c);
	    	((Activity)c).runOnUiThread(new Runnable()
			{  
				public void run() 
				{  
					if(_handlerDetectClient != null)
					{
						_handlerDetectClient.postDelayed(runnableDetectClient, TIME_DETECT_CLIENT);
					}
				}  
			});  
    	}
    }
    
    private void StopTimerForDetectClient(Context c)
    {
    	if(_handlerDetectClient != null)
    	{
    		((Activity)c).runOnUiThread(new Runnable()
			{  
				public void run() 
				{  
					if(_handlerDetectClient != null)
					{
						_handlerDetectClient.removeCallbacks(runnableDetectClient); 
					}
				}  
			});  
    	}
    }
    
    /**
     * Enabling creates the Handler on the calling thread, which therefore needs a Looper.
     * Disabling queues the removal and then clears the field.
     */
    public void setEnableDetectClient(boolean bEnableDetectClient)
    {
    	if(bEnableDetectClient)
    	{
    		if(null == _handlerDetectClient)
    		{
    			_handlerDetectClient = new Handler();
    		}
		    StartTimerForDetectClient(context);
    	}
    	else
    	{
    		StopTimerForDetectClient(context);
    		_handlerDetectClient = null;
    	}
    }
    
    /**
     * An AP that is already on or turning on is first switched off synchronously, which can block
     * the caller for about 20 seconds. Every branch stores the SSID and key and starts the
     * background task. Only the last branch, for mobile data on and SDK above FROYO, first turns
     * mobile data off; _b3GConnection records that so it can be switched back on.
     */
    public void createHotSpot(String sSSID, String sKey, boolean bCheck3GDataConnection)
    {
    	boolean bIsWifiApOn = getWifiAPState() == WIFI_AP_STATE_ENABLED || getWifiAPState() == WIFI_AP_STATE_ENABLING;
    	if(bIsWifiApOn)
    	{
    		setWifiApEnabled(false);
    		restore3GSetting();
    	}
    	
    	if(!bCheck3GDataConnection)
    	{
    		_SSID = sSSID;
    		_AP_KEY = sKey;
    		SetWifiAPTask taskSetWifiAPTask = new SetWifiAPTask(true,false);
    		taskSetWifiAPTask.execute();
    	}
    	else
    	{
    		_b3GConnection = HotSpot.this.get3GDataConnection();
    		LogManager.Debug(getClass(), "_b3GConnection=" + _b3GConnection);
    				
    		if(!_b3GConnection)
    		{
    			_SSID = sSSID;
        		_AP_KEY = sKey;
        		SetWifiAPTask taskSetWifiAPTask = new SetWifiAPTask(true,false);
        		taskSetWifiAPTask.execute();
    		}
    		else if(Build.VERSION.SDK_INT <=FROYO)
    		{
    			_SSID = sSSID;
        		_AP_KEY = sKey;
        		SetWifiAPTask taskSetWifiAPTask = 
    			new SetWifiAPTask(true,false);
        		taskSetWifiAPTask.execute();
    		}
    		else
    		{
    			HotSpot.this.set3GDataConnection(false);
    			
    			_SSID = sSSID;
        		_AP_KEY = sKey;
        		SetWifiAPTask taskSetWifiAPTask = new SetWifiAPTask(true,false);
        		taskSetWifiAPTask.execute();
    		}
    	}
    }
    
    /**
     * The AP is switched off asynchronously, but detection stops and mobile data is restored
     * immediately, before the background task finishes.
     */
    public void closeHotSpot()
    {
    	boolean bIsWifiApOn = getWifiAPState() == WIFI_AP_STATE_ENABLED || getWifiAPState() == WIFI_AP_STATE_ENABLING;
    	if(bIsWifiApOn)
    	{
    		SetWifiAPTask taskSetWifiAPTask
			= new SetWifiAPTask(false,false);
			taskSetWifiAPTask.execute();
    	}
    	
    	StopTimerForDetectClient(context);
    	_handlerDetectClient = null;
    	
    	restore3GSetting();
    }
 
    /**
     * Switches the AP off on the calling thread and blocks until it settles or the wait times out.
     */
    public void forceCloseHotSpot()
    {
    	boolean bIsWifiApOn = getWifiAPState() == WIFI_AP_STATE_ENABLED || getWifiAPState() == WIFI_AP_STATE_ENABLING;
    	if(bIsWifiApOn)
    	{
    		setWifiApEnabled(false);
    	}
    	
    	StopTimerForDetectClient(context);
    	_handlerDetectClient = null;
    	
    	restore3GSetting();
    }
    
    /**
     * Clears the shared instance so the next getInstance builds a new one; this object must not be
     * used afterwards, because wifi and context are null.
     */
    public void release()
    {
    	boolean bIsWifiApOn = getWifiAPState() == WIFI_AP_STATE_ENABLED || getWifiAPState() == WIFI_AP_STATE_ENABLING;
    	if(bIsWifiApOn)
    	{
    		setWifiApEnabled(false);
    	}
    	restore3GSetting();
    	wifi = null;
    	context = null;
    	_instance = null;
    }
    
    /**
     * Data is switched back on only above FROYO, which matches the only createHotSpot branch that
     * switched it off.
     */
    private void restore3GSetting()
    {
    	if(_b3GConnection)
    	{
    		if(Build.VERSION.SDK_INT > FROYO)
    		{
    			set3GDataConnection(true);
    		}
    	}
    	
    	_b3GConnection = false;
    }
    
    public boolean IsHotSpotExist()
    {
    	return getWifiAPState() == WIFI_AP_STATE_ENABLED || getWifiAPState() == WIFI_AP_STATE_ENABLING;
    }
    
    public String getHotspotIP()
    {
    	ScanHotspotIP();
    	return _sHotspotIP;
    }
    
    /**
     * Returns the AP state read straight after the hidden call, not after the wait loops. It
     * returns FAILED without touching anything when the hotspot is unavailable, and UNKNOWN when
     * reflection throws. It blocks for up to about 20 seconds, so it is meant for a background
     * thread or a caller that can wait.
     */
    private int setWifiApEnabled(boolean enabled) 
	{
		int iState = WIFI_AP_STATE_UNKNOWN;
	
		if (!IsHotspotAvailable()) 
		{
			return WIFI_AP_STATE_FAILED;
		}
		
		if(enabled)
		{
			// Captured before station Wi-Fi is turned off below, so the disable path can restore
			// it.
			_bWifiEnabled = false;
			if(wifi.getWifiState()==WifiManager.WIFI_STATE_ENABLED || wifi.getWifiState()==WifiManager.WIFI_STATE_ENABLING)
			{
				_bWifiEnabled = true;
			}
		}
		
		LogManager.Debug(getClass(), "*** setWifiApEnabled CALLED **** " + enabled);

		if (enabled && (wifi.getConnectionInfo() != null)) 
		{
			wifi.setWifiEnabled(false);
			try 
			{ 
				// Pause after turning station Wi-Fi off so it has time to drop before the AP is
				// started.
				Thread.sleep(1500); 
			} 
			catch(Exception ex) 
			{ 
			}
		}

		try 
		{
			wifi.setWifiEnabled(false);
			
			// A reflection failure here or in either invoke sends DISABLE_HOTSPOT_FAILED, whether
			// the call was enabling or disabling.
			Method method = wifi.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			WifiConfiguration netConfig = null;
			if (enabled) 
			{
				netConfig = new WifiConfiguration();
				netConfig.SSID = _SSID;
				netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				netConfig.preSharedKey = _AP_KEY;
				netConfig.hiddenSSID = false;
				
				// Fill the hidden mWifiApProfile when the platform provides one
				try
				{				
					 // Any missing field throws and is swallowed, leaving the fields set before it
					 // in place; platforms without the profile skip the block because the value is
					 // null.
					 Field localConfigField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");  
					 localConfigField.setAccessible(true);
					 Object localConfig = localConfigField.get(netConfig);
					 localConfigField.setAccessible(false);
					 
					 if(localConfig != null)
					 {
						 Field local = localConfig.getClass().getDeclaredField("SSID");
						 local.setAccessible(true);
						 local.set(localConfig,netConfig.SSID);
						 local.setAccessible(false);
						
						 local = localConfig.getClass().getDeclaredField("ipAddress");
						 local.setAccessible(true);
						 local.set(localConfig,"192.168.43.1");
						 local.setAccessible(false);
						 
						 local = localConfig.getClass().getDeclaredField("dhcpSubnetMask");
						 local.setAccessible(true);
						 local.set(localConfig,"255.255.255.0");
						 local.setAccessible(false);
						
						 local = localConfig.getClass().getDeclaredField("secureType");
						 local.setAccessible(true);
						 local.set(localConfig,"wpa2-psk");
						 local.setAccessible(false);
						
						 local = localConfig.getClass().getDeclaredField("key");
						 local.setAccessible(true);
						 local.set(localConfig,netConfig.preSharedKey);
						 local.setAccessible(false);
						
						 local = localConfig.getClass().getDeclaredField("startingIP");
						 local.setAccessible(true);
						 local.set(localConfig,"192.168.43.30");
						 local.setAccessible(false);

						 local = localConfig.getClass().getDeclaredField("dhcpEnable");
						 local.setAccessible(true);
						 local.set(localConfig, 1);		//Android Phone use Dhcp
						 local.setAccessible(false);
					 }
				}
				catch (Exception e)
				{
				}
				
			}
			// netConfig stays null when disabling, so the hidden call receives no configuration.
			method.invoke(wifi, netConfig, enabled);
			
			Method methodGetState = wifi.getClass().getMethod("getWifiApState");
			iState =  (Integer) methodGetState.invoke(wifi);
		} 
		catch (Exception e) 
		{
			if(_handler != null)
			{
				_handler.sendEmptyMessage(DISABLE_HOTSPOT_FAILED);
			}
		}
		
		if(!enabled)
		{ 
			// Polls at most 40 times at 500 ms, about 20 seconds, while the AP is still disabling,
			// enabled or failed.
			int iTimeOut = 40;
			while(iTimeOut > 0
				&& (getWifiAPState() == WIFI_AP_STATE_DISABLING 
					|| getWifiAPState() == WIFI_AP_STATE_ENABLED 
					|| getWifiAPState() == WIFI_AP_STATE_FAILED) )
			{
				try
				{
					Thread.sleep(500);
					--iTimeOut;
				}
				catch(Exception ex)
				{
				}
			}
			
			LogManager.Debug(getClass(), "setWifiEnabled " + _bWifiEnabled);
			// Puts station Wi-Fi back as it was recorded; clearing the flag means a second disable
			// leaves Wi-Fi off.
			wifi.setWifiEnabled(_bWifiEnabled);
			_bWifiEnabled = false;
		}
		else if(enabled)
		{
			// Waits up to about 20 seconds while the AP is still enabling, disabled or failed.
			int iTimeOut = 40;
			while(iTimeOut > 0
				&& ( getWifiAPState() == WIFI_AP_STATE_ENABLING 
					|| getWifiAPState() == WIFI_AP_STATE_DISABLED 
					|| getWifiAPState() == WIFI_AP_STATE_FAILED)  )
			{
				try
				{
					Thread.sleep(500);
					--iTimeOut;
				}
				catch(Exception ex)
				{
				}
			}
		}
		// Refreshes _sHotspotIP so getHotspotIP and the detection runnable see the new interface
		// address.
		ScanHotspotIP();
		
		return iState;
	}
    
    /**
     * Returns UNKNOWN when the hidden getter is missing, tethering is unsupported or the call
     * throws. For example, a raw 13 sets the offset to 10 and ENABLED to 13, so the comparison
     * matches. Callers write getWifiAPState() == FIELD; Java evaluates the left operand first, so
     * the fields are updated before they are read.
     */
    public int getWifiAPState()
    {
    	int iState = WIFI_AP_STATE_UNKNOWN;
    	if(!IsExistFunc("getWifiApState"))
    	{
    		return iState;
    	}
    	
    	try 
    	{
    		Method method;
    		method = wifi.getClass().getMethod("getWifiApState");
    		iState = (Integer) method.invoke(wifi);
    	} 
    	catch (Exception e) 
    	{
    	}
    	
    	if(iState >= 10)//some platforms report the states offset by 10
    	{
    		constant = 10;
    	}
    	WIFI_AP_STATE_DISABLING =  constant + 0;
    	WIFI_AP_STATE_DISABLED = constant + 1;
    	WIFI_AP_STATE_ENABLING = constant + 2;
    	WIFI_AP_STATE_ENABLED = constant + 3;
    	WIFI_AP_STATE_FAILED = constant + 4;
    	
    	return iState;
    }
    
    /**
     * True only when wifi exists, tethering is reported as supported, and the WifiManager runtime
     * class itself declares a method named setWifiApEnabled, matched case-insensitively;
     * getDeclaredMethods does not search superclasses.
     */
    public boolean IsHotspotAvailable()
	{
		boolean bRtn = false;
		LogManager.Debug(getClass(), "IsHotspotAvailable ");
		if(null == wifi)
		{
			return bRtn;	
		}

		if(!isTetheringSupported(context))
		{
			return bRtn;
		}
	
		Method[] wmMethods = wifi.getClass().getDeclaredMethods();
        for (Method method: wmMethods)
        {
            if(method.getName().equalsIgnoreCase("setWifiApEnabled"))
            {
                bRtn = true;
                break;
            }
        }
		
		if(!bRtn)
		{
			LogManager.Debug(getClass(), "IsHotspotAvailable, not find function name : setWifiApEnabled");
		}
		return bRtn;
	}
	
	/**
	 * Same checks as IsHotspotAvailable, but for any method name.
	 */
	public boolean IsExistFunc(String sFuncName)
	{
		boolean bRtn = false;
		
		if(null == wifi)
		{
			return bRtn;	
		}

		if(!isTetheringSupported(context))
		{
			return bRtn;
		}
	
		Method[] wmMethods = wifi.getClass().getDeclaredMethods();
        for (Method method: wmMethods)
        {
            if(method.getName().equalsIgnoreCase(sFuncName))
            {
                bRtn = true;
                break;
            }
        }
		
		if(!bRtn)
		{
			LogManager.Debug(getClass(), "IsExistFunc, not find function name : " + sFuncName);
		}
		return bRtn;
	}
	
	/**
	 * Any reflection failure, including a missing method, is treated as unsupported.
	 */
	private boolean isTetheringSupported(Context context) 
	{

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		Class clazz = cm.getClass();

		Method method;
		boolean isSupported = false;

		try 
		{

			method = clazz.getDeclaredMethod("isTetheringSupported");

			method.setAccessible(true);

			isSupported = (Boolean) method.invoke(cm);

		} 
		catch (Exception e) 
		{
			// silent
		}

		return isSupported;
	}
	
	/**
	 * Takes the first non-loopback 4-byte address on an interface whose lower-cased name starts
	 * with "wl", in enumeration order. The field stays empty when none is found or the enumeration
	 * throws.
	 */
	public void ScanHotspotIP()
	{
		_sHotspotIP = "";
		try 
		{
	        for (Enumeration<NetworkInterface> en = NetworkInterface
	                .getNetworkInterfaces(); en.hasMoreElements();) 
	        {
	            NetworkInterface intf = en.nextElement();
	            String sInterfaceName = intf.getName().toLowerCase();
	            
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
	                    .hasMoreElements();) 
	            {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) 
	                { 
	                    if (inetAddress.getAddress().length == 4) 
	                    {
	                        String sIP = inetAddress.getHostAddress();
	                        if(sInterfaceName.startsWith("wl"))
	                        {
	                            _sHotspotIP = sIP;
	                            return;
	                        }
	                    }
	                }
	            }
	        }
	    } 
	    catch (Exception ex) 
	    {
	        ex.printStackTrace();
	    }
	}
	
	/**
	 * False when no mobile network is available. Otherwise it asks the hidden
	 * getMobileDataEnabled, and falls back to whether telephony reports data as connected if that
	 * call fails.
	 */
	private boolean get3GDataConnection()
    {
    	boolean bRtn = false;
    	if(!Is3GExist(context))
    	{
    		bRtn = false;
    	}
    	else
    	{
    		LogManager.Debug(getClass(), "VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
    		boolean bSuccess;
    		try
    		{
    			ConnectivityManager tm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    			Method m = tm.getClass().getMethod("getMobileDataEnabled");
    			bRtn = (Boolean) m.invoke(tm);
    			bSuccess = true;
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    			bSuccess = false;
    		}
    		
			if(!bSuccess)		//fall back to the telephony data state
	    	{
				bRtn = getOldMobileDataEnabled();
	    	}
    	}
    	
    	return bRtn;
    }
    
    private boolean getNewMobileDataEnabled()
    {
    	boolean bRtn = false;
    	try
        {
    		ConnectivityManager tm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		Method m = tm.getClass().getMethod("getMobileDataEnabled");
    		bRtn = (Boolean) m.invoke(tm);
    		
        } 
        catch(Exception ex)
        { 
        	ex.printStackTrace();
        }
    	
    	return bRtn;
    }
    
    private boolean getOldMobileDataEnabled()
    {
    	TelephonyManager telephonyManager = (TelephonyManager)
    	context.getSystemService(Context.TELEPHONY_SERVICE);

    	return telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED;
    }
    
    private void openSetting3GDataConnection()
    {
    	if(_handler != null)
    	{
    		_handler.sendEmptyMessage(HOTSPOT_OPEN_3G_SETTING);
    	}
    }
    
    /**
     * Always uses the connectivity-service route, and returns whether that reflective call went
     * through.
     */
    private boolean set3GDataConnection(boolean bEnable)
    {
    	LogManager.Debug(getClass(), "set3GDataConnection , bEnable=" + bEnable);
		return set3GDataConnectionNewVersion(bEnable);
    }
    
    /**
     * Switches mobile data through the hidden setMobileDataEnabled of the connectivity service.
     * @param bEnable
     * @return true when the call succeeded
     */
    private boolean set3GDataConnectionNewVersion(boolean bEnable)
    {
    	boolean bRtn = false;
    	ConnectivityManager conman = 
    	(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	try {
    		// Reaches the service object behind the manager through its private mService field;
    		// any missing field or method gives false.
    		Field serviceField = Class.forName(conman.getClass().getName()).getDeclaredField("mService");
    		serviceField.setAccessible(true);
    		Object serviceObject = serviceField.get(conman);
    		Class<?> serviceClass = Class.forName(serviceObject.getClass().getName());
    		
    		Method setDataMethod = serviceClass.getDeclaredMethod("setMobileDataEnabled", boolean.class);
    		setDataMethod.setAccessible(true);
    		setDataMethod.invoke(serviceObject, bEnable);
    		
    		bRtn = true;
    	} 
    	catch (Exception e)
    	{
    		bRtn = false;
    		e.printStackTrace();
    	}
    	
    	return bRtn;
    }
    
    private boolean set3GDataConnectionOldVersion(boolean bEnable)
    {
        Object iTelephony;

        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Class telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
            Method method = telephonyManagerClass.getDeclaredMethod("getITelephony");
            method.setAccessible(true);
            iTelephony = method.invoke(telephonyManager);

            Class ITelephonyClass = Class.forName(iTelephony.getClass().getName());
            Method dataConnSwitchmethod;
            if (bEnable)
            {
                dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("enableDataConnectivity");
            }
            else
            {
                dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("disableDataConnectivity");
            }
            dataConnSwitchmethod.setAccessible(true);
            dataConnSwitchmethod.invoke(iTelephony);
            
            return true;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
           
        return false;
    }
    
    /**
     * False when the device reports no mobile network info; otherwise it reports whether mobile is
     * available, whether or not it is connected.
     */
    private boolean Is3GExist(Context c) 
     {
    	 boolean bRtn = false;
    	 ConnectivityManager connMgr = (ConnectivityManager) 
        	c.getSystemService(Context.CONNECTIVITY_SERVICE);
    	 
    	 NetworkInfo mobile = connMgr.getNetworkInfo(
    			 ConnectivityManager.TYPE_MOBILE);
    	 
    	 if(null != mobile)
    	 {
    		 bRtn = mobile.isAvailable();
    	 }
    	 
    	 return bRtn;
     }
    
	/**
	 * Runs setWifiApEnabled off the UI thread. onPostExecute then sends UPDATE_HOTSPOT_FINISH
	 * whatever the resulting state.
	 */
	class SetWifiAPTask extends  AsyncTask<Void, Void, Void>
    {
        /**
         * true to enable the access point, false to disable it.
         */
        boolean mMode;
        boolean mFinish;
        public SetWifiAPTask(boolean mode,boolean finish)
        {
        	mMode = mode;
        	mFinish = finish;
        }
       
        protected void onPreExecute()
        {
        	super.onPreExecute();
        }
       
        @Override
        protected void onPostExecute(Void result) 
        {
        	LogManager.Debug(getClass(), "SetWifiAPTask -- onPostExecute()");
        	super.onPostExecute(result);
        	if(_handler != null)
        	{
        		_handler.sendEmptyMessage(UPDATE_HOTSPOT_FINISH);
        	}
        }
        @Override
        protected Void doInBackground(Void... values) 
        {
        	HotSpot.this.setWifiApEnabled(mMode);
            return null;
        }
   }
}
