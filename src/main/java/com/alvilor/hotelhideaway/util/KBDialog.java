package com.alvilor.hotelhideaway.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

/** 
 * Dialog that acts as a bridge between the game and the Android keyboard.
* An EditText is placed in the dialog window to fire the keyboard up from the system. We do not use any auto complete features, hence all input received from the user is directly delivered to
* the game. In addition the dialog must be notified of keyboard events because all edits are done in the game, so synchronization of text and caret position has to be done manually.
*/
public class KBDialog extends Dialog
{

	/** Activity of the owner of this dialog. */
	public Activity activity;

	/** Vars for dialog's private usage. */
	private final KBInputListener listener;

	/** Custom EditText to capture keypress events. */
	final KBView v;

	private boolean textCompleted = false;

	/** Create a hidden dialog with just an EditText to capture input. */
	public KBDialog( Context context, KBInputListener listener )
	{
		// The dialog exists only to give an invisible EditText keyboard focus. The game edits its
		// own text and pushes it back through SetText, so text and caret are kept in step by hand.
		super( context );

		// move dialog to the bottom of the screen and omit title
		super.getWindow().setGravity( Gravity.BOTTOM );
		// requestFeature must run before setContentView below, or the window throws.
		super.getWindow().requestFeature( Window.FEATURE_NO_TITLE );

		// Asks for the soft keyboard as soon as the dialog window gains focus.
		super.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );

