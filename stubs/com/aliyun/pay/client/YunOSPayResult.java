// Stand-in for the Aliyun (YunOS) pay client's result (not Aliyun's code): paid or not, and why.
package com.aliyun.pay.client;

public class YunOSPayResult
{
	private final boolean _bPaid;
	private final String _sFeedback;

	YunOSPayResult(boolean bPaid, String sFeedback)
	{
		_bPaid = bPaid;
		_sFeedback = sFeedback;
	}

	public boolean getPayResult()
	{
		return _bPaid;
	}

	public String getPayFeedback()
	{
		return _sFeedback;
	}
}
