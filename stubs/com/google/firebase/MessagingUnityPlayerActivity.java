// Stand-in for the Unity host's Firebase messaging activity, which this machine lacks:
// the solbetra notifications open it by name. It shows nothing.
package com.google.firebase;

import android.app.Activity;

public class MessagingUnityPlayerActivity extends Activity
{
}
