package play.war.backoffice.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import play.war.backoffice.utilities.Log;

/**
 * The support page in a WebView. The page posts its actions as JSON text to postMessage of the
 * JavaScript object SupportJSLogic; they reach the listener, parsed, on the main thread.
 */
public class SupportJSLogic
{
	public interface ActivityActionListener
	{
		void OnActivityAction(JSONObject json);
	}

	private final Handler			mainHandler	= new Handler(Looper.getMainLooper());
	private WebView					webView;
	private ActivityActionListener	activityActionListener;

	public SupportJSLogic(Context context, String url)
	{
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, "SupportJSLogic");
		webView.loadUrl(url);
	}

	public void setOnActivityActionListener(ActivityActionListener listener)
	{
		activityActionListener = listener;
	}

	public WebView getWebView()
	{
		return webView;
	}

	public void invokeJS(String function)
	{
		webView.evaluateJavascript(function + "()", null);
	}

	@JavascriptInterface
	public void postMessage(final String message)
	{
		mainHandler.post(new Runnable()
			{
				public void run()
				{
					try
					{
						if (activityActionListener != null)
							activityActionListener.OnActivityAction(new JSONObject(message));
					}
					catch (Exception e)
					{
						Log.log("[SupportJSLogic][postMessage] Error: " + e.getMessage());
					}
				}
			});
	}
}
