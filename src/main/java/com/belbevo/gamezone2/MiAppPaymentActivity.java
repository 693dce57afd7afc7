/*
 * Runs one Xiaomi payment from the extras it was started with and maps the SDK's int result to the
 * lobby's string code. It reports that code by broadcast together with the asking phone's number,
 * then finishes right after sending it.
 */
package com.belbevo.gamezone2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belbevo.androidtool.Config;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

/**
 * Pays a Xiaomi order for the lobby (Logo.MiPaySDK starts it with "orderid", "money", "DeviceNum" and "CpUserInfo"),
 * then tells the lobby the result with the broadcast "com.belbevo.gamezonejar.MiAppPaymentActivity":
 * String "msg" ("0" paid, "-1" not) and int "DeviceNum", the phone that asked for the charge.
 */
public class MiAppPaymentActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		int iDeviceNum = extras.getInt("DeviceNum");
		int iResult = MiCommplatform.getInstance().miPay(this, extras.getString("orderid"), extras.getInt("money"),
				extras.getString("CpUserInfo"));
		android.util.Log.i(Config.LOGTag, "MiAppPaymentActivity , device " + iDeviceNum + " , pay result " + iResult);

		Intent intent = new Intent("com.belbevo.gamezonejar.MiAppPaymentActivity");
		// Any result other than 0 is reported as "-1", so the lobby cannot tell one failure code
		// from another.
		intent.putExtra("msg", iResult == 0 ? "0" : "-1");
		intent.putExtra("DeviceNum", iDeviceNum);
		sendBroadcast(intent);
		finish();
	}
}
