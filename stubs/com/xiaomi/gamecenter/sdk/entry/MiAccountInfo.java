// Stand-in for the Xiaomi game-center SDK's signed-in account (not Xiaomi's code). The stand-in platform never
// signs anyone in, so no account info is ever handed out; the class exists for the lobby's listener.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo
{
	private long _lUid = 0;
	private String _sSessionId = "";

	public long getUid()
	{
		return _lUid;
	}

	public String getSessionId()
	{
		return _sSessionId;
	}
}
