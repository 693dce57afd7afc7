package com.belbevo.gamezone2;

// The service's binder: EntryPoint calls these on DYService.
interface IRemoteService
{
	int gzDevConnStart(int iPhoneDevSize, int iOtherDevSize, String sLobbyID, int iLangCode, String sDefaultModulePath, String OEM);
	void DevWriteMsg(String sMsg);
	void DevDisconnectAll();
	int DevGetPort(int devIndex);
	String DevGetPin(int devIndex);
	int LoadGameModule(String sModuleDir, String sGameID, String sGameName, String sDYID, String sToken);
	int UnloadGameModule();
	void callKeyAction(int iKey);
	void DevSetModuleInfo(String sInfo);
	void ConfLobbyName(String lobbyName);
	void ConfEnablePhoneBroadcast();
	void SetNoQRPinCode(String pin);
	void LobbyClose();
	void DevConnStop();
	void setGameItemList(String gameid, String packagename, String newgameid, String tclappid, String Modulepath, boolean IsServerVaild);
	void setDYIDToken(String sDYID, String sToken);
	int InitJarValue(String APIURL, String APPLOADURL, String APIOLDURL, boolean isSTD);
	void registerNetworkBoardcast();
	void unregisterNetworkBoardcast();
	void setKeyValue(String sKey, String sValue);
	int startKeepAlive();
	void stopKeepAlive();
	void doLogin(String sMessage);
	void CheckMobileConnect();
}