		// set the dialog background to transparent
		super.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );

		// Vars for dialog's private usage.
		this.listener = listener;

		// create a custom EditText view and set its properties
		// that is the key thing here about the whole activity
		v = new KBView( context );
		v.addTextChangedListener( this.listener );
		v.setOnKeyListener( new KBViewKeyListener( v, this ) );

		super.setContentView( v );
		// keyboard to be attached to a dialog
		v.setFocusableInTouchMode( true );

		// make the view as compact as possible
		v.setHeight( 1 );
		v.setWidth( 1 );
		v.setWillNotDraw( true );
		v.setCursorVisible( false );
		v.setAlpha( 0 );

		// don't dim any of the background so it looks as normal as before
		super.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
	}

	/** Return the current status of the keyboard. */
	public int KBReadyState()
	{
		// Returns 0, 1 or 2, as described at KBView.isReady.
		return ( v == null ? 0 : v.isReady );
	}

	/**
	 * Sets the keyboard window text to the passed text. Note that it is not placed into the real GUI window that the keyboard is attached to.
	 */
	public void SetText( final String newText )
	{
		// The caret is clamped here, before the UI thread runs, so setSelection never exceeds the
		// new text length. activity must be assigned before this is called.
		if ( this.v.caretPos > newText.length() )
		{
			this.v.caretPos = newText.length();
		}
		activity.runOnUiThread( new Runnable( )
		{
			@Override
			public void run( )
			{
				v.setText( newText, TextView.BufferType.EDITABLE );
				v.setSelection( v.caretPos );
			}
		} );
	}


	/**
	 * Gets the keyboard's caret position (pased newText is checked for backspace -> not the same lenght as it is in v)
	 */
	public int GetNewCaretPosition( String newText, boolean forward_delete )
	{
		// for cases like <1> new text fits the original text longer - could be even negative for a longer removal
		this.v.caretPos = v.getSelectionStart();
		if ( !forward_delete )
		{
			// Backspace example: selection start 5, current length 10, newText length 9 gives a
			// caret of 4. A forward delete leaves the caret where it is.
			this.v.caretPos += ( newText.length() - v.getText().length() );
		}
		return this.v.caretPos;
	}

	/**
	 * Gets the keyboard's caret position
	 */
	public int GetCurrentCaretPosition( )
	{
		this.v.caretPos = v.getSelectionStart();
		return this.v.caretPos;
	}

	public int SetCaretPosition( int newCaretPos, boolean lookForTags )
	{
		int finalCaretPos;
		// Clamps to [0, length]. With length 8, a request of 12 becomes 8 and -3 becomes 0.
		if ( v.getText().length() < newCaretPos )
		{
			newCaretPos = v.getText().length();
		}
		else
			if ( newCaretPos < 0 )
			{
				newCaretPos = 0;
			}

		finalCaretPos = newCaretPos;
		if ( lookForTags )
		{
			// when the caret lands inside a <...> tag, move it past the closing '>'
			boolean fixed = false;
			// Jumps past the first '>' at or after the caret if any '<' or '>' comes before the
			// caret. Example: "ab<cd>ef" with the caret at 4 gives 6.
			for ( int i = newCaretPos ; i < v.getText().length() && !fixed ; i++ )
			{
				if ( v.getText().charAt( i ) == '>' )
				{
					for ( int j = newCaretPos ; j != 0 && !fixed ; j-- )
					{
						if ( v.getText().charAt( j - 1 ) == '<' || v.getText().charAt( j - 1 ) == '>' )
						{
							finalCaretPos = i + 1;
							fixed = true;
						}
					}
				}
			}
		}

		// The anonymous Runnable can only capture a final local. The value returned is final at
		// once, but the selection is applied later on the UI thread.
		final int finalCaretPosFinal = finalCaretPos;
		activity.runOnUiThread( new Runnable( )
		{
			@Override
			public void run( )
			{
				v.caretPos = finalCaretPosFinal;
				v.setSelection( v.caretPos, v.caretPos );
			}
		} );
		return ( finalCaretPosFinal );
	}

	@Override
	public void show( )
	{
		// show the predefined dialog and then focus it
		super.show( );
		// Focus is requested after show so the EditText, not the window, receives the IME.
		v.requestFocus( );
	}

	@Override
	public void dismiss( )
	{
		// Resets the ready state so KBReadyState reports 0 once the dialog is gone.
		v.isReady = 0;
		super.dismiss( );
	}

	@Override
	protected void onStop( )
	{
		v.isReady = 0;
		super.onStop( );
	}


	private void onTextCompleted( boolean wasActionButtonPressed )
	{
		textCompleted = true;
		listener.onTextCompleted( wasActionButtonPressed );
	}

	/**
	 * Returns true only for the four caret keys and a forward delete that removed a tag, which are
	 * consumed. For all other keys dispatchKeyEvent still passes the event to the EditText.
	 */
	private boolean onKeyPressed( final int keyCode )
	{
		boolean isHandled = false;
		if ( keyCode == KeyEvent.KEYCODE_DEL )
		{
			// first need to account for caret position and if it cannot be done, then use default handler
			if ( v.caretPos > 0 )
			{
				if ( v.getText( ).length( ) > 0 )
				{
					// Example: "ab<cd>" with the caret at 6 becomes "ab<" with the caret at 3.
					// Removal starts just after the '<'. If no '<' is found, nothing is removed.
					if ( v.getText( ).charAt( v.caretPos - 1 ) == '>' )
					{
						// remove the whole <...> tag before the caret
						boolean fixed = false;
						for ( int i = v.caretPos - 1 ; i != 0 && !fixed ; i-- )
						{
							if ( v.getText( ).charAt( i - 1 ) == '<' )
							{
								StringBuilder sb = new StringBuilder( v.getText( ) );
								sb.replace( i, v.caretPos, "" );
								SetText( sb.toString( ) );
								if ( i < 0 )
								{
									// shouldn't be possible!
									// fix caret pos immediately
									SetCaretPosition( 0, false );
								}
								else
								{
									SetCaretPosition( i, false );
								}
								fixed = true;
							}
						}
					}
				}
			}
			if ( v.caretPos > 0 )
			{
				GetCurrentCaretPosition( );
			}
		}
		else
			if ( keyCode == KeyEvent.KEYCODE_FORWARD_DEL )
			{
				// first need to account for caret position and if it cannot be done, then use default handler
				if ( v.getText( ).length( ) > 0 && v.caretPos < v.getText( ).length( ) )
				{
					// Example: "<cd>ef" with the caret at 0 becomes "ef" with the caret at 0. This
					// removes the whole tag, including '<'.
					if ( v.getText( ).charAt( v.caretPos ) == '<' )
					{
						// remove the whole <...> tag after the caret
						boolean fixed = false;
						for ( int i = v.caretPos ; i < v.getText( ).length( ) && !fixed ; i++ )
						{
							if ( v.getText( ).charAt( i ) == '>' )
							{
								int removalStart = v.caretPos;
								StringBuilder sb = new StringBuilder( v.getText( ) );
								sb.replace( v.caretPos, i + 1, "" );
								SetText( sb.toString( ) );
								SetCaretPosition( removalStart, false );
								fixed = true;
								// consumed, so the EditText does not delete the next character too
								isHandled = true;
							}
						}
					}
				}
			}
			else

				// Caret movement keys are filtered out in this dialog
				// These keys will not be passed back to the game

				if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MOVE_HOME || keyCode == KeyEvent.KEYCODE_MOVE_END )
				{
					return true;
				}

		// The caret is re-read from the selection so the listener sees the post-edit position.
		listener.onKeyPressed( keyCode, GetCurrentCaretPosition( ) );
		return isHandled;
	}

	/** Private class to overcome those unreachable members of EditText. */
	class KBView extends EditText implements TextView.OnEditorActionListener
	{
		/** The caret position in the EditText. */
		public int caretPos = 0;
		/**
		 * Possible values: 0 - dialog not attached; 1 - dialog is attached but EditText is not; 2 - EditText is re-created in edit mode;
		 */
		public int isReady = 0;

		/** Construct the whole class and assign a listener to editor actions. */
		public KBView( Context context )
		{
			super( context );

			isReady = 1;
			setOnEditorActionListener( this );
		}

		/** Create a new InputConnection associated with this one. */
		@Override
		public InputConnection onCreateInputConnection( EditorInfo outAttrs )
		{
			outAttrs.actionLabel = null;
			// TYPE_NULL turns off IME text prediction and composition, so input arrives as plain
			// keys.
			outAttrs.inputType = InputType.TYPE_NULL;
			// IME_FLAG_NO_FULLSCREEN | IME_FLAG_NO_EXTRACT_UI
			outAttrs.imeOptions = (EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			isReady = 2;

			return new BaseInputConnection( this, false );
		}

		/** Keep the text editor alive. */
		@Override
		public boolean onCheckIsTextEditor( )
		{
			// Must be true so the input method will attach to this view.
			return true;
		}

		/**
		 * Filter 'back' key to terminate (hide) keyboard upon its receipt.
		 * KEYCODE_BACK is only intercepted against the keyboard and application is not quit when the dialog is closed in this way
		 */
		@Override
		public boolean onKeyPreIme( int keyCode, KeyEvent event )
		{
			boolean handled = false;
			if ( ( keyCode == KeyEvent.KEYCODE_BACK ) )
			{
				// Back ends text entry (not via the action button) on key-up, so one press is
				// reported once. Both events are consumed before the IME can use them.
				if ( event.getAction( ) == KeyEvent.ACTION_UP )
				{
					KBDialog.this.onTextCompleted( false );
				}
				handled = true;
			}
			else
			{
				handled = super.onKeyPreIme( keyCode, event );
			}
			return handled;
		}



		/** Capture all key events */
		@Override
		public boolean dispatchKeyEvent( KeyEvent event )
		{
			// Refreshed first because onKeyPressed reads caretPos.
			caretPos = getSelectionStart( );
			// act only on key-down events
			return event.getAction( ) == KeyEvent.ACTION_DOWN && KBDialog.this.onKeyPressed( event.getKeyCode( ) ) ? true : super.dispatchKeyEvent( event );
		}

		/**
		 * Handle Done action from tablet phone on-screen keyboard.
		 */
		// OnEditorActionListener
		@Override
		public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
		{
			// Completes only on a non-null ACTION_UP event. Every editor action is still consumed.
			if ( event != null && event.getAction( ) == KeyEvent.ACTION_UP )
			{
				KBDialog.this.onTextCompleted( true );
			}
			return true;
		}
	}
}
