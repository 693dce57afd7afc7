/*
 * Each public call of the single WebAPI instance runs on a new thread: request signs and sends a
 * GET and parses the JSON answer, or gives null, and the call packs the result into a Bundle that
 * deliver copies to every registered Handler. Handlers registered after an answer is delivered
 * never see that answer. consumeConfirmByDYID, updateAppState and gameOpenOrClose only send, and
 * their answers are dropped. GetAmountListFromWeb writes GlobalInfo directly. The file-date calls
 * need clientStart to have stored a Context before ReadFileDate can find the saved dates.
 */
package com.belbevo.androidtool;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belbevo.gamezone2.AsyncTask.DownloadCommon;
import com.belbevo.gamezone2.info.GlobalInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lobby web server's API, for the lobby (Logo) and its service (DYService).
 * A call is a GET of Config.LOBBY_API + "/<call>?" + query + "&sign=" + md5(the query's values in order + MD5_SIGN_KEY),
 * made on its own thread; the server answers JSON whose "status" is 100 when it went well.
 * The answer goes, under the call's what code, to every handler given to setContentHandler: the lobby and the
 * service each give theirs to this one instance.
 */
public class WebAPI
{
	/**
	 * Copied from Config once, when the class loads; request appends it to the signed values.
	 */
	public static String MD5_SIGN_KEY = Config.MD5_SIGN_KEY;
	public static int GAME_OPEN = 1;
	/**
	 * Instance fields, not static; they are the iState values for updateAppState.
	 */
	public int UpdateAPPState_OPEN = 1;
	public int UpdateAPPState_CLOSE = 0;

	/**
	 * The what codes of the messages that deliver sends; a handler tells the answers apart by
	 * msg.what.
	 */
	public static int LOBBY_KEEP_ALIVE = 100;
	public static int CONSUME = 101;
	public static int USER_GETAUTH_SESSION_TICKET = 103;
	public static int COMMIT_USER_GAME_ACHIEVEMENT = 104;
	public static int USER_HOLD_GAME_ACHIEVEMENT_LIST = 105;
	public static int WEBCONTENTBACK = 106;
	public static int CHECKLASTMODIFIED = 107;
	public static int LOBBY_KEEPALIVE_SINGLETHREAD = 108;
	public static int GET_MIPAY_PARAM = 109;
	public static int GET_ALIPAY_PARM = 110;

	/** the status a handler gets when the server could not be reached or gave no JSON */
	private static final int STATUS_NO_ANSWER = -1;
	/** keeps, per local file path, the Last-Modified date of its URL when it was last fetched */
	private static final String FILE_DATE_NAME = "FileDate.json";

	/**
	 * Created on first use by getInstance and never replaced.
	 */
	private static WebAPI _instance = null;

	/**
	 * Written by setContentHandler on the caller's thread and read by deliver on worker threads;
	 * iteration walks a snapshot, so adding a handler during a delivery does not disturb the loop.
	 */
	private final List<Handler> _alHandler = new CopyOnWriteArrayList<Handler>();
	/**
	 * Null until clientStart, and ReadFileDate gives an empty object while it is null.
	 */
	private Context _context = null;

	/**
	 * Synchronized so two threads that arrive before the first creation still share one instance.
	 */
	public static synchronized WebAPI getInstance()
	{
		if (_instance == null)
		{
			_instance = new WebAPI();
		}
		return _instance;
	}

	/** adds a handler that gets every answer from now on */
	public void setContentHandler(Handler handler)
	{
		// contains compares with equals, so registering the same handler twice still gives it each
		// answer once.
		if (!_alHandler.contains(handler))
		{
			_alHandler.add(handler);
		}
	}

	/** the lobby client has started: keeps the application, whose files folder holds the saved file dates */
	public void clientStart(Context c)
	{
		// Keeps the application context, which lives as long as the process, rather than c itself.
		_context = c.getApplicationContext();
	}

	/** the account's balance ("LobbyAlive": status, dypoint, dirtyflags, rewardpoint), and keeps the sign-in alive */
	public void lobbyKeepAlive(Context c, final String sDyID, final String sToken)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				Bundle bundle = new Bundle();
				// answerOrFailure keeps "LobbyAlive" always JSON with a status: with no answer it
				// is {"status":-1}.
				bundle.putString("LobbyAlive", answerOrFailure(request("lobbyKeepAlive", "dyid", sDyID, "token", sToken)));
				deliver(LOBBY_KEEP_ALIVE, bundle);
			}
		}.start();
	}

	/** the balance, carried back ("LobbySingle") with the trade that waits for it, so the lobby can decide to consume */
	public void lobbyKeepAliveSingleThread(final String sDyID, final String sToken, final String sTradeID, final String sTotalFee,
			final String sGameServerURL, final String sItemID, final String sItemName, final String sQuantity)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// The same server call as lobbyKeepAlive, answered under another what code so the
				// trade's data travels with the balance.
				JSONObject obj = request("lobbyKeepAlive", "dyid", sDyID, "token", sToken);
				JSONObject objSingle = new JSONObject();
				try
				{
					// Status is kept as text: "-1" with no answer, otherwise the server's value;
					// dypoint falls back to "0".
					objSingle.put("status", obj == null ? String.valueOf(STATUS_NO_ANSWER) : obj.optString("status"));
					objSingle.put("dypoint", obj == null ? "0" : obj.optString("dypoint", "0"));
					objSingle.put("TotalFee", sTotalFee);
					objSingle.put("GameServerURL", sGameServerURL);
					objSingle.put("ItemName", sItemName);
					objSingle.put("ItemID", sItemID);
					objSingle.put("Quantity", sQuantity);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				Bundle bundle = new Bundle();
				bundle.putString("LobbySingle", objSingle.toString());
				// TradeID travels beside the JSON, not inside it.
				bundle.putString("TradeID", sTradeID);
				deliver(LOBBY_KEEPALIVE_SINGLETHREAD, bundle);
			}
		}.start();
	}

	/** buys a game's item with the lobby account's coins */
	public void consume(String sGameID, String sType, String sGameServerURL, String sTradeID, String sTotalFee, String sItemID, String sItemName, String sQuantity)
	{
		// DyID and Token are read from GlobalInfo on the caller's thread at call time.
		consumeByDYID(sGameID, sType, sGameServerURL, sTradeID, sTotalFee, sItemID, sItemName, sQuantity,
				GlobalInfo.getInstance().DyID, GlobalInfo.getInstance().Token);
	}

	/**
	 * buys a game's item with the account's coins: the server holds the total fee until the trade is confirmed
	 * ("consume": status, tradeid, totalfee, itemid, itemname, quantity); without an answer the game's result line
	 * comes under "consume error".
	 */
	public void consumeByDYID(final String sGameID, final String sType, final String sGameServerURL, final String sTradeID,
			final String sTotalFee, final String sItemID, final String sItemName, final String sQuantity, final String sDyID, final String sToken)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// The values are signed in this order, so moving a pair changes the sign the
				// server receives.
				JSONObject obj = request("consume", "dyid", sDyID, "token", sToken, "gameid", sGameID, "type", sType,
						"gameserverurl", sGameServerURL, "tradeid", sTradeID, "totalfee", sTotalFee, "itemid", sItemID,
						"itemname", sItemName, "quantity", sQuantity);
				Bundle bundle = new Bundle();
				if (obj == null)
				{
					// -204: no usable web answer, as the service reports without a network
					bundle.putString("consume error", "BUY_ITEM_DY_RESULT\tSTATUS:-204\tTRADE_ID:" + sTradeID);
				}
				else
				{
					// The server's whole answer as text, whatever its status.
					bundle.putString("consume", obj.toString());
				}
				deliver(CONSUME, bundle);
			}
		}.start();
	}

	/** ends the lobby account's trade: "S" settles it, "F" gives the held coins back */
	public void consumeConfirm(String sTradeID, String sResult)
	{
		consumeConfirmByDYID(sTradeID, sResult, GlobalInfo.getInstance().DyID, GlobalInfo.getInstance().Token);
	}

	/** ends the account's trade: "S" settles it, "F" gives the held coins back (no handler waits for it) */
	public void consumeConfirmByDYID(final String sTradeID, final String sResult, final String sDyID, final String sToken)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// The answer is thrown away; a failure is only logged inside request.
				request("consumeConfirm", "dyid", sDyID, "token", sToken, "tradeid", sTradeID, "result", sResult);
			}
		}.start();
	}

	/** tells the server the account's game opened (UpdateAPPState_OPEN) or closed (UpdateAPPState_CLOSE) */
	public void updateAppState(final String sDyID, final String sGameID, final String sToken, final int iState)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// iState goes as decimal text, e.g. UpdateAPPState_OPEN gives "1".
				request("updateAppState", "dyid", sDyID, "gameid", sGameID, "token", sToken, "state", String.valueOf(iState));
			}
		}.start();
	}

	/** tells the server a user opened (GAME_OPEN) or closed a game */
	public void gameOpenOrClose(final String sGameID, final String sUserID, final int iState)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				request("gameOpenOrClose", "gameid", sGameID, "userid", sUserID, "state", String.valueOf(iState));
			}
		}.start();
	}

	/** a session ticket of the lobby account for the game being played */
	public void userGetAuthSessionTicket()
	{
		// The game being played (nowplayinggame) is the ticket's game id.
		userGetAuthSessionTicketByDYID(GlobalInfo.getInstance().DyID, GlobalInfo.getInstance().Token, GlobalInfo.getInstance().nowplayinggame);
	}

	/** a session ticket of the account for the game ("SessionTicket": status, ticket, dyid) */
	public void userGetAuthSessionTicketByDYID(final String sDyID, final String sToken, final String sGameID)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				Bundle bundle = new Bundle();
				bundle.putString("SessionTicket", answerOrFailure(request("userGetAuthSessionTicket", "dyid", sDyID, "token", sToken, "gameid", sGameID)));
				deliver(USER_GETAUTH_SESSION_TICKET, bundle);
			}
		}.start();
	}

	/**
	 * commits the achievements of the game's COMMIT_ACHIEVE line (its "AC_ID_LIST:" cell, ids separated by ",").
	 * The handlers put the status into the game's line, where 0 means done, so the server's 100 becomes 0.
	 */
	public void commitUserGameAchievement(final String sDyID, final String sGameID, final String sToken, final String sMessage)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				String sIDs = "";
				// The limit -1 keeps empty cells; a later AC_ID_LIST cell overrides an earlier
				// one, and with none an empty list is sent. E.g. "X\tAC_ID_LIST:3,7" sends "3,7".
				for (String sCell : sMessage.split("\t", -1))
				{
					if (sCell.startsWith("AC_ID_LIST:"))
					{
						sIDs = sCell.substring("AC_ID_LIST:".length());
					}
				}
				JSONObject obj = request("commitUserGameAchievement", "dyid", sDyID, "gameid", sGameID, "token", sToken, "ac_id_list", sIDs);
				Bundle bundle = new Bundle();
				bundle.putInt("commitUserGameAchievement", gameStatus(obj));
				// The bare ids, without the "AC_ID_LIST:" prefix, are handed back with the status.
				bundle.putString("AC_ID_LIST", sIDs);
				deliver(COMMIT_USER_GAME_ACHIEVEMENT, bundle);
			}
		}.start();
	}

	/** the achievements the account holds in the game, as the game's "AC_ID_LIST:" cell (status as in commit) */
	public void userHoldGameAchievementList(final String sDyID, final String sGameID, final String sToken)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				JSONObject obj = request("userHoldGameAchievementList", "dyid", sDyID, "gameid", sGameID, "token", sToken);
				Bundle bundle = new Bundle();
				bundle.putInt("userHoldGameAchievementList", gameStatus(obj));
				// The prefix is added back so the cell drops into the game's line; with no answer
				// it is just "AC_ID_LIST:".
				bundle.putString("AC_ID_LIST", "AC_ID_LIST:" + (obj == null ? "" : obj.optString("ac_id_list")));
				deliver(USER_HOLD_GAME_ACHIEVEMENT_LIST, bundle);
			}
		}.start();
	}

	/** the saved dates (local file path -> Last-Modified of its URL in ms); empty before clientStart or any save */
	public JSONObject ReadFileDate()
	{
		if (_context != null)
		{
			File f = new File(_context.getFilesDir(), FILE_DATE_NAME);
			if (f.exists())
			{
				try
				{
					// readText closes the stream; a read error or text that is not JSON is logged,
					// and the method then returns an empty object.
					return new JSONObject(readText(new FileInputStream(f)));
				}
				catch (Exception e)
				{
					LogManager.ErrorLog(getClass(), "ReadFileDate , " + e);
				}
			}
		}
		return new JSONObject();
	}

	/** saves lUrlDate as the date of sFilePath, with the other saved dates */
	public void WriteDateToJSONFile(Context c, JSONObject dates, String sFilePath, long lUrlDate)
	{
		try
		{
			// put changes the caller's object, and the whole object is then written over the file,
			// so the caller should pass what ReadFileDate returned or every other saved path is
			// lost.
			dates.put(sFilePath, lUrlDate);
			OutputStream os = new FileOutputStream(new File(c.getFilesDir(), FILE_DATE_NAME));
			try
			{
				os.write(dates.toString().getBytes("UTF-8"));
			}
			finally
			{
				os.close();
			}
		}
		catch (Exception e)
		{
			LogManager.ErrorLog(getClass(), "WriteDateToJSONFile , " + e);
		}
	}

	/**
	 * compares the Last-Modified of sUrl with the date saved for sFilePath: status 0 with "NeedModifi" (they differ)
	 * and "urldate", or status -1 with "Error" and the saved date as "urldate" when the URL gives no date.
	 */
	public void CheckandCompareLastModified(final String sFilePath, final String sUrl)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// A path never saved reads as 0, so any dated URL counts as changed for it.
				long lSaved = ReadFileDate().optLong(sFilePath, 0);
				Bundle bundle = new Bundle();
				bundle.putString("Filepath", sFilePath);
				try
				{
					HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
					// HEAD asks for the headers only; nothing of the file is downloaded.
					conn.setRequestMethod("HEAD");
					conn.setConnectTimeout(20 * 1000);
					conn.setReadTimeout(20 * 1000);
					// getResponseCode sends the request; getLastModified is 0 when the header is
					// missing.
					int iCode = conn.getResponseCode();
					long lUrlDate = conn.getLastModified();
					conn.disconnect();
					// A code other than 200, a missing date, a malformed URL or a timeout all end
					// in the IOException handler below.
					if (iCode != HttpURLConnection.HTTP_OK || lUrlDate == 0)
					{
						throw new IOException("HTTP " + iCode + ", Last-Modified " + lUrlDate + " for " + sUrl);
					}
					bundle.putInt("status", 0);
					bundle.putLong("urldate", lUrlDate);
					// Only inequality is tested: saved 1000 with URL 1000 gives false, URL 2000 or
					// 500 gives true.
					bundle.putBoolean("NeedModifi", lUrlDate != lSaved);
				}
				catch (IOException e)
				{
					bundle.putInt("status", -1);
					bundle.putString("Error", e.toString());
					// With no URL date, the saved date is sent back, 0 when the path has none.
					bundle.putLong("urldate", lSaved);
				}
				deliver(CHECKLASTMODIFIED, bundle);
			}
		}.start();
	}

	/** fills GlobalInfo.AmountList with the OEM's coin rate, then its three prices */
	public void GetAmountListFromWeb()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				JSONObject obj = request("getAmountList", "oem", Config.OEM_CODE);
				// With no answer or a status other than 100, AmountList keeps whatever it held.
				if (obj == null || obj.optInt("status") != 100)
				{
					return;
				}
				List<String> alAmount = new ArrayList<String>();
				// Index 0 is the rate; every entry of "amounts" follows in the server's order, and
				// without that array the list holds the rate alone.
				alAmount.add(obj.optString("rate"));
				JSONArray aPrices = obj.optJSONArray("amounts");
				for (int i = 0; aPrices != null && i < aPrices.length(); i++)
				{
					alAmount.add(aPrices.optString(i));
				}
				// Assigned only after the list is complete.
				GlobalInfo.getInstance().AmountList = alAmount;
			}
		}.start();
	}

	/** a Xiaomi pay order for the lobby account's TV charge (status 100 = ok, orderid, productname, money) */
	public void getMIpayParam(Activity act, final int iMoney, final int iDevice, final String sDesc)
	{
		// Read on the caller's thread at call time, so a later sign-in does not change this order.
		final String sDyID = GlobalInfo.getInstance().DyID;
		final String sToken = GlobalInfo.getInstance().Token;
		new Thread()
		{
			@Override
			public void run()
			{
				JSONObject obj = request("getMIpayParam", "dyid", sDyID, "token", sToken, "money", String.valueOf(iMoney), "desc", sDesc);
				Bundle bundle = new Bundle();
				// -1 with no answer, else the server's status; the order fields are added only
				// when there is an answer.
				bundle.putInt("getMIpayParam", obj == null ? STATUS_NO_ANSWER : obj.optInt("status"));
				// iDevice is handed back unchanged so the handler knows which device asked.
				bundle.putInt("Device", iDevice);
				if (obj != null)
				{
					bundle.putString("orderid", obj.optString("orderid"));
					bundle.putString("productname", obj.optString("productname"));
					bundle.putInt("money", obj.optInt("money"));
				}
				deliver(GET_MIPAY_PARAM, bundle);
			}
		}.start();
	}

	/** an Alipay order and its sign for the lobby account's TV charge (status 100 = ok, order, sign) */
	public void getALiParam(Activity act, final int iMoney, final int iDevice, final String sType, final String sDesc)
	{
		final String sDyID = GlobalInfo.getInstance().DyID;
		final String sToken = GlobalInfo.getInstance().Token;
		new Thread()
		{
			@Override
			public void run()
			{
				JSONObject obj = request("getAliPayParam", "dyid", sDyID, "token", sToken, "money", String.valueOf(iMoney), "type", sType, "desc", sDesc);
				Bundle bundle = new Bundle();
				bundle.putInt("getAliPayParam", obj == null ? STATUS_NO_ANSWER : obj.optInt("status"));
				bundle.putInt("Device", iDevice);
				if (obj != null)
				{
					bundle.putString("order", obj.optString("order"));
					bundle.putString("sign", obj.optString("sign"));
				}
				deliver(GET_ALIPAY_PARM, bundle);
			}
		}.start();
	}

	/**
	 * GETs Config.LOBBY_API + "/" + sCall with the name/value pairs aNameValue and their sign;
	 * returns the JSON answer, or null (logged) when there is none.
	 */
	private JSONObject request(String sCall, String... aNameValue)
	{
		try
		{
			StringBuilder sbQuery = new StringBuilder();
			StringBuilder sbValues = new StringBuilder();
			// Even slots are names and odd slots their values; only the raw values are signed, in
			// order. E.g. ("dyid","7","token","ab") gives "dyid=7&token=ab&sign=" + md5("7ab" +
			// MD5_SIGN_KEY). An odd count throws, and the call then returns null.
			for (int i = 0; i < aNameValue.length; i += 2)
			{
				// Form encoding, e.g. a space becomes "+", while the signed text keeps the value
				// as given.
				sbQuery.append(aNameValue[i]).append('=').append(URLEncoder.encode(aNameValue[i + 1], "UTF-8")).append('&');
				sbValues.append(aNameValue[i + 1]);
			}
			// The loop leaves a trailing '&', so sign follows straight on.
			sbQuery.append("sign=").append(Tool.md5(sbValues + MD5_SIGN_KEY));
			LogManager.Debug(getClass(), "WebAPI::" + sCall);
			// A network failure, a non-200 answer from getContent or a body that is not JSON all
			// end in the catch below.
			return new JSONObject(DownloadCommon.getContent(Config.LOBBY_API + "/" + sCall + "?" + sbQuery));
		}
		catch (Exception e)
		{
			LogManager.ErrorLog(getClass(), "WebAPI::" + sCall + " , " + e);
			return null;
		}
	}

	/** the answer's text, or {"status":-1} when there is no answer */
	private static String answerOrFailure(JSONObject obj)
	{
		// E.g. no answer gives the text {"status":-1}.
		return obj == null ? "{\"status\":" + STATUS_NO_ANSWER + "}" : obj.toString();
	}

	/** a server status as the game's lines carry it: 0 = done (server 100), else the server's code, -1 = no answer */
	private static int gameStatus(JSONObject obj)
	{
		if (obj == null)
		{
			return STATUS_NO_ANSWER;
		}
		int iStatus = obj.optInt("status");
		// E.g. 100 gives 0, and 205 stays 205.
		return iStatus == 100 ? 0 : iStatus;
	}

	/** hands a copy of the bundle, under iWhat, to every handler */
	private void deliver(int iWhat, Bundle bundle)
	{
		for (Handler handler : _alHandler)
		{
			// obtainMessage ties the message to that handler, so its handleMessage runs on the
			// handler's own thread.
			Message msg = handler.obtainMessage(iWhat);
			// Each handler gets its own copy, so one changing its data leaves the others'
			// untouched.
			msg.setData(new Bundle(bundle));
			handler.sendMessage(msg);
		}
	}

	private static String readText(InputStream is) throws IOException
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] aBuffer = new byte[4096];
			int iRead;
			while ((iRead = is.read(aBuffer)) > 0)
			{
				baos.write(aBuffer, 0, iRead);
			}
			// Decoded as UTF-8, the charset WriteDateToJSONFile writes in.
			return baos.toString("UTF-8");
		}
		finally
		{
			is.close();
		}
	}
}
