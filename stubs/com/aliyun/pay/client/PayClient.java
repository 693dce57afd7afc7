// Stand-in for the Aliyun (YunOS) pay client (billing; not Aliyun's code): this build has no payment service,
// so every payment comes back unpaid, with the reason as its feedback.
package com.aliyun.pay.client;

import android.content.Context;
import android.os.Bundle;

public class PayClient
{
	/** pays the signed order through the provider named in extras ("provider") */
	public YunOSPayResult YunPay(Context c, String sOrder, String sSign, Bundle extras)
	{
		return new YunOSPayResult(false, "no " + extras.getString("provider") + " payment service for order " + sOrder);
	}
}
