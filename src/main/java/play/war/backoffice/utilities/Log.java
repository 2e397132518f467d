/*
 * Sends backoffice messages to the Android debug log under tag backoffice.
 */
package play.war.backoffice.utilities;

public class Log
{
	private static final String	TAG	= "backoffice";

	public static void log(String message)
	{
		android.util.Log.d(TAG, message);
	}
}
