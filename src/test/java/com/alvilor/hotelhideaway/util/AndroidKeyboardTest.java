/*
 * Tests the hotelhideaway AndroidKeyboard statics under Robolectric, driving them the way a Unity
 * game and an input method would. Each test calls the statics through Player.game, which runs on a
 * separate thread. It then attaches an input connection with connect, sends keys with press, type
 * or back, and checks both the EditText and the static getters. startGame gives UnityPlayer a
 * fresh activity before every test, and endGame closes any keyboard still showing afterwards.
 * Sprite tags made from emoji count as one caret position.
 */
package com.alvilor.hotelhideaway.util;

import static com.quatato.androidkeyboard.Player.back;
import static com.quatato.androidkeyboard.Player.completionCounter;
import static com.quatato.androidkeyboard.Player.connect;
import static com.quatato.androidkeyboard.Player.endGame;
import static com.quatato.androidkeyboard.Player.game;
import static com.quatato.androidkeyboard.Player.press;
import static com.quatato.androidkeyboard.Player.startGame;
import static com.quatato.androidkeyboard.Player.type;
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

/**
 * Robolectric supplies the Android classes, the main looper and the dialogs on the plain JVM.
 */
@RunWith( RobolectricTestRunner.class )
public class AndroidKeyboardTest
{
	private static final String GRIN = "<sprite=\"em\" name=\"1f600\">";

	@Before
	public void startGameActivity()
	{
		startGame();
	}

	@After
	public void closeKeyboard()
	{
		// endGame connects the field first if the latest dialog still shows, because close needs a
		// connection.
		endGame( AndroidKeyboard::close );
	}

	@Test
	public void openFollowsTypedKeysAndSetText()
	{
		game( AndroidKeyboard::open );
		// connect takes the focused field of the latest dialog, so it must come after the open
		// call.
		EditText field = connect();
		press( field, KeyEvent.KEYCODE_A );
		press( field, KeyEvent.KEYCODE_B );
		assertEquals( "ab", AndroidKeyboard.getText() );
		assertEquals( 2, AndroidKeyboard.getCaretPosition() );

		game( () -> AndroidKeyboard.setText( "xyz" ) );
		assertEquals( "xyz", field.getText().toString() );
		assertEquals( "xyz", AndroidKeyboard.getText() );
	}

	@Test
	public void openStartsEmptyAfterAnEarlierKeyboard()
	{
		// Enter ends this first input, so the open below has to start empty instead of showing
		// "hiab".
		game( () -> AndroidKeyboard.openText( "hiab", 4, 20 ) );
		press( connect(), KeyEvent.KEYCODE_ENTER );

		game( AndroidKeyboard::open );
		assertEquals( "", AndroidKeyboard.getText() );
		press( connect(), KeyEvent.KEYCODE_A );
		assertEquals( "a", AndroidKeyboard.getText() );
		assertEquals( 1, AndroidKeyboard.getCaretPosition() );
	}

	@Test
	public void openTextPlacesCaretAndRefusesInputPastLimit()
	{
		// The caret sits at 1, between "a" and "bc", and the limit is 4 characters.
		game( () -> AndroidKeyboard.openText( "abc", 1, 4 ) );
		EditText field = connect();
		assertEquals( "abc", field.getText().toString() );
		assertEquals( 1, field.getSelectionStart() );
		assertEquals( 1, AndroidKeyboard.getCaretPosition() );

		press( field, KeyEvent.KEYCODE_X );
		press( field, KeyEvent.KEYCODE_Y );
		// "x" goes in at the caret, making 4 characters, and "y" is refused because it would make
		// 5.
		assertEquals( "axbc", AndroidKeyboard.getText() );
		assertEquals( "axbc", field.getText().toString() );

		// the game's own longer text is kept, and typing past the limit is still refused
		game( () -> AndroidKeyboard.setText( "abcdef" ) );
		// The game's setText is not cut to the limit, but typed keys still are.
		press( field, KeyEvent.KEYCODE_Z );
		assertEquals( "abcdef", AndroidKeyboard.getText() );
	}

	@Test
	public void emojiBecomesSpriteTagCountedAsOneCharacter()
	{
		game( () -> AndroidKeyboard.openTextAtlas( "ab", 2, 0, "em" ) );
		EditText field = connect();
		type( field, "\uD83D\uDE00" );
		assertEquals( "ab" + GRIN, AndroidKeyboard.getText() );
		// "ab" counts 2, and the tag counts as 1, so the caret is at 3.
		assertEquals( 3, AndroidKeyboard.getCaretPosition() );

		// a flag is two regional indicators, named hex-hex
		type( field, "\uD83C\uDDEB\uD83C\uDDF7" );
		// a listed symbol outside the surrogate range
		type( field, "\u2600" );
		assertEquals( "ab" + GRIN + "<sprite=\"em\" name=\"1f1eb-1f1f7\"><sprite=\"em\" name=\"2600\">",
				AndroidKeyboard.getText() );
		// The flag becomes one tag, so 2 + 3 tags = 5.
		assertEquals( 5, AndroidKeyboard.getCaretPosition() );

		press( field, KeyEvent.KEYCODE_ENTER );
		// Enter ends input without moving the caret.
		assertEquals( 5, AndroidKeyboard.getCaretPosition() );
	}

