/*
 * Keeps a downloaded support script up to date and drives the web view that runs it, opening the
 * FAQ or ticket screen on request. The constructor starts the cache and queues checkUpdates on a
 * single-thread executor. checkUpdates fetches a JSON descriptor, downloads the script through
 * JSLoadFile when its modified value is newer than the one stored in preferences, and then calls
 * start. start builds a SupportJSLogic over the local file and registers this object as its
 * loading listener. onWebViewLoaded sends the full arguments, sets jsLoaded and replays a show
 * request that came in earlier, and until then the show methods only record a pending flag and
 * call start themselves.
 */
package play.war.backoffice.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import play.war.backoffice.DeviceInfoHelper;
import play.war.backoffice.net.requests.TLSSocketFactory;
import play.war.backoffice.utilities.Configuration;
import play.war.backoffice.utilities.Log;
import play.war.backoffice.utilities.Utilities;

public class JSFAQMainLogic implements WebViewLoadingInterface
{
	/**
	 * Private store "mainLogicConfigs" that keeps the downloaded script's URL and its modified
	 * value between runs.
	 */
	private SharedPreferences	preferences;
	/**
	 * Single thread, so checkUpdates runs off the caller's thread; only the constructor submits
	 * work to it.
	 */
	private ExecutorService		service	= Executors.newSingleThreadExecutor();
	private Context				context;
	private SupportJSLogic		supportJSLogic;
	private DeviceInfoHelper	deviceInfoHelper;
	/**
	 * Set only in onWebViewLoaded, after "initialize" has been sent; until then show requests are
	 * deferred.
	 */
	private boolean				jsLoaded;
	/**
	 * Pending show requests that onWebViewLoaded replays; if both are set, only the FAQ is shown.
	 */
	private boolean				needShowFAQ;
	private boolean				needShowCreateTicket;
	/**
	 * Last values sent to the script; updateArguments compares against these so that only changed
	 * values are sent again.
	 */
	private String				gameUserId;
	private String				languageInGame;
	private String				facebookId;
	private String				facebookToken;
	private long				zenvetixId;
	/**
	 * Descriptor from the last successful requestJS, which loadFile reads for the modified value.
	 */
	private JSONObject			receivedJson;
	private int					delay		= 1;
	private boolean				isRetry;
	/**
	 * Time of the last show sent to the script, used to drop repeat requests within one second.
	 */
	private long				lastShowWindow;
	private String				appId;
	private boolean				started;

	public JSFAQMainLogic(Context context, DeviceInfoHelper deviceInfoHelper, String appId)
	{

		this.context = context;
		this.deviceInfoHelper = deviceInfoHelper;
		this.appId = appId;

		preferences = context.getSharedPreferences("mainLogicConfigs", Context.MODE_PRIVATE);

		JSCacheArticles.getInstance().setContext(context);

		// Both calls start background work and return at once, so the constructor does not wait
		// for the network.
		initCache();
		initialize();
	}

	/**
	 * False until start has created the SupportJSLogic, then defers to it.
	 */
	public boolean isReady()
	{
		if (supportJSLogic == null)
			return false;

		return supportJSLogic.isReady();
	}

	public void showFAQ()
	{
		try
		{
			long delta = System.currentTimeMillis() - lastShowWindow;

			// With abs, a timestamp up to a second in the future also counts as recent; e.g. a
			// second call 400 ms after the first gives delta 400 and is ignored.
			if (Math.abs(delta) < 1000)
			{
				Log.log("Ignore show FAQ");
				return;
			}

			if (jsLoaded)
			{
				// Pushes any changed user values first, so the screen opens with the current login
				// and language.
				updateArguments();
				lastShowWindow = System.currentTimeMillis();
				supportJSLogic.invokeJS("showFAQ");
			}
			else
			{
				// Remembered so that onWebViewLoaded opens the FAQ once loading ends; start may
				// find no file yet and then does nothing.
				needShowFAQ = true;
				start();
			}
		}
		catch (Exception e)
		{
			Log.log("[JSFAQMainLogic][showFAQ] Error: " + e.getMessage());
		}
	}

	/**
	 * Same flow as showFAQ with the same lastShowWindow, so a ticket request within a second of an
	 * FAQ request is also dropped.
	 */
	public void showCreateTicket()
	{
		try
		{
			long delta = System.currentTimeMillis() - lastShowWindow;

			if (Math.abs(delta) < 1000)
			{
				Log.log("Ignore showCreateTicket");
				return;
			}

			if (jsLoaded)
			{

				updateArguments();
				lastShowWindow = System.currentTimeMillis();
				supportJSLogic.invokeJS("showCreateTicket");
			}
			else
			{
				needShowCreateTicket = true;
				start();
			}
		}
		catch (Exception e)
		{
			Log.log("[JSFAQMainLogic][showCreateTicket] Error: " + e.getMessage());
		}
	}

