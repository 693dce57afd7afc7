/*
 * setAppID and setHandler have to be called before any broadcast is forwarded; release() drops the
 * handler, after which broadcasts are only logged.
 */
package com.belbevo.androidtool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Hears the TCL market's progress broadcasts (action "tv.huan.gamecenter.tcl.DOWNLOAD_INSTALL") for one app id and
 * hands them to the handler as a what code without data.
 * Extras of the broadcast: String EXTRA_APP_ID, the app id the market works on; int EXTRA_STATE, one of the
 * TCL_APP_* codes below. Broadcasts for other app ids are ignored.
 */
public class TCLAppInstallReceiver extends BroadcastReceiver
{
	public static int TCL_APP_FILE_IS_INSTALLED = 1;
	public static int TCL_APP_IS_DOWNLOADED = 2;
	public static int TCL_APP_FAILED = 3;
	public static int TCL_APP_CANCELED = 4;

	public static final String EXTRA_APP_ID = "appId";
	public static final String EXTRA_STATE = "state";

	private String _sAppID = "";
	private Handler _handler = null;

	public TCLAppInstallReceiver() { }

	public void setAppID(String sAppID)
	{
		_sAppID = sAppID;
	}

	public void setHandler(Handler handler)
	{
		_handler = handler;
	}

	public void release()
	{
		_handler = null;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String sAppID = intent.getStringExtra(EXTRA_APP_ID);
		// A broadcast without a state extra gives 0, which is forwarded as what 0 rather than as
		// one of the TCL_APP_* codes.
		int iState = intent.getIntExtra(EXTRA_STATE, 0);
		LogManager.Debug(getClass(), "onReceive appId = " + sAppID + " state = " + iState);
		// Until setAppID runs the id is empty, and a broadcast without an app id gives null, which
		// never equals it.
		if (_handler != null && _sAppID.equals(sAppID))
		{
			_handler.sendEmptyMessage(iState);
		}
	}
}
