package com.belbevo.androidtool;

import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.belbevo.gamezone2.Interface.LibInterface;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class QRCodeContent {
	private static QRCodeContent _instance = null;
	
	String QR_CODE_PREFIX = "http://app.host.example/?BELBEVO:";
	int DEVICE_TYPE_NOT_DEFINED = 0;
	int DEVICE_TYPE_NOTEBOOK = 1;
	int DEVICE_TYPE_DESKTOP = 2;
	int DEVICE_TYPE_STB = 3;
	int OS_NOT_DEFINED = 0;
	int OS_XP = 1;
	int OS_VISTA = 2;
	int OS_WIN7 = 3;
	int OS_ANDROID = 4;
	int deviceType = DEVICE_TYPE_STB;
	int osCode = OS_WIN7;
	int connectionPort1P = 0;
	String connectionPincode1P = "0";
	int connectionPort2P = 0;
	String connectionPincode2P = "0";
	int connectionPort3P = 0;
	String connectionPincode3P = "0";
	int connectionPort4P = 0;
	String connectionPincode4P = "0";
	int isCanUseAdHoc = 0;
	int isAdHocEnabled = 0;
	String adHocSSID = "";
	String adHocPassword = "";
	int isWifiConnected = 0;
	String wifiSSID = "";
	String wifiPassword = "";
	int wifiEncryptionType = 0;
	int isConnectifyInstalled = 0;
	int isConnectifyEnabled = 0;
	String connectifySSID = "";
	String connectifyPassword = "";
	int connectifyEncryptionType = 0;
	int isCanUseHotspot = 0;
	int isHotspotEnabled = 0;
	String hotspotSSID = "";
	String hotspotPassword = "";
	int hotspotEncryptionType = 0;
	int isHaveWirelessCard = 0;
	ArrayList<String>  iplist = new ArrayList<String>();
	int isCanUseLocalLan = 0;
	int isCanPunch = 0;
	InetAddress punchServerIpAddress = null;
	int punchServerPort = 0;
	String transactionId = "";
	
	int isCanUseBluetooth = 0;
	int isBluetoothEnabled = 0;
	String bluetoothMacAddress = "";
	String bluetoothChannel = "";

	String s360GameID = "";
	String VERSION_ID = "1.1";
	
	int bluetoothListenPort = -1;
	private int BLUETOOTH_PORT = 28;
	
	String _sQRCode2P = "";
	String _sQRCode3P = "";
	String _sQRCode4P = "";
	
	private boolean _bPass2Lib = false;
	
	WifiManager wifiManager;
	
	private QRCodeContent(WifiManager _wifiManager)
	{
		wifiManager = _wifiManager;
	}
	
	public static QRCodeContent getInstance(WifiManager _wifiManager) {
        if (_instance != null) {    
        	Log.e("QRCodeContent getInstance", "_instance not null");
        } else {
	        // 使用synchronized语句进行加锁
	    	synchronized (LibInterface.class) {  
	        	// 锁定的是LibInterface类的类对象，这样就可以保证所有的线程都能够返回同一个instance  
		        if (_instance == null) {  
		        	Log.e("QRCodeContent getInstance", "_instance null new one");
		            _instance = new QRCodeContent(_wifiManager);
		        }  
	        }	
        }
        return _instance;
    }
	
	public void setConnectionPortPin(int iPort1P,String sPinCode1P,int iPort2P,String sPinCode2P,int iPort3P,String sPinCode3P,int iPort4P,String sPinCode4P){
		Log.e(Config.LOGTag,"iPort1P = "+iPort1P+" sPinCode1P = "+sPinCode1P);
		connectionPort1P = iPort1P;
		connectionPincode1P = sPinCode1P;
		
		Log.e(Config.LOGTag,"iPort2P = "+iPort2P+" sPinCode2P = "+sPinCode2P);
		connectionPort2P = iPort2P;
		connectionPincode2P = sPinCode2P;
		
		Log.e(Config.LOGTag,"iPort3P = "+iPort3P+" sPinCode3P = "+sPinCode3P);
		connectionPort3P = iPort3P;
		connectionPincode3P = sPinCode3P;
		
		Log.e(Config.LOGTag,"iPort4P = "+iPort4P+" sPinCode4P = "+sPinCode4P);
		connectionPort4P = iPort4P;
		connectionPincode4P = sPinCode4P;
		
	}
	
	public void setBluetoothServerPort(int iBluetoothListenPort) {
		bluetoothListenPort = iBluetoothListenPort;
	}
	
	public String GetQRCodeContent() {
		//==================偵測Wifi================
		// 偵測是否開啟Wifi功能
		boolean isWifiOpened = wifiManager.isWifiEnabled(); 
		if (isWifiOpened) {
			isWifiConnected = 1;
			WifiInfo wifiInfo = wifiManager.getConnectionInfo(); 
			if (wifiInfo != null) { 
				wifiSSID = wifiInfo.getSSID();
				if (wifiSSID != null && wifiInfo.getNetworkId() != -1) {
					wifiSSID = wifiSSID.replace("\"", "");
					List<WifiConfiguration> wificonfigs = wifiManager.getConfiguredNetworks();
					if (wificonfigs != null) {
						// 從已儲存的網路設定中找出目前連線的SSID，取得密碼與加密方式
						for (final WifiConfiguration wifiConfig : wificonfigs) {  
						    if (wifiConfig == null || wifiConfig.SSID == null) {  
						    	continue;
						    }  
						    if (wifiConfig.SSID.replace("\"", "").equals(wifiSSID)){  
						    	wifiPassword = wifiConfig.preSharedKey;
						    	wifiEncryptionType = getWifiConfigurationSecurity(wifiConfig);
						    	break;
						    }  
						}  
					} else {
						isWifiConnected = 0;
						wifiPassword = "";
						wifiEncryptionType = 0;
					}
				} else {					
					isWifiConnected = 0;
					wifiPassword = "";
					wifiEncryptionType = 0;
				}					
			}
			isHaveWirelessCard = 1;
		}
		
		// 偵測是否有支援藍芽
		BluetoothAdapter bluetoothAdapter;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null)
		{
			isCanUseBluetooth = 1;
			// 偵測是否有開啟藍芽			
			if (bluetoothAdapter.isEnabled()) {
				isBluetoothEnabled = 1;
				bluetoothMacAddress = bluetoothAdapter.getAddress();
				
				if (bluetoothListenPort >= 0) {
					bluetoothChannel = String.valueOf(bluetoothListenPort);
				} else {
					isCanUseBluetooth = 0;
					bluetoothChannel = "";
					bluetoothMacAddress = "";
				}
			}
		} else {
			isCanUseBluetooth = 0;
			isBluetoothEnabled = 0;
			bluetoothMacAddress = "";
			bluetoothChannel = "";
		}
		
		if (connectionPincode1P == null) {
			connectionPincode1P = "";
		}
		if (adHocSSID == null) {
			adHocSSID = "";
		}
		if (adHocPassword == null) {
			adHocPassword = "";
		}
		if (wifiSSID == null) {
			wifiSSID = "";
		}
		if (wifiPassword == null) {
			wifiPassword = "";
		}
		if (connectifySSID == null) {
			connectifySSID = "";
		}
		if (connectifyPassword == null) {
			connectifyPassword = "";
		}
		if (bluetoothMacAddress == null) {
			bluetoothMacAddress = "";
		}
		if (bluetoothChannel == null) {
			bluetoothChannel = "";
		}
	    
		getWifiApIpAddress();
		
		if (Config.SHOW_QRCODE_DETAIL) {
	    	ShowQRCodeDetail();
	    }
		
		return CombineQRcode();
	}
	
	private int getWifiConfigurationSecurity(WifiConfiguration wifiConfig) {  
	  
	    if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {  
	        if (wifiConfig.wepKeys[0] == null) {  
	            return AINetworkDevice.EncryptionTypeNoPassword;  
	        } else {  
	            return AINetworkDevice.EncryptionTypeWEP;  
	        }  
	    } else if (wifiConfig.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {  
	        return AINetworkDevice.EncryptionTypeWPA;  
	    } else if (wifiConfig.allowedProtocols.get(WifiConfiguration.Protocol.WPA)) {  
	        return AINetworkDevice.EncryptionTypeWPA;  
	    } else if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {  
	        return AINetworkDevice.EncryptionTypeWPA;  
	    } else if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {  
	        return AINetworkDevice.EncryptionTypeWPA;  
	    } else if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {  
	        return AINetworkDevice.EncryptionTypeWPA;  
	    }  
	    return AINetworkDevice.EncryptionTypeInvalid;  
	}
	
	private String CombineQRcode()
	{
		String sQRCode = "";
		sQRCode += deviceType + ";";// 設備類型
		sQRCode += osCode + ";";// OS版本
		sQRCode += connectionPort1P + ";";// Port1P
		sQRCode += connectionPincode1P + ";";// Pincode1P
		sQRCode += isCanUseAdHoc + ";";// 是否可使用AdHoc
		sQRCode += isAdHocEnabled +";";// 是否已開啟AdHc
		sQRCode += adHocSSID+";";//已開啟的AdHoc SSID
		sQRCode += adHocPassword+";";// 已開啟的AdHoc Password
		sQRCode += isWifiConnected +";";// 是否以連接Wifi
		sQRCode += wifiSSID+";";//已連接的Wifi SSID
		sQRCode += wifiPassword+";";// 已連接的Wifi Password
		sQRCode += wifiEncryptionType+";";// 已連接的Wifi 加密方式
		sQRCode += isConnectifyInstalled +";";// 是否已安裝Connectify
		sQRCode += isConnectifyEnabled +";";// 是否已開啟Connectify
		sQRCode += connectifySSID+";";//已開啟的Connectify SSID
		sQRCode += connectifyPassword+";";// 已開啟的Connectify Password
		sQRCode += connectifyEncryptionType+";";// 已開啟的Connectify 加密方式
		sQRCode += 0+";";// 是否可使用Hotspot
		sQRCode += 0+";";// 是否已開啟Hotspot
		sQRCode += ";";//已開啟的Hotspot SSID
		sQRCode += ";";// 已開啟的Hotspot Password
		sQRCode += 0+";";// 已開啟的Hotspot 加密方式
		sQRCode += isHaveWirelessCard+";";// 是否有無線網卡
		if (iplist.size() == 0) {
			sQRCode += ";";// IP list
		} else {
			for (int i=0;i<iplist.size();++i) {
				if (i==iplist.size()-1) {
					if (Config.sIPForTest.length() > 0) {
						sQRCode += Config.sIPForTest+";";
					} else {					
						sQRCode += iplist.get(i)+";";
					}
				}else{
					sQRCode += iplist.get(i)+"|";
				}
			}
		}
		sQRCode += isCanUseLocalLan+";";// 有綫網路是否能連網
		sQRCode += isCanPunch+";";// 是否可以打洞
		if (punchServerIpAddress == null) {
			sQRCode += ";";//打洞server
		} else {
			sQRCode += punchServerIpAddress.getHostAddress()+";";//打洞server
		}
		sQRCode += punchServerPort+";";// 打洞server port
		sQRCode += transactionId+";";// transaction id
		sQRCode += isCanUseBluetooth+";";// 是否有藍芽
		sQRCode += isBluetoothEnabled+";";// 是否已開啟藍芽
		sQRCode += bluetoothMacAddress+";";// 已開啟藍芽MAC
		sQRCode += bluetoothChannel+";";// 已開啟藍芽Port
		sQRCode += s360GameID+";";// 多螢遊戲代碼
		sQRCode += VERSION_ID+";";// 多螢平台版本 
		
		String sQRCode2P = "";
		String sQRCode3P = "";
		String sQRCode4P = "";
		if (connectionPincode2P != null && connectionPincode2P.length()>0) {
			sQRCode2P = sQRCode.replace(connectionPort1P+";"+connectionPincode1P, connectionPort2P+";"+connectionPincode2P);			
		}
		if (connectionPincode3P != null && connectionPincode3P.length()>0) {
			sQRCode3P = sQRCode.replace(connectionPort1P+";"+connectionPincode1P, connectionPort3P+";"+connectionPincode3P);
		}
		if (connectionPincode4P != null && connectionPincode4P.length()>0) {
			sQRCode4P = sQRCode.replace(connectionPort1P+";"+connectionPincode1P, connectionPort4P+";"+connectionPincode4P);			
		}
		
		// 最後加入前戳
		if (Config.SHOW_QRCODE_DETAIL) {
			LogManager.Debug(getClass(), "QRCODE:"+sQRCode);
		}
		sQRCode = QR_CODE_PREFIX+"@;"+encodeQRCode(sQRCode);
		_sQRCode2P = QR_CODE_PREFIX+"@;"+encodeQRCode(sQRCode2P);
		_sQRCode3P = QR_CODE_PREFIX+"@;"+encodeQRCode(sQRCode3P);		
		_sQRCode4P = QR_CODE_PREFIX+"@;"+encodeQRCode(sQRCode4P);
		return sQRCode;
	}
	
	public String get2PQRCode(){
		return _sQRCode2P;
	}
	
	public String get3PQRCode(){
		return _sQRCode3P;
	}
	
	public String get4PQRCode(){
		return _sQRCode4P;
	}
	
	// 以替換表打亂ASCII字元，非ASCII字元保持不變
	private String encodeQRCode(String sQRCode)
	{
		String sRtn = "";
		if (sQRCode == null) {
			return sRtn;
		}
		
		if (sQRCode.length() == 0)
		{
			return sRtn;
		}
		
		char[] encodeMap = new char[128];
	    char[] src = sQRCode.toCharArray();
	    encodeMap[0x01] = 0x01;
	    encodeMap[0x02] = 0x02;
	    encodeMap[0x03] = 0x03;
	    encodeMap[0x04] = 0x04;
	    encodeMap[0x05] = 0x05;
	    encodeMap[0x06] = 0x06;
	    encodeMap[0x07] = 0x07;
	    encodeMap[0x08] = 0x08;
	    encodeMap[0x09] = 0x09;
	    encodeMap[0x0A] = 0x0A;
	    encodeMap[0x0B] = 0x0B;
	    encodeMap[0x0C] = 0x0C;
	    encodeMap[0x0D] = 0x0D;
	    encodeMap[0x0E] = 0x0E;
	    encodeMap[0x0F] = 0x0F;
	    encodeMap[0x10] = 0x10;
	    encodeMap[0x11] = 0x11;
	    encodeMap[0x12] = 0x12;
	    encodeMap[0x13] = 0x13;
	    encodeMap[0x14] = 0x14;
	    encodeMap[0x15] = 0x15;
	    encodeMap[0x16] = 0x16;
	    encodeMap[0x17] = 0x17;
	    encodeMap[0x18] = 0x18;
	    encodeMap[0x19] = 0x19;
	    encodeMap[0x1A] = 0x1A;
	    encodeMap[0x1B] = 0x1B;
	    encodeMap[0x1C] = 0x1C;
	    encodeMap[0x1D] = 0x1D;
	    encodeMap[0x1E] = 0x1E;
	    encodeMap[0x1F] = 0x1F;
	    encodeMap[0x20] = 0x20;
	    encodeMap[0x21] = 0x21;
	    encodeMap[0x22] = 0x22;
	    encodeMap[0x23] = 0x23;
	    encodeMap[0x24] = 0x24;
	    encodeMap[0x25] = 0x25;
	    encodeMap[0x26] = 0x26;
	    encodeMap[0x27] = 0x27;
	    encodeMap[0x28] = 0x28;
	    encodeMap[0x29] = 0x29;
	    encodeMap[0x2A] = 0x2A;
	    encodeMap[0x2B] = 0x2B;
	    encodeMap[0x2C] = 0x2C;
	    encodeMap[0x2D] = 0x2D;
	    encodeMap[0x2E] = 0x2E;
	    encodeMap[0x2F] = 0x2F;
	    encodeMap[0x30] = 0x77;
	    encodeMap[0x31] = 0x68;
	    encodeMap[0x32] = 0x59;
	    encodeMap[0x33] = 0x4A;
	    encodeMap[0x34] = 0x62;
	    encodeMap[0x35] = 0x31;
	    encodeMap[0x36] = 0x52;
	    encodeMap[0x37] = 0x4D;
	    encodeMap[0x38] = 0x75;
	    encodeMap[0x39] = 0x5A;
	    encodeMap[0x3A] = 0x3A;
	    encodeMap[0x3B] = 0x55;
	    encodeMap[0x3C] = 0x3C;
	    encodeMap[0x3D] = 0x3D;
	    encodeMap[0x3E] = 0x3E;
	    encodeMap[0x3F] = 0x3F;
	    encodeMap[0x40] = 0x40;
	    encodeMap[0x41] = 0x6C;
	    encodeMap[0x42] = 0x4F;
	    encodeMap[0x43] = 0x36;
	    encodeMap[0x44] = 0x7A;
	    encodeMap[0x45] = 0x48;
	    encodeMap[0x46] = 0x37;
	    encodeMap[0x47] = 0x49;
	    encodeMap[0x48] = 0x65;
	    encodeMap[0x49] = 0x32;
	    encodeMap[0x4A] = 0x73;
	    encodeMap[0x4B] = 0x56;
	    encodeMap[0x4C] = 0x41;
	    encodeMap[0x4D] = 0x6E;
	    encodeMap[0x4E] = 0x4B;
	    encodeMap[0x4F] = 0x78;
	    encodeMap[0x50] = 0x64;
	    encodeMap[0x51] = 0x30;
	    encodeMap[0x52] = 0x4E;
	    encodeMap[0x53] = 0x71;
	    encodeMap[0x54] = 0x45;
	    encodeMap[0x55] = 0x69;
	    encodeMap[0x56] = 0x57;
	    encodeMap[0x57] = 0x79;
	    encodeMap[0x58] = 0x39;
	    encodeMap[0x59] = 0x54;
	    encodeMap[0x5A] = 0x6B;
	    encodeMap[0x5B] = 0x5B;
	    encodeMap[0x5C] = 0x5C;
	    encodeMap[0x5D] = 0x5D;
	    encodeMap[0x5E] = 0x5E;
	    encodeMap[0x5F] = 0x5F;
	    encodeMap[0x60] = 0x60;
	    encodeMap[0x61] = 0x70;
	    encodeMap[0x62] = 0x66;
	    encodeMap[0x63] = 0x58;
	    encodeMap[0x64] = 0x44;
	    encodeMap[0x65] = 0x6D;
	    encodeMap[0x66] = 0x74;
	    encodeMap[0x67] = 0x33;
	    encodeMap[0x68] = 0x6A;
	    encodeMap[0x69] = 0x53;
	    encodeMap[0x6A] = 0x38;
	    encodeMap[0x6B] = 0x46;
	    encodeMap[0x6C] = 0x3B;
	    encodeMap[0x6D] = 0x76;
	    encodeMap[0x6E] = 0x6F;
	    encodeMap[0x6F] = 0x51;
	    encodeMap[0x70] = 0x61;
	    encodeMap[0x71] = 0x43;
	    encodeMap[0x72] = 0x4C;
	    encodeMap[0x73] = 0x35;
	    encodeMap[0x74] = 0x67;
	    encodeMap[0x75] = 0x72;
	    encodeMap[0x76] = 0x50;
	    encodeMap[0x77] = 0x42;
	    encodeMap[0x78] = 0x63;
	    encodeMap[0x79] = 0x47;
	    encodeMap[0x7A] = 0x34;
	    encodeMap[0x7B] = 0x7B;
	    encodeMap[0x7C] = 0x7C;
	    encodeMap[0x7D] = 0x7D;
	    encodeMap[0x7E] = 0x7E;
	    encodeMap[0x7F] = 0x7F;

	    if(src != null)
	    {
	    	for (int i = 0; i < src.length; ++i)
		    {
		        if (src[i] >= 0 && src[i] <= 127)
		            src[i] = encodeMap[src[i]];
		    }
		    sRtn = new String(src);
		    if (sRtn == null)
		    {
		    	sRtn = "";
		    }
	    }else{
	    	return sRtn;
	    }
		return sRtn;
	}
	
	// 記錄用：不輸出密碼明文
	private String maskSecret(String sSecret)
	{
		return (sSecret != null && sSecret.length() > 0) ? "***" : "";
	}
	
	private void ShowQRCodeDetail()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("QRCode detail : \n{\n");
		if(deviceType == DEVICE_TYPE_NOT_DEFINED)
		{
			sb.append(String.format("裝置類型:%s\n","未定義"));
		}
		else if(deviceType == DEVICE_TYPE_DESKTOP)
		{
			sb.append(String.format("裝置類型:%s\n","桌上型電腦"));
		}
		else if(deviceType == DEVICE_TYPE_NOTEBOOK)
		{
			sb.append(String.format("裝置類型:%s\n","筆記型電腦"));
		}
		
		if( osCode == OS_NOT_DEFINED)
		{
			sb.append(String.format("作業系統:%s\n","未定義"));
		}
		else if( osCode == OS_WIN7)
		{
			sb.append(String.format("作業系統:%s\n","Windows 7"));
		}
		else if( osCode == OS_VISTA)
		{
			sb.append(String.format("作業系統:%s\n","Vista"));
		}
		else if( osCode == OS_XP)
		{
			sb.append(String.format("作業系統:%s\n","Windows Xp"));
		}
		
		sb.append(String.format("連接通訊埠:%d\n",connectionPort1P));
		sb.append(String.format("Pincode:%s\n",connectionPincode1P));
		sb.append(String.format("是否可使用AdHoc:%s\n",isCanUseAdHoc));
		sb.append(String.format("是否已開啟AdHoc:%s\n",isAdHocEnabled));
		sb.append(String.format("已開啟的AdHoc SSID:%s\n",adHocSSID));
		sb.append(String.format("已開啟的AdHoc Password:%s\n",maskSecret(adHocPassword)));
	
		sb.append(String.format("已連接的Wifi SSID:%s\n", wifiSSID));
		sb.append(String.format("是否以連接Wifi:%s\n", isWifiConnected));
		sb.append(String.format("已連接的Wifi Password:%s\n", maskSecret(wifiPassword)));
		sb.append(String.format("已連接的Wifi 加密方式:%s\n", wifiEncryptionType));
		
		sb.append(String.format("是否已安裝Connectify:%s\n",isConnectifyInstalled));
		sb.append(String.format("是否已開啟Connectify:%s\n",isConnectifyEnabled));
		sb.append(String.format("已開啟的Connectify SSID:%s\n",connectifySSID));
		sb.append(String.format("已開啟的Connectify Password:%s\n",maskSecret(connectifyPassword)));
		sb.append(String.format("已開啟的Connectify 加密方式:%s\n",connectifyEncryptionType));
		
		sb.append(String.format("是否可使用Hotspot:%s\n",isCanUseHotspot));
		sb.append(String.format("是否已開啟Hotspot:%s\n",isHotspotEnabled));
		sb.append(String.format("已開啟的Hotspot SSID:%s\n",hotspotSSID));
		sb.append(String.format("已開啟的Hotspot Password:%s\n",maskSecret(hotspotPassword)));
		sb.append(String.format("已開啟的Hotspot 加密方式:%s\n",hotspotEncryptionType));
		
		sb.append(String.format("是否有無線網卡:%s\n",isHaveWirelessCard));
		sb.append(String.format("ip list {\n"));
		
		for (int i=0;i<iplist.size();++i) {
			sb.append(String.format("%s\n",iplist.get(i)));
		}
		sb.append(String.format("}\n"));
		sb.append(String.format("有線網路是否能連網:%s\n",isCanUseLocalLan));
		sb.append(String.format("是否可以打洞:%s\n",isCanPunch));
		sb.append(String.format("打洞server:%s\n",punchServerIpAddress));
		sb.append(String.format("打洞server port:%s\n",punchServerPort));
		sb.append(String.format("transactionId:%s\n",""));
		sb.append(String.format("是否有藍芽:%s\n",isCanUseBluetooth));
		sb.append(String.format("是否已開啟藍芽:%s\n",isBluetoothEnabled));
		sb.append(String.format("已開啟藍芽MAC:%s\n",bluetoothMacAddress));
		sb.append(String.format("已開啟藍芽Port:%s\n",bluetoothChannel));
		sb.append("}");
		
		LogManager.Debug(getClass(), "QRCodeDetail:"+sb.toString());
	}

	// 收集所有非loopback的IPv4位址
	private void getWifiApIpAddress() {
        try {
        	iplist.clear();
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
   
                intf.getName().toLowerCase();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress.getAddress().length == 4)) {
                    	String sIP = inetAddress.getHostAddress();
                    	LogManager.Debug(getClass(), "get ip :"+sIP);
                    	iplist.add(sIP);
                    }
                }
            }
        } catch (Exception ex) {
        	LogManager.Debug(getClass(), ex.toString());
        }
    }
	
	public void setPass2Lib(boolean bPass){
		_bPass2Lib = bPass;
	}
	
	public boolean isPass2Lib(){
		return _bPass2Lib;
	}
	
	public boolean isHaveOneIP() {
		return iplist.size() > 0;
	}

}
