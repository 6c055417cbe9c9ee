package com.alvilor.hotelhideaway.util;

import android.text.TextWatcher;

/* interface to communicate keyboard input/events to listener */
public interface KBInputListener extends TextWatcher
{
	/**
	 * True when the editor action ended input, false when Back did.
	 */
	public void onTextCompleted( boolean wasActionButtonPressed );

	/**
	 * caretPos is the EditText selection start at the time of the call.
	 */
	public void onKeyPressed( int keyCode, int caretPos );

	/** This method is called to notify you that, within s, the count characters beginning at start are about to be replaced by new text with length after. */
	public void beforeTextChanged( CharSequence s, int start, int count, int after );
}
