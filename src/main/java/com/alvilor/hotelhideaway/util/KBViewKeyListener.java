/*
 * Logs each key event on the hidden keyboard view and leaves it unconsumed; the stored view and
 * dialog are never used.
 */
package com.alvilor.hotelhideaway.util;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

/** Key listener that only logs key events. */
class KBViewKeyListener implements View.OnKeyListener
{
	final KBDialog.KBView view;
	final KBDialog dialog;

	KBViewKeyListener( KBDialog.KBView view_, KBDialog dialog_ )
	{
		this.view = view_;
		this.dialog = dialog_;
	}

	@Override
	public boolean onKey( View v, int keyCode, KeyEvent event )
	{
		Log.d( AndroidKeyboard.logTag, "onkey" );
		// Returning false lets the EditText still handle the key itself.
		return false;
	}
}