	private void initCache()
	{
		try
		{
			new SupportCache(context).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initialize()
	{
		try
		{

			service.submit(new Runnable()
				{
					public void run()
					{
						checkUpdates();
					}

				});
		}
		catch (Exception e)
		{
			Log.log("[JSFAQMainLogic][initialize] Error: " + e.getMessage());
		}
	}

	/**
	 * Adds only values that are non-null and differ from the stored copies, and updates those
	 * copies as it goes; e.g. if only the token changed, it sends {"fbToken": ...}. With no keys
	 * added, nothing is sent.
	 */
	private void updateArguments()
	{

		try
		{
			JSONObject json = new JSONObject();

			String languageInGame = Configuration.getInstance().getLanguageInGame();

			if (languageInGame != null && !languageInGame.equals(this.languageInGame))
			{
				this.languageInGame = Configuration.getInstance().getLanguageInGame();
				json.put("languageInGame", this.languageInGame);
			}

			String facebookId = Configuration.getInstance().getFacebookId();

			if (facebookId != null && !facebookId.equals(this.facebookId))
			{
				this.facebookId = facebookId;
				json.put("fbid", this.facebookId);
			}

			String facebookToken = Configuration.getInstance().getFacebookToken();

			if (facebookToken != null && !facebookToken.equals(this.facebookToken))
			{
				this.facebookToken = facebookToken;
				json.put("fbToken", this.facebookToken);
			}

			String gameUserId = Configuration.getInstance().getGameUserId();

			if (gameUserId != null && !gameUserId.equals(this.gameUserId))
			{
				this.gameUserId = gameUserId;
				json.put("userId", this.gameUserId);
			}

			if (Utilities.keysCount(json) > 0)
				supportJSLogic.invokeJS("setArguments", json.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Sends the language alone, through a separate setLanguageInGame call, when it is non-null and
	 * differs from the stored value.
	 */
	private void updateLanguageInGame()
	{
		try
		{
			String languageInGame = Configuration.getInstance().getLanguageInGame();

			if (languageInGame != null && !languageInGame.equals(this.languageInGame))
			{
				this.languageInGame = Configuration.getInstance().getLanguageInGame();
				JSONObject json = new JSONObject();
				json.put("languageInGame", this.languageInGame);
				supportJSLogic.invokeJS("setLanguageInGame", json.toString());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * On each early return start is still called, so a script downloaded before is used; e.g.
	 * server modified 12 against a stored 10 downloads first, while 10 against 10 goes straight to
	 * start.
	 */
	private void checkUpdates()
	{

		try
		{
			JSONObject json = requestJS();

			if (json == null)
			{
				start();
				return;
			}

			// Kept for loadFile, which reads modified from it.
			receivedJson = json;

			if (!json.has("url") || !json.has("modified"))
			{
				Log.log("Warning! js info does't contain required fields");
				start();
				return;
			}

			String url = json.getString("url");

			if (url == null || url.length() == 0)
			{
				Log.log("Warning! Url field invalid");
				start();
				return;
			}

			// -1 when nothing is stored, so on the first run any non-negative server value counts
			// as newer.
			int lastModified = preferences.getInt("mainLogicModified", -1);

			if (!json.has("modified"))
			{
				Log.log("Warning! js info does't contain modified field");
				start();
				return;
			}

			if (json.getInt("modified") > lastModified)
			{
				loadFile(url);
			}
			else
			{
				start();
			}
		}
		catch (Exception e)
		{
			Log.log("[JSFAQMainLogic][initialize] Error: " + e.getMessage());
		}
	}

	/**
	 * The URL and modified value are stored only after JSLoadFile reports success, so a failed
	 * download keeps the lower stored value and the next check downloads again.
	 */
	private void loadFile(String url)
	{
		try
		{
			if (!JSLoadFile.loadFile(url, false))
			{
				Log.log("Can't load file from server");
				start();
				return;
			}

			int modified = 0;
			if (receivedJson.has("modified"))
			{
				modified = receivedJson.getInt("modified");
			}

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("mainLogicURL", url);
			editor.putInt("mainLogicModified", modified);
			// apply writes to disk in the background, but the in-memory values change at once, so
			// start reads the new URL.
			editor.apply();
			start();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean fileExist(String url)
	{
		if (url == null)
			return false;

		File file = new File(PathConverter.getInstance().urlToPath(url));
		return file.exists();
	}

	/**
	 * Plain GET with caches off; the whole body is parsed as one JSON object, and a non-200 status
	 * or any exception gives null.
	 */
	private JSONObject requestJS()
	{
		HttpURLConnection urlConnection = null;

		try
		{
			// On API 16 to 20 the default HTTPS socket factory is replaced process-wide by
			// TLSSocketFactory.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
			}

			URL url = new URL("https://api.support-backend.example/api/v4/support.js/");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("GET");
			int responseCode = urlConnection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				String inputLine;
				StringBuffer response = new StringBuffer();

				while ((inputLine = in.readLine()) != null)
				{
					response.append(inputLine);
				}

				in.close();

				return new JSONObject(response.toString());
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			Log.log("[JSFAQMainLogic][requestJS] Error: " + e.getMessage());
		}
		finally
		{
			// Runs on every path, including the returns inside try.
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return null;
	}

	private synchronized void start()
	{
		try
		{
			// Only the first call that finds the file does any work. Later calls return at once; a
			// call that found no file, such as a show before the first download ends, leaves it to the
			// next one. The worker thread and both show methods call it, so it is synchronized.
			if (started)
				return;

			started = true;

			String url = preferences.getString("mainLogicURL", null);

			if (!fileExist(url))
			{
				Log.log("[Support] Warning! Can't initialize support, file doesn't exist");
				started = false;
				return;
			}

			// Registering this object sends the web view's load events to onWebViewLoaded and
			// onWebViewReady.
			supportJSLogic = new SupportJSLogic(context, "file://" + PathConverter.getInstance().urlToPath(url), deviceInfoHelper);
			supportJSLogic.setOnWebViewLoadingListener(this);
			supportJSLogic.init();
		}
		catch (Exception e)
		{
			Log.log("[JSFAQMainLogic][start] Error: " + e.getMessage());
		}

	}

	/**
	 * Re-reads every user value from Configuration so the stored copies match the full initialize
	 * payload, and later updateArguments calls then send only changes. jsLoaded is set only after
	 * initialize is invoked, so no show call reaches the script before it.
	 */
	@Override
	public void onWebViewLoaded(String host, int error)
	{
		try
		{
			facebookId = Configuration.getInstance().getFacebookId();
			facebookToken = Configuration.getInstance().getFacebookToken();
			languageInGame = Configuration.getInstance().getLanguageInGame();
			gameUserId = Configuration.getInstance().getGameUserId();
			zenvetixId = Configuration.getInstance().getPreviousZenvetixId();
			Log.log("[JSFAQMainLogic][onWebViewLoaded][zenvetixId] = " + zenvetixId);

			JSONObject json = new JSONObject();
			json.put("appId", appId);
			json.put("userId", gameUserId);
			json.put("idfa", deviceInfoHelper.advertisingId());
			json.put("udid", deviceInfoHelper.deviceId());
			json.put("iuid", deviceInfoHelper.installUID());
			json.put("platform", deviceInfoHelper.platformId());
			json.put("timestamp", deviceInfoHelper.clientTimestamp());
			json.put("language", deviceInfoHelper.languageWithCountry());

			json.put("fbid", facebookId);
			json.put("fbToken", facebookToken);

			json.put("languageInGame", languageInGame);
			// Sent as a string, not as a number.
			json.put("ZenvetixId", String.valueOf(zenvetixId));

			supportJSLogic.invokeJS("initialize", json.toString());
			jsLoaded = true;

			Log.log("onWebViewLoaded");

			// A pending FAQ request takes priority over a pending ticket request, and only one of
			// them is shown.
			if (needShowFAQ)
			{
				lastShowWindow = System.currentTimeMillis();
				supportJSLogic.invokeJS("showFAQ");
			}
			else if (needShowCreateTicket)
			{
				lastShowWindow = System.currentTimeMillis();
				supportJSLogic.invokeJS("showCreateTicket");
			}
		}
		catch (Exception e)
		{
			Log.log("[JSFAQMainLogic][onWebViewLoaded] Error initialize");
		}

	}

	/**
	 * Only logs; all setup happens in onWebViewLoaded.
	 */
	@Override
	public void onWebViewReady(String host, int error)
	{
		Log.log("onWebViewReady");
	}
}
