/*
 * Joins the Wi-Fi network described by an AINetworkDevice and manages saved network entries
 * through the supplied WifiManager. connectNetwork checks the device and polls scan results until
 * the SSID appears. It builds a WifiConfiguration for the WEP, WPA or open case, reuses a saved
 * entry with the same SSID or adds a new one, and hands the id to connect, which ranks it above
 * every other saved network and reconnects. SSIDs are compared with quotes stripped and case
 * ignored, and the polling methods block their thread with Thread.sleep.
 */
package com.belbevo.androidtool;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;
import java.util.regex.Pattern;

public class AIWifiManager 
{
	private WifiManager wifiManager = null;
	/**
	 * Seconds that connectNetwork keeps polling scan results for the target SSID before it gives
	 * up.
	 */
	private int TIMEOUT_SCAN_SSID = 7;
	private Context context = null;

	public AIWifiManager( WifiManager wifiManager , Context c )
	{
		context = c;	
		this.wifiManager = wifiManager;		
	}

	public void release()
	{
		wifiManager = null;
	}
	
	/**
	 * Requests the new state only if it differs, then polls every 50 ms until WifiManager reports
	 * it; a lTimeOut of zero or less waits with no limit, and passing a positive limit returns
	 * false.
	 */
	public boolean  setWifiEnabled( boolean isEnabled , long lTimeOut )
	{
		double dStartTime = System.currentTimeMillis();
		
		if( isEnabled != this.wifiManager.isWifiEnabled() )
			this.wifiManager.setWifiEnabled( isEnabled );
		
		while( this.wifiManager.isWifiEnabled() != isEnabled )
		{
			if( lTimeOut > 0 && System.currentTimeMillis() - dStartTime > lTimeOut )
			{			 
				return false;
			}
			
			try 
			{
				LogManager.Debug( AIWifiManager.class, "setWifiEnabled - wait set wifi:" + isEnabled );
				Thread.sleep( 50 );
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
				break;
			}
			
		}
		
		return true;
		
	}

