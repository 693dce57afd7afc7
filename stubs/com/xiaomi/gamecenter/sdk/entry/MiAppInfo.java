// Stand-in for the Xiaomi game-center SDK's app info (not Xiaomi's code): the app's id and key given to Init.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo
{
	private String _sAppId = "";
	private String _sAppKey = "";

	public void setAppId(String s)
	{
		_sAppId = s;
	}

	public void setAppKey(String s)
	{
		_sAppKey = s;
	}

	public String getAppId()
	{
		return _sAppId;
	}
}
