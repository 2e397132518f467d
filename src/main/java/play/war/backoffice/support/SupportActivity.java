/*
 * Full-screen activity that hosts the support script's web view and relays its lifecycle and close
 * requests. The view can be handed over before or after onCreate: setSupportJSLogic adds it at
 * once if the layout exists, otherwise requireAddWebView defers adding it to onCreate.
 */
package play.war.backoffice.support;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import play.war.backoffice.utilities.Log;

public class SupportActivity extends Activity implements SupportJSLogic.ActivityActionListener
{
	private boolean			requireAddWebView;
	private SupportJSLogic	supportJSLogic;
	private RelativeLayout	layout;
	/**
	 * Skips the first onResume, which follows creation, so screenResume is sent only when
	 * returning from a pause.
	 */
	private boolean			isFirstResume	= true;

	public void setSupportJSLogic(SupportJSLogic supportJSLogic)
	{

		this.supportJSLogic = supportJSLogic;
		supportJSLogic.setOnActivityActionListener(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		if (layout != null)
		{
			layout.addView(supportJSLogic.getWebView(), params);
			requireAddWebView = false;
		}
		else
		{
			requireAddWebView = true;
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.parseColor("#FAFAFA"));
		setContentView(layout);

		if (requireAddWebView)
		{
			requireAddWebView = false;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layout.addView(supportJSLogic.getWebView(), params);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (isFirstResume)
		{
			isFirstResume = false;
			return;
		}

		supportJSLogic.invokeJS("screenResume");

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// supportJSLogic must be set before the first pause.
		supportJSLogic.invokeJS("screenPause");
	}

	/**
	 * closeWindow finishes the activity, contactUs is accepted with no action, and any other
	 * operation is logged; a JSON without an operation is ignored.
	 */
	@Override
	public void OnActivityAction(JSONObject json)
	{
		try
		{
			if (!json.has("operation"))
				return;

			String operation = json.getString("operation");

			switch (operation)
			{
				case "closeWindow":
					finish();
					break;

				case "contactUs":
					// no action
					break;

				default:
					Log.log("Unsupport operation: " + operation);
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