	/**
	 * Returns the enabled network id, or -1 when the SSID is empty, the type is Invalid, the SSID
	 * is not seen in a scan, the network cannot be added or enabling fails.
	 */
	public int connectNetwork( AINetworkDevice device )
	{
		if( device.getSSID() == null || device.getSSID().length() == 0 )
		{
			LogManager.FrameworkLog( AIWifiManager.class, "SSID不存在，無法建立連線" );
			return -1;
		}
		
		if( device.getEncryptionType() == AINetworkDevice.EncryptionTypeInvalid )
		{
			LogManager.FrameworkLog( AIWifiManager.class, "網路類型不正確，無法建立連線" );
			return -1;		
		}
		
		boolean bScaned = false;
		
		// 等待掃描到指定的 SSID，逾時則放棄
		long timeoutTimeStamp = System.currentTimeMillis() + ( TIMEOUT_SCAN_SSID*1000 );
		
		// Each pass starts a scan and reads the latest results, sleeping 500 ms between passes, so
		// about 14 passes fit in the 7 second window.
		while( System.currentTimeMillis() <= timeoutTimeStamp )
		{
			bScaned = IsInScanWifiResults( device.getSSID() );
			
			if( bScaned )
				break;
			
			try 
			{
				Thread.sleep(500);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}		
		
		if( !bScaned )
		{
			LogManager.FrameworkLog( AIWifiManager.class ,  "Warning:not find SSID:" + device.getSSID()  );
			return -1;
		}			
			
		
		WifiConfiguration config = new WifiConfiguration();
		config.status = WifiConfiguration.Status.ENABLED;
		// All bit sets start empty so only the flags chosen in the switch below are allowed.
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();

		// add SSID
		config.SSID = convertToQuotedString( device.getSSID() );
		config.hiddenSSID = false;

		switch ( device.getEncryptionType() ) 
		{

		case AINetworkDevice.EncryptionTypeWEP:
		
			// A hex key of 10, 26 or 58 digits is passed as raw key material; any other key is
			// quoted so the framework treats it as text.
			if( isHexWepKey( device.getPassword() ) )
			{
				config.wepKeys[0] = device.getPassword();
			}
			else
			{
				config.wepKeys[0] = convertToQuotedString( device.getPassword() );
			}

			config.allowedAuthAlgorithms.set( WifiConfiguration.AuthAlgorithm.OPEN );
			config.allowedAuthAlgorithms.set( WifiConfiguration.AuthAlgorithm.SHARED );
			config.allowedAuthAlgorithms.set( WifiConfiguration.AuthAlgorithm.LEAP );

			config.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.CCMP );
			config.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.TKIP );
			config.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.WEP40 );
			config.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.WEP104 );

			config.allowedKeyManagement.set( WifiConfiguration.KeyMgmt.NONE );

			config.wepTxKeyIndex = 0;
			break;

		case AINetworkDevice.EncryptionTypeWPA:
			
			// Exactly 64 hex digits is a raw pre-shared key and stays unquoted; anything else is a
			// passphrase and is wrapped in quotes.
			if( HEX_DIGITS_64.matcher( device.getPassword() ).matches() ) 
               config.preSharedKey = device.getPassword();
			else
               config.preSharedKey = convertToQuotedString( device.getPassword() );

			config.allowedProtocols.set( WifiConfiguration.Protocol.RSN );
			config.allowedProtocols.set( WifiConfiguration.Protocol.WPA );

			config.allowedKeyManagement.set( WifiConfiguration.KeyMgmt.WPA_PSK );

			config.allowedPairwiseCiphers.set( WifiConfiguration.PairwiseCipher.CCMP );
			config.allowedPairwiseCiphers.set( WifiConfiguration.PairwiseCipher.TKIP );

			config.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.WEP40 );
			config.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.WEP104 );
			config.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.CCMP );
			config.allowedGroupCiphers.set( WifiConfiguration.GroupCipher.TKIP );
			break;

		case AINetworkDevice.EncryptionTypeNoPassword:
			
			// Open networks use key management NONE with an empty first WEP key slot.
			config.wepKeys[0] = "";
			
			config.allowedKeyManagement.set( WifiConfiguration.KeyMgmt.NONE );
			
			config.wepTxKeyIndex = 0;
			
			break;
		}		
		
		int networkId;
		// Looking the SSID up first avoids a duplicate entry; when one is found its saved settings
		// are used and the configuration built above is not applied.
		WifiConfiguration existingConfig = findNetworkInExistingConfig( this.wifiManager, device.getSSID().replace( "\"", "" ) );
		
		if( existingConfig  == null )
		{
			LogManager.FrameworkLog( AIWifiManager.class ,  "add network" );
			networkId = this.wifiManager.addNetwork( config );
		}
		else
		{
			networkId = existingConfig.networkId;
		}
		
		
		if( networkId < 0 )
		{
			LogManager.FrameworkLog( AIWifiManager.class ,  "networkId:" + networkId );
			return -1;
		}
		
		this.wifiManager.enableNetwork( networkId, false );

		// Passing true disables every other saved network so the device attaches to this one; the
		// call with false above only enables the entry.
		boolean bEnableResult = this.wifiManager.enableNetwork( networkId, true );
		
		if( !bEnableResult )
		{
			LogManager.FrameworkLog( AIWifiManager.class, "enableNetwork failed, networkId:" + networkId );
			return -1;
		}
		
		connect( networkId );
		
		return networkId;	
	}

	
	/**
	 * Wraps a value in double quotes as WifiConfiguration expects for SSIDs and text keys: abc
	 * becomes "abc", while null, an empty string or an already quoted value comes back unchanged.
	 */
	private String convertToQuotedString( String string ) 
	{
		if( string == null )
			return null;

		if( TextUtils.isEmpty( string ) )
			return "";
		
		final int lastPos = string.length() - 1;
		if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) 
		{
			return string;
		}
		return new StringBuilder( String.valueOf( '"' ) ).append( string ).append( '"' ).toString();
	}

	public static final Pattern HEX_DIGITS = Pattern.compile( "[0-9A-Fa-f]+" );
	public static final Pattern HEX_DIGITS_64 = Pattern.compile( "[0-9A-Fa-f]{64}" );

	private boolean isHexWepKey(CharSequence wepKey) 
	{
		boolean result = false;

		// Null keys and keys of any other length return false, so the WEP branch quotes them as
		// text.
		if( wepKey != null )
		{
			final int length = wepKey.length();

			// WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
			if( ( length == 10 || length == 26 || length == 58 ) && HEX_DIGITS.matcher( wepKey ).matches() )
				result = true;
		}

		return result;
	}    

	/**
	 * Returns the first saved configuration whose quote-stripped SSID matches ignoring case, or
	 * null when none match or the list is unavailable; callers pass the SSID without quotes.
	 */
	private WifiConfiguration findNetworkInExistingConfig( WifiManager manager, String ssid )
	{
		final List<WifiConfiguration> existingConfigs = manager.getConfiguredNetworks();

		if( existingConfigs != null )
		{
			for( final WifiConfiguration existingConfig : existingConfigs )
			{
				if( existingConfig != null )
				{
					if( existingConfig.SSID.replace( "\"", "" ).equalsIgnoreCase( ssid ) )
						return existingConfig;
				}
			}
		}

		return null;
	}    
	


	private boolean IsInScanWifiResults( String sSSID )
	{
		if( sSSID == null || sSSID.length() == 0 )
			return false;

		// The scan runs in the background and getScanResults returns what is already cached, so
		// the SSID may only show up on a later poll from connectNetwork.
		wifiManager.startScan();

		List<ScanResult> lstScanResults = wifiManager.getScanResults();

		String sScandSSID;

		if( lstScanResults != null )
		{
			for( ScanResult result : lstScanResults )
			{
				if( result != null )
				{
					sScandSSID = result.SSID.replace("\"", "");

					if( sSSID.equalsIgnoreCase( sScandSSID ) )
					{
						return true;
					}
				}
			}
		}

		return false;
	}    

	/**
	 * Enables every saved network without disabling the others, undoing the exclusive enable done
	 * by connectNetwork.
	 */
	public void enableAllNetwork()
	{
		LogManager.Debug( getClass(), "enableAllNetwork"  );
		
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();

		if( configs != null )
		{
			for( WifiConfiguration network : configs )
			{
				if( network != null )
				{					
					wifiManager.enableNetwork( network.networkId, false );
				}
			}
		}
	}

	
	/**
	 * Removes the saved entry matching the SSID; nothing happens when no entry matches.
	 */
	public void removeNetworkConfig( String sSSID )
	{
		LogManager.Debug( getClass(), "removeNetworkConfig , SSID=" + sSSID  );
		
		WifiConfiguration clsConfig = findNetworkInExistingConfig( this.wifiManager, sSSID );
		
		if( clsConfig != null )
		{
			LogManager.Debug( getClass(), "removeNetworkConfig , remove network id:" + clsConfig.networkId  );
			this.wifiManager.removeNetwork( clsConfig.networkId );
		}
	}
	
	// 取得輸入 ssid 的 ScanResult 物件
	private ScanResult getScanResult( String sSSID )
	{
		// Same scan-and-match steps as IsInScanWifiResults, but it returns the matching ScanResult
		// itself, or null.
		if( sSSID == null )
			return null;
		
		if( sSSID.length() == 0 )
			return null;

		wifiManager.startScan();

		List<ScanResult> lstScanResults = wifiManager.getScanResults();

		String sScandSSID;

		if( lstScanResults != null )
		{
			for( ScanResult result : lstScanResults )
			{
				if( result != null )
				{
					sScandSSID = result.SSID.replace("\"", "");

					if( sSSID.equalsIgnoreCase( sScandSSID ) )
						return result;
				}
			}
		}

		return null;
	}    
	
	private void connect( int networkId )
	{
		// 重新連結，並將最高優先權給予此 networkId 的 wifi
		
		if( networkId != -1 ) // -1: 無效的 networkId
		{			
			List<WifiConfiguration> configs;
			
			// Find largest priority 
			int iLastPriority = 0;
			// Takes the highest priority among saved networks so this one can sit just above it;
			// if the highest is 5, this network gets 6.
			configs = wifiManager.getConfiguredNetworks();
			if (configs != null) 
			{
				for( WifiConfiguration config : configs ) 
				{
					if( config.priority > iLastPriority) 
					{
						iLastPriority = config.priority;
					}
					
					if( config.status == WifiConfiguration.Status.CURRENT )
					{
						// The network is the current one.
						// Set its status to enabled 
						config.status = WifiConfiguration.Status.ENABLED;
					}
				}
			}			
			
			// Past 1000000, every saved network is reset to 0 through a blank configuration that
			// carries only networkId and priority, so the target then gets priority 1 and the
			// numbers stop growing.
			if( iLastPriority > 1000000 )
			{
				// 優先權過大時，將所有網路的優先權重設為 0
				configs = wifiManager.getConfiguredNetworks();
				
				if( configs != null )
				{
					for( WifiConfiguration config : configs )
					{
						WifiConfiguration configSave = new WifiConfiguration();
						configSave.networkId = config.networkId;
						configSave.priority = 0;
						wifiManager.updateNetwork( configSave );
					}
				}				
							
				iLastPriority = 0;
			}
			
			WifiConfiguration config = new WifiConfiguration();
			config.networkId = networkId;
			config.priority = ++iLastPriority;

			// updateNetwork changes only the priority, saveConfiguration stores it, and enabling
			// with true before reconnect moves the device onto this network.
			wifiManager.updateNetwork( config );
			wifiManager.saveConfiguration();
			wifiManager.enableNetwork( networkId, true );
			
			wifiManager.reconnect();
		}
	}		
}
