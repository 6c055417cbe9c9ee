/*
 * Shows a text-input dialog over the current Unity activity and lets the caller poll its result
 * from another thread. The static methods are synchronized on the class and forward to one shared
 * instance. Dialog creation and dismissal are posted to the UI thread, while the caller reads
 * state kept in volatile statics. The expected order is open or openText, then polling isVisible,
 * isDone or isCanceled, and getText, or close to end input early. The instance also serves as the
 * dialog's listener, filtering edits against the character limit and recording how input ended.
 */
package com.quatato.pixelworlds.util;

import android.app.Activity;
import android.text.Editable;

import com.unity3d.player.UnityPlayer;

public class AndroidKeyboard implements KBInputListener {
    static final String logTag = "AndroidKeyboard";
    private static final AndroidKeyboard instance = new AndroidKeyboard();
    /**
     * Written on the UI thread and read from the caller's thread, hence volatile.
     */
    private static volatile KBDialog inputDialog = null;

    /**
     * Cache of the field's text that getText returns without touching the UI thread;
     * afterTextChanged also restores it when an edit is refused.
     */
    private static volatile String lastKnownInputText = "";
    private static volatile boolean wasActionButtonPressed = false;
    /**
     * False until the dialog has been shown; it gates both doClose and doIsCanceled.
     */
    private static volatile boolean allowCanceling = false;
    private static int lastKeyPressed = -1;
    private static int characterLimit = 0;

    private AndroidKeyboard() {}

    public static synchronized void open() {
        instance.doOpen();
    }

    public static synchronized void openText(String initialText, int caretPos, int charLimit) {
        instance.doOpenText(initialText, caretPos, charLimit);
    }

    public static synchronized void close() {
        instance.doClose();
    }

    public static synchronized boolean isDone() {
        return instance.doIsDone();
    }

    public static synchronized boolean isCanceled() {
        return instance.doIsCanceled();
    }

    public static synchronized boolean isVisible() {
        return instance.doIsVisible();
    }

    public static synchronized String getText() {
        return instance.doGetText();
    }

    public static synchronized void setText(String text) {
        instance.doSetText(text);
    }

    private Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    private void doOpen() {
        // Checked again inside the runnable because a second call can pass this check before the
        // first posted runnable has assigned inputDialog.
        if (!doIsVisible()) {
            // Reset before posting so a pending dialog doesn't report the previous session: with
            // allowCanceling false, isCanceled stays false while the dialog is not yet visible.
            wasActionButtonPressed = false;
            allowCanceling = false;
            // The new dialog's field starts empty, with no limit.
            lastKnownInputText = "";
            characterLimit = 0;
            final Activity activity = getActivity();
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (!doIsVisible()) {
                                // Dialog box
                                KBDialog dialog = new KBDialog(getActivity(), AndroidKeyboard.this);
                                // Set before the dialog is published, as setText posts through it.
                                dialog.activity = activity;
                                inputDialog = dialog;
                                inputDialog.show();
                                doAllowCanceling();
                            }
                        }
                    }
            );
        }
    }

    /**
     * Same sequence as doOpen, but it also applies the character limit and seeds the field with
     * initialText.
     */
    private void doOpenText(final String initialText, final int caretPos, final int charLimit) {
        if (!doIsVisible()) {
            wasActionButtonPressed = false;
            allowCanceling = false;

            final Activity activity = getActivity();

            characterLimit = charLimit;

            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (!doIsVisible()) {
                                // Dialog box
                                KBDialog dialog = new KBDialog(getActivity(), AndroidKeyboard.this);
                                // Set before the dialog is published, as setText posts through it.
                                dialog.activity = activity;
                                inputDialog = dialog;
                                inputDialog.show();
                                // SetText posts its own runnable, so the text lands after show has
                                // run.
                                inputDialog.SetText(initialText);

                                doAllowCanceling();

                            }
                        }
                    }
            );
            // Set on the caller's thread so getText returns initialText even before the posted
            // runnable runs.
            lastKnownInputText = initialText;
        }
    }

    private void doClose() {
        // Acts only once the IME has connected (ready state 2); before that the call does nothing.
        if (inputDialog != null && allowCanceling) {
            if (inputDialog.KBReadyState() == 2) {
            getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                    // Re-checked because an earlier posted close may already have dismissed and
                    // cleared the dialog.
                    if (inputDialog != null) {
                        inputDialog.dismiss();
                        inputDialog = null;
                                }
                            }
                    }
                );
            }
        }
    }

    private void doAllowCanceling() {
        allowCanceling = true;
    }

    private boolean doIsVisible() {
        boolean isVisible = false;
        if (inputDialog != null) {
            // Dismissal and onStop reset the ready state to 0, so a dialog that is stopping counts
            // as hidden before isShowing turns false.
            isVisible = inputDialog.isShowing() && inputDialog.KBReadyState() != 0;
        }
        return isVisible;
    }

    public boolean doIsDone() {
        // Done means closed after confirmation; canceled means closed without it, and only after
        // the dialog had been shown.
        return !doIsVisible() && wasActionButtonPressed;
    }

    public boolean doIsCanceled() {
        return !doIsVisible() && !wasActionButtonPressed && allowCanceling;
    }

    public String doGetText() {
        return lastKnownInputText;
    }

    public void doSetText(String text) {
        if (inputDialog != null) {
            inputDialog.SetText(text);
        }
        // Updated at once, although the field itself changes later on the UI thread.
        lastKnownInputText = text;
    }

    @Override
    public void onTextCompleted(boolean wasActionButtonPressed) {
        AndroidKeyboard.wasActionButtonPressed = wasActionButtonPressed;
        // Runs on the UI thread from the dialog's key handlers.
        doClose();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Input that grows the text past the limit is refused. Zero or less means no limit.
        if (s.length() > characterLimit && characterLimit > 0 && s.length() > lastKnownInputText.length()) {
            // With limit 5 and cached "abcde", typing "f" gives length 6, so the cache is written
            // back. That replace fires this callback again at length 5, which then stores "abcde".
            // A shorter edit that is still over the limit is accepted.
            s.replace(0, s.length(), lastKnownInputText, 0, lastKnownInputText.length());
        } else {
            lastKnownInputText = s.toString();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }
}
