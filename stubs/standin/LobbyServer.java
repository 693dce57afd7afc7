// Stand-in for the lobby's web server (a game's server, with billing and sign-in; not the real one):
// a small HTTP server on 127.0.0.1 that serves files from a folder and answers the lobby API paths
// from in-memory state. The start and the tests run it and point the lobby's URLs at it.
// Billing answers unpaid: an account has 0 coins (and 0 reward points) unless the start or a test sets them, and pay
// orders are never paid.
package standin;

import com.belbevo.androidtool.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LobbyServer
{
	private final HttpServer server;
	private final File root;

	private LobbyServer(File root) throws IOException
	{
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** serves the files under root, and the API under /api/ */
	public static LobbyServer start(File root) throws IOException
	{
		return new LobbyServer(root);
	}

	/** the address of a path on this server, e.g. url("files/") */
	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/api/"))
			{
				api(ex, path.substring("/api/".length()));
			}
			else
			{
				file(ex, path.substring(1));
			}
		}
		finally
		{
			ex.close();
		}
	}

	private void file(HttpExchange ex, String path) throws IOException
	{
		File f = new File(root, path);
		if (!f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath()))
		{
			send(ex, 404, new byte[0]);
			return;
		}
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		ex.getResponseHeaders().set("Last-Modified", fmt.format(new Date(f.lastModified())));
		byte[] body = Files.readAllBytes(f.toPath());
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.matches("bytes=\\d+-"))
		{
			send(ex, 200, body);
			return;
		}
		// a resumed download, "bytes=N-": only the bytes from N on
		int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
		if (from >= body.length)
		{
			ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			send(ex, 416, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		send(ex, 206, Arrays.copyOfRange(body, from, body.length));
	}

	/** the lobby's account: its ids, its coins and the coins held by trades not yet confirmed */
	public static class Account
	{
		public final String dyid;
		public final String token;
		final String passwdMd5;
		long balance = 0;
		long held = 0;
		long rewardPoint = 0;

		Account(String passwdMd5, String dyid, String token)
		{
			this.passwdMd5 = passwdMd5;
			this.dyid = dyid;
			this.token = token;
		}
	}

	/** a purchase with coins: consume holds the fee, consumeConfirm settles ("S") or gives it back ("F") */
	private static class Trade
	{
		final long fee;
		String state = "held";

		Trade(long fee)
		{
			this.fee = fee;
		}
	}

	// status codes of the answers
	private static final int OK = 100;
	private static final int BAD_SIGN = 101;
	private static final int BAD_ACCOUNT = 102;
	private static final int SIGN_IN_REFUSED = 103;
	private static final int NO_TRADE = 104;
	private static final int BAD_PARAMETER = 105;
	private static final int TOO_LITTLE_BALANCE = 113;

	private static final List<String> CALLS = Arrays.asList("lobbySignIn", "getAmountList", "gameOpenOrClose", "lobbyKeepAlive",
			"consume", "consumeConfirm", "updateAppState", "userGetAuthSessionTicket", "commitUserGameAchievement",
			"userHoldGameAchievementList", "getMIpayParam", "getAliPayParam", "lobbyNoticeToCallBack");

	private final Map<String, Account> accountsByDyid = new HashMap<String, Account>();
	private final Map<String, Account> accountsByName = new HashMap<String, Account>();
	private final Map<String, Trade> trades = new HashMap<String, Trade>();               // dyid \t tradeid
	private final Map<String, String> tickets = new HashMap<String, String>();            // ticket -> dyid \t gameid
	private final Map<String, Set<String>> achievements = new HashMap<String, Set<String>>(); // dyid \t gameid
	private final Map<String, String> appStates = new HashMap<String, String>();          // dyid -> gameid \t state
	private final Map<String, String> gameStates = new HashMap<String, String>();         // userid -> gameid \t state
	private final Map<String, String> orders = new HashMap<String, String>();             // pay order -> dyid \t money (never paid)
	private final List<String> notices = new ArrayList<String>();                         // dyid \t gameid \t tradeid
	private final List<String> amounts = new ArrayList<String>();                         // rate, then prices
	private final SecureRandom random = new SecureRandom();
	private int lastId = 100000;

	/** an account that can sign in with username and password; its balance is 0 coins */
	public synchronized Account registerAccount(String username, String password)
	{
		lastId++;
		Account account = new Account(md5(password), "DY" + lastId, newSecret());
		accountsByDyid.put(account.dyid, account);
		accountsByName.put(username, account);
		return account;
	}

	public synchronized void setBalance(String dyid, long coins)
	{
		accountsByDyid.get(dyid).balance = coins;
	}

	public synchronized void setRewardPoint(String dyid, long points)
	{
		accountsByDyid.get(dyid).rewardPoint = points;
	}

	/** the account's coins, less only the trades that were settled */
	public synchronized long balance(String dyid)
	{
		return accountsByDyid.get(dyid).balance;
	}

	/** the coin rate and the prices that getAmountList answers; none until set */
	public synchronized void setAmountList(String rate, String... prices)
	{
		amounts.clear();
		amounts.add(rate);
		amounts.addAll(Arrays.asList(prices));
	}

	/** /api/v001/<call> and /api/v002/lobbySignIn; every call's values, in order, plus the sign key give its sign */
	private void api(HttpExchange ex, String path) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		JSONObject answer;
		synchronized (this)
		{
			try
			{
				answer = answer(path, params);
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
		if (answer == null)
		{
			send(ex, 404, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(ex, 200, answer.toString().getBytes("UTF-8"));
	}

	/** the answer to a call, from and to this server's state; null for an unknown path */
	private JSONObject answer(String path, Map<String, String> p) throws JSONException
	{
		String call = path.equals("v002/lobbySignIn") ? "lobbySignIn" : path.startsWith("v001/") ? path.substring(5) : "";
		if (!CALLS.contains(call))
		{
			return null;
		}
		JSONObject a = new JSONObject();
		StringBuilder values = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet())
		{
			if (!e.getKey().equals("sign"))
			{
				values.append(e.getValue());
			}
		}
		if (!md5(values + Config.MD5_SIGN_KEY).equals(p.get("sign")))
		{
			return a.put("status", BAD_SIGN);
		}
		if (call.equals("lobbySignIn"))
		{
			Account account = accountsByName.get(p.get("username"));
			if (account == null || !account.passwdMd5.equals(p.get("passwd")))
			{
				return a.put("status", SIGN_IN_REFUSED);
			}
			return a.put("status", OK).put("dyid", account.dyid).put("token", account.token);
		}
		if (call.equals("getAmountList"))
		{
			if (amounts.isEmpty())
			{
				return a.put("status", BAD_PARAMETER);
			}
			return a.put("status", OK).put("rate", amounts.get(0)).put("amounts", new JSONArray(amounts.subList(1, amounts.size())));
		}
		if (call.equals("gameOpenOrClose"))
		{
			if (!accountsByDyid.containsKey("DY" + p.get("userid")))
			{
				return a.put("status", BAD_ACCOUNT);
			}
			gameStates.put(p.get("userid"), p.get("gameid") + "\t" + p.get("state"));
			return a.put("status", OK);
		}
		// the other calls act for a signed-in account
		Account account = accountsByDyid.get(p.get("dyid"));
		if (account == null || !account.token.equals(p.get("token")))
		{
			return a.put("status", BAD_ACCOUNT);
		}
		String dyidGame = account.dyid + "\t" + p.get("gameid");
		try
		{
			switch (call)
			{
				case "lobbyKeepAlive":
					// dirty flags stay "0": nothing in the lobby acts on them
					return a.put("status", OK).put("dypoint", String.valueOf(account.balance - account.held))
							.put("dirtyflags", "0").put("rewardpoint", String.valueOf(account.rewardPoint));
				case "consume":
				{
					a.put("tradeid", p.get("tradeid"));
					long fee = Long.parseLong(p.get("totalfee"));
					if (fee <= 0)
					{
						return a.put("status", BAD_PARAMETER);
					}
					if (account.balance - account.held < fee)
					{
						return a.put("status", TOO_LITTLE_BALANCE);
					}
					account.held += fee;
					trades.put(account.dyid + "\t" + p.get("tradeid"), new Trade(fee));
					return a.put("status", OK).put("totalfee", p.get("totalfee")).put("itemid", p.get("itemid"))
							.put("itemname", p.get("itemname")).put("quantity", p.get("quantity"));
				}
				case "consumeConfirm":
				{
					Trade trade = trades.get(account.dyid + "\t" + p.get("tradeid"));
					String result = p.get("result");
					if (trade == null || !trade.state.equals("held") || !(result.equals("S") || result.equals("F")))
					{
						return a.put("status", NO_TRADE);
					}
					account.held -= trade.fee;
					if (result.equals("S"))
					{
						account.balance -= trade.fee;
					}
					trade.state = result;
					return a.put("status", OK);
				}
				case "updateAppState":
					appStates.put(account.dyid, p.get("gameid") + "\t" + p.get("state"));
					return a.put("status", OK);
				case "userGetAuthSessionTicket":
				{
					String ticket = newSecret();
					tickets.put(ticket, dyidGame);
					return a.put("status", OK).put("ticket", ticket).put("dyid", account.dyid);
				}
				case "commitUserGameAchievement":
				{
					Set<String> ids = achievements.computeIfAbsent(dyidGame, k -> new LinkedHashSet<String>());
					List<String> committed = new ArrayList<String>();
					for (String id : p.get("ac_id_list").split(","))
					{
						if (!id.isEmpty())
						{
							ids.add(id);
							committed.add(id);
						}
					}
					return a.put("status", OK).put("ac_id_list", String.join(",", committed));
				}
				case "userHoldGameAchievementList":
				{
					Set<String> ids = achievements.getOrDefault(dyidGame, new LinkedHashSet<String>());
					return a.put("status", OK).put("ac_id_list", String.join(",", ids));
				}
				case "getMIpayParam":
				{
					int money = Integer.parseInt(p.get("money"));
					String orderid = "MI" + newSecret().substring(0, 16);
					orders.put(orderid, account.dyid + "\t" + money);
					return a.put("status", OK).put("orderid", orderid).put("productname", p.get("desc")).put("money", money);
				}
				case "getAliPayParam":
				{
					int money = Integer.parseInt(p.get("money"));
					String order = "ALI" + newSecret().substring(0, 16);
					orders.put(order, account.dyid + "\t" + money);
					return a.put("status", OK).put("order", order).put("sign", md5(order + Config.MD5_SIGN_KEY));
				}
				case "lobbyNoticeToCallBack":
					notices.add(dyidGame + "\t" + p.get("tradeid"));
					return a.put("status", OK);
				default:
					return null;
			}
		}
		catch (NumberFormatException | NullPointerException e)
		{
			return a.put("status", BAD_PARAMETER);
		}
	}

	private String newSecret()
	{
		return md5(Long.toString(random.nextLong()));
	}

	/** lowercase hex MD5 of the string's bytes, the lobby's sign rule */
	private static String md5(String s)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes()))
			{
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void send(HttpExchange ex, int status, byte[] body) throws IOException
	{
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0)
		{
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(body);
			}
		}
	}
}
