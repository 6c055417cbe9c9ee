/*
 * Bottom-anchored, full-width dialog wrapping a single editable text view whose edits go straight
 * to a KBInputListener. Input ends when Back is released (reported as not confirmed) or an editor
 * action is released (reported as confirmed). KBReadyState exposes the view's progress: 1 once
 * constructed, 2 once an IME has connected, and 0 again after dismiss or stop. The public activity
 * field must be set before SetText is called.
 */
package com.quatato.pixelworlds.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

public class KBDialog extends Dialog {
    private boolean textCompleted = false;
    private final KBInputListener listener;
    private final KBView view;

    // Main Dialog view - this is the whole dialog container
    public KBDialog(Context context, KBInputListener listener) {
        super(context);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();

        super.getWindow().setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        // requestFeature has to precede setContentView, which comes later in this constructor.
        super.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Keeps the soft keyboard shown while the dialog has focus.
        super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Lets touches outside the dialog reach the windows behind it.
        super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        Drawable colorDrawableBackground = new ColorDrawable(Color.WHITE);
        colorDrawableBackground.setColorFilter(Color.BLACK, PorterDuff.Mode.DST);
        super.getWindow().setBackgroundDrawable(colorDrawableBackground);

        this.listener = listener;
        view = new KBView(context);
        // Registered before any text is set, so SetText changes also pass through the listener's
        // limit check.
        view.addTextChangedListener(this.listener);
        super.setContentView(view);
        view.setFocusableInTouchMode(true);
        view.setHorizontallyScrolling(true);
        view.getBackground().clearColorFilter();
        view.setBackgroundDrawable(colorDrawableBackground);
        view.setTextColor(Color.BLACK);
        view.setWidth(width);
        view.setPivotY(view.getHeight());
        view.setCursorVisible(true);
        super.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public int KBReadyState() {
        return view == null ? 0 : view.isReady;
    }
    /**
     * Posted to the UI thread through the activity field, so that field must be non-null first.
     * The caret moves to the end of the new text, and the caret step is skipped for null.
     */
    public void SetText(final String newText) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(newText, TextView.BufferType.EDITABLE);
                if (newText != null) {
                    view.setSelection(newText.length());
                }
            }

        });
    }
    @Override
    public void show() {
        super.show();
        // Focus is requested after show so the always-visible soft input attaches to this view.
        view.requestFocus();
    }

    @Override
    public void dismiss() {
        // Cleared before dismissing so KBReadyState reports 0 immediately.
        view.isReady = 0;
        super.dismiss();
    }

    @Override
    protected void onStop() {
        view.isReady = 0;
        super.onStop();
    }

    private void onTextCompleted(boolean actionButtonPressed) {
        textCompleted = true;
        listener.onTextCompleted(actionButtonPressed);
    }

    public Activity activity;
    @SuppressWarnings("RedundantModifier")
    private class KBView extends EditText implements TextView.OnEditorActionListener {
        public int caretPos = 0;
        public int isReady = 0;

        public KBView(Context context) {
            super(context);
            setOnEditorActionListener(this);
            isReady = 1;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // TYPE_NULL with no-extract and no-fullscreen flags keeps the IME from replacing the
            // dialog with its own fullscreen editing view.
            outAttrs.actionLabel = null;
            outAttrs.inputType = InputType.TYPE_NULL;
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;

            // Signals that an IME has connected; AndroidKeyboard waits for this before it will
            // close the dialog.
            isReady = 2;
            return new BaseInputConnection(this, false);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return true;
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            boolean handled;
            // Back is caught before the IME sees it and ends input as not confirmed, on key-up
            // only, so one press is not reported twice.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    KBDialog.this.onTextCompleted(false);
                }
                handled = true;
            } else {
                handled = super.onKeyPreIme(keyCode, event);
            }
            return handled;
        }

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Only key-up counts, and returning true consumes the action in every case.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                KBDialog.this.onTextCompleted(true);
            }
            return true;
        }

    }
}
