package com.quatato.androidkeyboard;

import static com.quatato.androidkeyboard.Player.connect;
import static com.quatato.androidkeyboard.Player.game;
import static com.quatato.androidkeyboard.Player.press;
import static com.quatato.androidkeyboard.Player.startGame;

import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays a Unity game that opens each version of the keyboard with some text, lets
 * the player type and press Enter, and prints what the plug-in reports.
 * Run it with: mvn test -Dtest=KeyboardExample
 */
@RunWith( RobolectricTestRunner.class )
public class KeyboardExample
{
	@Test
	public void play()
	{
		startGame();

		game( () -> com.alvilor.hotelhideaway.util.AndroidKeyboard.openText( "Hi", 2, 20 ) );
		EditText field = connect();
		press( field, KeyEvent.KEYCODE_Y );
		press( field, KeyEvent.KEYCODE_O );
		press( field, KeyEvent.KEYCODE_ENTER );
		game( () -> System.out.println( "hotelhideaway: isDone() = "
				+ com.alvilor.hotelhideaway.util.AndroidKeyboard.isDone() + ", getText() = \""
				+ com.alvilor.hotelhideaway.util.AndroidKeyboard.getText() + "\"" ) );

		game( () -> com.quatato.pixelworlds.util.AndroidKeyboard.openText( "Go", 2, 20 ) );
		field = connect();
		press( field, KeyEvent.KEYCODE_A );
		press( field, KeyEvent.KEYCODE_L );
		press( field, KeyEvent.KEYCODE_ENTER );
		game( () -> System.out.println( "pixelworlds: isDone() = "
				+ com.quatato.pixelworlds.util.AndroidKeyboard.isDone() + ", getText() = \""
				+ com.quatato.pixelworlds.util.AndroidKeyboard.getText() + "\"" ) );
	}
}
