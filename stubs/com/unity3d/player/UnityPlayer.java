// Stand-in for Unity's player class, which a Unity game brings at run time. It holds only what
// the plug-in uses, so that the plug-in builds and its tests run; the packaged jar leaves it out.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	/** The activity the game runs in; the plug-in opens its dialog on it. */
	public static Activity currentActivity;
}
