/*
 * Text-change callbacks plus one completion signal, true when input was confirmed.
 */
package com.quatato.pixelworlds.util;

import android.text.TextWatcher;

public interface KBInputListener extends TextWatcher {
   void onTextCompleted(boolean done);
}
