// Stand-in for the Xiaomi game-center SDK's sign-in listener (not Xiaomi's code).
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public interface OnLoginProcessListener
{
	/** resultCode 0 = signed in (accountInfo set), else failed (accountInfo null) */
	void finishLoginProcess(int resultCode, MiAccountInfo accountInfo);
}
