package com.quatato.androidkeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays Unity's part and the input method's part around the plug-in under Robolectric: the game
 * calls the statics from a thread of its own, and the input method connects to the keyboard's
 * field and sends it the player's keys.
 */
public final class Player
{
	private Player()
	{
	}

	/** Builds the activity the game runs in and hands it to the plug-in. */
	public static void startGame()
	{
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
	}

	/** Makes a call from the game's thread, then lets Android's main thread run what it posted. */
	public static void game( Runnable call )
	{
		Thread gameThread = new Thread( call );
		gameThread.start();
		try
		{
			gameThread.join();
		}
		catch ( InterruptedException e )
		{
			throw new AssertionError( e );
		}
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Closes from the game's thread a keyboard that may still show, as close needs a connection. */
	public static void endGame( Runnable close )
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		if ( dialog != null && dialog.isShowing() )
		{
			connect();
		}
		game( close );
	}

	/** The shown keyboard's field, once the input method has connected to it. */
	public static EditText connect()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText field = (EditText) dialog.getCurrentFocus();
		field.onCreateInputConnection( new EditorInfo() );
		return field;
	}

	/** Types characters, such as an emoji, in one event, as the input method sends them. */
	public static void type( View field, String characters )
	{
		field.dispatchKeyEvent( new KeyEvent( SystemClock.uptimeMillis(), characters, KeyCharacterMap.VIRTUAL_KEYBOARD, 0 ) );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Presses and releases a key on the field. */
	public static void press( View field, int keyCode )
	{
		field.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, keyCode ) );
		field.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, keyCode ) );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** A keyboard listener of the given type that only counts the times input is ended. */
	public static <T> T completionCounter( Class<T> listenerType, int[] completions )
	{
		return listenerType.cast( Proxy.newProxyInstance( listenerType.getClassLoader(), new Class<?>[] { listenerType },
				( proxy, method, args ) ->
				{
					if ( method.getName().equals( "onTextCompleted" ) )
					{
						completions[0]++;
					}
					return null;
				} ) );
	}

	/** Presses and releases Back, which reaches the field before the input method. */
	public static void back( View field )
	{
		field.dispatchKeyEventPreIme( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		field.dispatchKeyEventPreIme( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK ) );
		shadowOf( Looper.getMainLooper() ).idle();
	}
}
