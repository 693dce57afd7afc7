/*
 * Carries the SSID, password and one of the EncryptionType codes for a single Wi-Fi network as
 * mutable fields, which AIWifiManager.connectNetwork reads to decide whether and how to build a
 * network configuration.
 */
package com.belbevo.androidtool;

public class AINetworkDevice 
{
	// Encryption
	public final static int EncryptionTypeInvalid = 0x00;
	public final static int EncryptionTypeWEP = 0x01;
	public final static int EncryptionTypeWPA = 0x02;
	public final static int EncryptionTypeNoPassword = 0x03;
	
	private String ssid = null;
	private String password = null;
	private int encryptionType;


	public AINetworkDevice()
	{
		ssid = "";
		password = "";
		encryptionType = AINetworkDevice.EncryptionTypeInvalid;
	}

	/**
	 * After release, getSSID returns null, so connectNetwork rejects this object with -1 until
	 * setSSID is called again.
	 */
	public void release()
	{
		ssid = null;
		password = null;
	}
	
	public void setSSID( String ssid )
	{
		this.ssid = ssid;
	}

	public String getSSID()
	{
		return this.ssid;
	}

	public void setPassword( String pwd )
	{
		this.password = pwd;
	}

	public String getPassword()
	{
		return this.password;
	}	

	public void setEncryptionType( int type )
	{
		this.encryptionType = type;
	}

	public int getEncryptionType()
	{
		return this.encryptionType;
	 }

}
