/*
 * Holds process-wide static settings that the lobby classes read and write; the lobby URLs and
 * codes start empty or at defaults and are filled in at runtime before the network code uses them.
 */
package com.belbevo.androidtool;

/**
 * Settings shared by the lobby, its service and the download tasks.
 * The lobby URLs are handed in by Unity through InitJarValue; they start empty.
 */
public class Config
{
	public static String LOGTag = "dygamezone";

	// set by Unity through InitQRCode
	public static String OEM_CODE = "000";
	public static String LANG_CODE = "";

	// set by Unity through InitJarValue
	public static String LOBBY_API = "";
	public static String BASE_URL_GAME_APK = "";
	public static String LOBBY_OLDAPI = "";
	/**
	 * Utility appends the file name with no separator, so this value must end with its own; with
	 * OEM_CODE 000 and an empty LANG_CODE the file asked for is gamezone_000_.json.
	 */
	public static String LOBBYUPDATEURL = "";
	public static boolean LOBBY_API_ISSTD = false;
	// follows LOBBY_API: InitJarValue sets it, callers append "dyid=...&sign=..."
	public static String URL_LOBBY_NOTICE_TO_CALLBACK = "";

	// the folder of the lobby web server that holds each device model's OEM code (DownloadCheckOemJar)
	public static String URL_CHECK_OEM = "http://app.host.example/oem/";

	public static boolean LOBBY_CANDOGAMEDOWNLOAD = true;
	public static boolean LOBBY_NETABLE = true;
	public static String Lobby_Device_Name = "";

	public static String MD5_SIGN_KEY = "YOUR_MD5_SIGN_KEY";

	// the files a complete game module folder holds (each name is matched with String.contains)
	public static String[] Modulelist = {"config.txt", "ver_", "keymap.txt", "layout.txt", "background.png", "button.png", "icon.png"};

	public static int SETTED_DEVICES_NUM = 4;
	public static boolean SHOW_QRCODE_DETAIL = false;
	public static String SINGLE_INSTANCE_NAME = "com.belbevo.gamezone2.lobby";

	// the TV's own hotspot
	public static String sHotSpot_prefix = "GameZone_";
	public static String SSID = "";
	/**
	 * ConnectMobileHotspot also uses this as the password when joining a phone's hotspot, so
	 * phones must use this same key.
	 */
	public static String AP_KEY = "gamezone";

	// when set, replaces the last IP of the QR code
	public static String sIPForTest = "";

	public static String TOAST_RES_PATH = "";
	public static String TclMaketName = "";
	public static String This_time_install_apk_path = "";
}
