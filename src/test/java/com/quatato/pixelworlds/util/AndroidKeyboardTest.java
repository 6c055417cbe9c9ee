/*
 * Tests the pixelworlds AndroidKeyboard statics under Robolectric with the same Player helpers.
 * Each call runs on a separate game thread, and the input method connects to the dialog's field
 * before keys are pressed. The tests check that open and openText follow typed keys and keep the
 * length limit, that setText fills the field, and that Enter, Back and close hide the keyboard
 * with the right done or canceled state.
 */
package com.quatato.pixelworlds.util;

import static com.quatato.androidkeyboard.Player.back;
import static com.quatato.androidkeyboard.Player.completionCounter;
import static com.quatato.androidkeyboard.Player.connect;
import static com.quatato.androidkeyboard.Player.endGame;
import static com.quatato.androidkeyboard.Player.game;
import static com.quatato.androidkeyboard.Player.press;
import static com.quatato.androidkeyboard.Player.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class AndroidKeyboardTest
{
	@Before
	public void startGameActivity()
	{
		startGame();
	}

	@After
	public void closeKeyboard()
	{
		endGame( AndroidKeyboard::close );
	}

	@Test
	public void openTextAndOpenFollowTypedKeys()
	{
		// The caret is at 2 and the limit is 3. "a" fits, and "b" is refused, which gives "hia".
		game( () -> AndroidKeyboard.openText( "hi", 2, 3 ) );
		EditText field = connect();
		assertEquals( "hi", field.getText().toString() );
		press( field, KeyEvent.KEYCODE_A );
		press( field, KeyEvent.KEYCODE_B );
		assertEquals( "hia", AndroidKeyboard.getText() );
		press( field, KeyEvent.KEYCODE_ENTER );

		// A fresh open after Enter drops the earlier "hia".
		game( AndroidKeyboard::open );
		assertEquals( "", AndroidKeyboard.getText() );
		press( connect(), KeyEvent.KEYCODE_B );
		assertEquals( "b", AndroidKeyboard.getText() );
	}

	@Test
	public void setTextFillsTheField()
	{
		game( AndroidKeyboard::open );
		EditText field = connect();
		game( () -> AndroidKeyboard.setText( "xyz" ) );
		assertEquals( "xyz", field.getText().toString() );
		assertEquals( "xyz", AndroidKeyboard.getText() );
	}

	@Test
	public void enterBackAndCloseHideTheKeyboard()
	{
		game( AndroidKeyboard::open );
		// Enter ends input as done and hides the dialog.
		press( connect(), KeyEvent.KEYCODE_ENTER );
		assertFalse( AndroidKeyboard.isVisible() );
		assertTrue( AndroidKeyboard.isDone() );

		game( AndroidKeyboard::open );
		back( connect() );
		assertFalse( AndroidKeyboard.isVisible() );
		assertTrue( AndroidKeyboard.isCanceled() );
		assertFalse( AndroidKeyboard.isDone() );

		game( AndroidKeyboard::open );
		connect();
		assertTrue( AndroidKeyboard.isVisible() );
		game( AndroidKeyboard::close );
		assertFalse( AndroidKeyboard.isVisible() );

		// one press of Back, down and up, ends input once
		int[] completions = { 0 };
		// A proxy listener counts onTextCompleted calls, and one Back press, down and up, must
		// produce exactly 1.
		KBDialog dialog = new KBDialog( UnityPlayer.currentActivity, completionCounter( KBInputListener.class, completions ) );
		dialog.show();
		back( dialog.getCurrentFocus() );
		assertEquals( 1, completions[0] );
	}
}