	@Test
	public void deletingNextToTagRemovesWholeTagAndCaretKeysAreSwallowed()
	{
		// With the caret at 1, the emoji goes between "a" and "b". DEL right after it must remove
		// all 26 tag characters, not just ">".
		game( () -> AndroidKeyboard.openTextAtlas( "ab", 1, 0, "em" ) );
		EditText field = connect();
		type( field, "\uD83D\uDE00" );
		press( field, KeyEvent.KEYCODE_DEL );
		assertEquals( "ab", AndroidKeyboard.getText() );
		assertEquals( 1, AndroidKeyboard.getCaretPosition() );

		game( () -> AndroidKeyboard.setText( "a" + GRIN + "b" ) );
		// The caret is expected at 1 after setText, so FORWARD_DEL removes the tag that follows
		// it.
		press( field, KeyEvent.KEYCODE_FORWARD_DEL );
		assertEquals( "ab", AndroidKeyboard.getText() );
		assertEquals( 1, AndroidKeyboard.getCaretPosition() );

		press( field, KeyEvent.KEYCODE_DPAD_LEFT );
		press( field, KeyEvent.KEYCODE_MOVE_HOME );
		// Both caret keys are swallowed, so the selection stays at 1.
		assertEquals( 1, field.getSelectionStart() );
	}

	@Test
	public void setCaretPositionSkipsTagsAndClamps()
	{
		game( () -> AndroidKeyboard.openTextAtlas( "", 0, 0, "em" ) );
		EditText field = connect();
		game( () -> AndroidKeyboard.setText( "a" + GRIN + "b" ) );
		assertEquals( "a" + GRIN + "b", field.getText().toString() );

		game( () -> AndroidKeyboard.setCaretPosition( 2 ) );
		// Position 2 skips "a" and the whole tag, so the raw index is 1 + 26 = 27.
		assertEquals( 1 + GRIN.length(), field.getSelectionStart() );
		assertEquals( 2, AndroidKeyboard.getCaretPosition() );

		// Negative positions clamp to 0.
		game( () -> AndroidKeyboard.setCaretPosition( -3 ) );
		assertEquals( 0, field.getSelectionStart() );
		assertEquals( 0, AndroidKeyboard.getCaretPosition() );
	}

	@Test
	public void enterBackAndCloseHideTheKeyboard()
	{
		// A limit of 0 does not block typing, as the emoji test shows.
		game( () -> AndroidKeyboard.openText( "hi", 2, 0 ) );
		press( connect(), KeyEvent.KEYCODE_ENTER );
		assertFalse( AndroidKeyboard.isVisible() );
		assertTrue( AndroidKeyboard.isDone() );
		assertEquals( "hi", AndroidKeyboard.getText() );

		game( AndroidKeyboard::open );
		back( connect() );
		assertFalse( AndroidKeyboard.isVisible() );
		// Back ends input as canceled, not done.
		assertTrue( AndroidKeyboard.isCanceled() );
		assertFalse( AndroidKeyboard.isDone() );

		game( AndroidKeyboard::open );
		connect();
		assertTrue( AndroidKeyboard.isVisible() );
		game( AndroidKeyboard::close );
		assertFalse( AndroidKeyboard.isVisible() );

		// one press of Back, down and up, ends input once
		int[] completions = { 0 };
		// A proxy listener counts only onTextCompleted calls, so the dialog is checked without the
		// statics.
		KBDialog dialog = new KBDialog( UnityPlayer.currentActivity, completionCounter( KBInputListener.class, completions ) );
		dialog.show();
		back( dialog.getCurrentFocus() );
		assertEquals( 1, completions[0] );
	}

	@Test
	public void lastKeyPressedIsReportedOnce()
	{
		game( AndroidKeyboard::open );
		press( connect(), KeyEvent.KEYCODE_A );
		assertEquals( KeyEvent.KEYCODE_A, AndroidKeyboard.getLastKeyPressed() );
		// Reading the key clears it, so a second read returns -1.
		assertEquals( -1, AndroidKeyboard.getLastKeyPressed() );
	}
}
