// Stand-in for the Xiaomi game-center SDK's platform entry (sign-in and billing; not Xiaomi's code): this build has
// no Xiaomi account or payment service, so sign-in reports failure and payment reports unpaid.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

public class MiCommplatform
{
	/** sign-in result: the sign-in failed */
	private static final int LOGIN_FAILED = -102;
	/** pay result: not paid (0 = paid) */
	private static final int PAY_FAILED = -1;

	private static MiCommplatform _instance = null;

	private MiAppInfo _appInfo = null;

	/** keeps the app's id and key for the later calls */
	public static void Init(Context c, MiAppInfo info)
	{
		getInstance()._appInfo = info;
	}

	public static synchronized MiCommplatform getInstance()
	{
		if (_instance == null)
		{
			_instance = new MiCommplatform();
		}
		return _instance;
	}

	/** signs a Xiaomi account in: there is none here, so the listener hears LOGIN_FAILED */
	public void miLogin(Activity act, OnLoginProcessListener listener)
	{
		// The listener hears this at once, before miLogin returns; Xiaomi's SDK shows its sign-in
		// screen first.
		listener.finishLoginProcess(LOGIN_FAILED, null);
	}

	/** pays the order (money in yuan) for the app given to Init: nothing here can take money, so PAY_FAILED */
	public int miPay(Activity act, String sOrderID, int iMoney, String sCpUserInfo)
	{
		android.util.Log.i("MiCommplatform", "miPay order " + sOrderID + " of " + iMoney + " for app "
				+ (_appInfo == null ? "(not initialised)" : _appInfo.getAppId()) + ": no payment service");
		return PAY_FAILED;
	}
}
