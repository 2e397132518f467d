// Stand-in for Unity's player activity, which the Unity host supplies and this machine lacks:
// the fenbenia notifications open it by name. It shows nothing.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
