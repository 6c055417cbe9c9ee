/*
 * Bridges a native text-entry dialog to the game. The game calls the static synchronized methods,
 * which forward to one shared instance. That instance creates, fills and dismisses a KBDialog on
 * the UI thread of UnityPlayer.currentActivity. The dialog reports back through the
 * KBInputListener callbacks, which update volatile static fields for text, caret and last key that
 * the game polls. Inserted emoji are rewritten as sprite tags naming the atlas given to
 * openTextAtlas, and carets exchanged with the game count each whole tag as one character. A
 * positive characterLimit makes growing edits past it get reverted.
 */
package com.alvilor.hotelhideaway.util;

import android.app.Activity;
import android.text.Editable;

import com.unity3d.player.UnityPlayer;

@SuppressWarnings("unused")
public class AndroidKeyboard implements KBInputListener
{
	static final String logTag = "AndroidKeyboard";
	/**
	 * Single instance; the static API forwards to it, and it is the listener handed to every
	 * dialog it creates.
	 */
	private static final AndroidKeyboard instance = new AndroidKeyboard();
	
	/**
	 * Assigned and cleared only inside runnables posted to the UI thread, but read from the
	 * calling thread, hence volatile.
	 */
	private static volatile KBDialog inputDialog = null;
	/**
	 * Latest accepted text, sprite tags included; rejected edits are reverted to this value.
	 */
	private static volatile String lastKnownInputText = "";
	
	private static volatile boolean wasActionButtonPressed = false;
	/**
	 * False from an open call until the dialog is shown, so close and isCanceled do nothing in
	 * that window.
	 */
	private static volatile boolean allowCanceling = false;
	
	/**
	 * -1 means no key has been pressed since the last getLastKeyPressed call.
	 */
	private static volatile int lastKeyPressed = -1;
	/**
	 * Caret in visible units, where each whole sprite tag counts as one character.
	 */
	private static volatile int lastCaretPos = 0;
	/**
	 * Zero or less means no limit; doOpen leaves the value from the last openText call in place.
	 */
	private static int characterLimit = 0;
	
	/**
	 * Only openTextAtlas sets this, so a later openText reuses the last atlas name.
	 */
	private static String atlasAssetName = "";

	private AndroidKeyboard()
	{
	}

	public static synchronized void open()
	{
		instance.doOpen();
	}
	
	public static synchronized void openText(String initialText, int caretPos, int charLimit)
	{
		instance.doOpenText(initialText, caretPos, charLimit);
	}
	
	public static synchronized void openTextAtlas(String initialText, int caretPos, int charLimit, String atlasName)
	{
		atlasAssetName = atlasName;
		instance.doOpenText(initialText, caretPos, charLimit);
	}
	
	public static synchronized void close()
	{
		instance.doClose();
	}

	public static synchronized boolean isDone()
	{
		return instance.doIsDone();
	}

	public static synchronized boolean isCanceled()
	{
		return instance.doIsCanceled();
	}
	
	public static synchronized boolean isVisible()
	{
		return instance.doIsVisible();
	}
	
	public static synchronized String getText()
	{
		return instance.doGetText();
	}
	
	public static synchronized int getCaretPosition()
	{
		return instance.doGetCaretPosition();
	}
	
	public static synchronized void setText(String newText)
	{
		instance.doSetText(newText);
	}
	
	public static synchronized void setCaretPosition(int newCaretPosition)
	{
		instance.doSetCaretPositionExternal(newCaretPosition, true);
	}
	
	/**
	 * Read-and-reset: each key code is returned once, and later calls return -1 until onKeyPressed
	 * runs again.
	 */
	public static synchronized int getLastKeyPressed()
	{
		int lastKeyOutput = lastKeyPressed;
		lastKeyPressed = -1;
		return lastKeyOutput;
	}

	private Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}
	
	private void doOpen ()
	{		
		// This check on the calling thread skips posting when a dialog is already up; the runnable
		// repeats it on the UI thread, where the dialog actually becomes visible.
		if( doIsVisible() )
			return;

		// Reset before posting, so polls made before the dialog appears report neither done nor
		// canceled.
		wasActionButtonPressed = false;
		allowCanceling = false;
		// The new dialog's field starts empty.
		lastKnownInputText = "";
		lastCaretPos = 0;
	    final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if( !doIsVisible() )
				{
					KBDialog dialog = new KBDialog(getActivity(), AndroidKeyboard.this);
					// Set before the dialog is published, as the game's calls post through it.
					dialog.activity = activity;
					inputDialog = dialog;
					inputDialog.show();
					doAllowCanceling();
				}
			}
		});
	}
	
	private void doOpenText(final String initialText, final int caretPos, final int charLimit)
	{
		if(doIsVisible() )
			return;
		
		wasActionButtonPressed = false;
		allowCanceling = false;
		characterLimit = charLimit;
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!doIsVisible() )
				{
					KBDialog dialog = new KBDialog(getActivity(), AndroidKeyboard.this);
					// Set before the dialog is published, as the game's calls post through it.
					dialog.activity = activity;
					inputDialog = dialog;
					inputDialog.show();
					lastCaretPos = initialText.length();
					inputDialog.SetText(initialText);	
					// caretPos is in visible units; doSetCaretPositionExternal maps it to a raw
					// index for the dialog.
					doSetCaretPositionExternal(caretPos, true);
					doAllowCanceling();
				}
			}
		});
		
		// Set on the calling thread, so getText returns the initial text even before the posted
		// runnable has run.
		lastKnownInputText = initialText;
		
	}

	private void doClose ()
	{
		// Acts only once the dialog has finished opening and reports ready state 2; otherwise the
		// call does nothing.
		if ((inputDialog != null) && allowCanceling && (inputDialog.KBReadyState() == 2))
		{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// Rechecked because an earlier posted close may already have dismissed and
					// cleared the dialog.
					if(inputDialog != null)
					{
						inputDialog.dismiss();
						inputDialog = null;
					}
				}
			});
		}
	}
	
	private void doAllowCanceling()
	{
		allowCanceling =true;
	}

	private boolean doIsVisible()
	{
		// A ready state of 0 counts as not visible even while the dialog is showing.
		return (inputDialog != null)
				&& inputDialog.isShowing()
				&& (inputDialog.KBReadyState() != 0);
	}
	
	public boolean doIsDone()
	{
		// True only after the dialog is gone and onTextCompleted reported the action button.
		return !doIsVisible() && wasActionButtonPressed;
	}
	
	public boolean doIsCanceled()
	{
		// Requires allowCanceling, so the gap between open and show is not read as a cancel.
		return !doIsVisible() && !wasActionButtonPressed&&allowCanceling;
	}

	public String doGetText()
	{
		return lastKnownInputText;
	}
	
	/**
	 * The text is stored even when no dialog exists, so a later getText returns it.
	 */
	public void doSetText(String newText)
	{
		if(inputDialog != null)
		{
			inputDialog.SetText(newText);
		}
		lastKnownInputText = newText;
	}
	
	public int doGetCaretPosition()
	{
		return lastCaretPos;
	}
	
	/**
	 * Takes a raw index; the dialog returns the caret it applied, which is then converted to
	 * visible units.
	 */
	public void doSetCaretPosition(int newCaretPosition, boolean lookForTags)
	{
		if(inputDialog != null)
		{
			lastCaretPos = inputDialog.SetCaretPosition(newCaretPosition, lookForTags);
			FixEmojiOffsetInVisibleCaretPosition();
		}
	}
	
	/**
	 * Takes a visible position: the raw index is computed and sent to the dialog, while
	 * lastCaretPos keeps the visible value, clamped to the text length.
	 */
	public void doSetCaretPositionExternal(int newCaretPosition, boolean lookForTags)
	{
		if(inputDialog != null)
		{
			GetActualCaretPositionFromVisible(newCaretPosition);
			lastCaretPos = newCaretPosition;
			if(lastCaretPos<0)
				lastCaretPos = 0;
			else if(lastCaretPos > lastKnownInputText.length())
				lastCaretPos = lastKnownInputText.length();
		}
		
	}
	
	/**
	 * Carries an insertion from beforeTextChanged and onTextChanged to afterTextChanged: pos and
	 * len locate it, originalText holds the pre-edit text, replacementText the lowercase hex name,
	 * and the flags choose afterTextChanged's branch.
	 */
	class textModificationData
	{
		public int pos;
		public int len;
		
		public String originalText;
		public String replacementText;
		
		public boolean textNeedsToChange = false;
		public boolean wasEdited = false;
		public boolean discard = false;
	}
	
	private textModificationData modificationData = new textModificationData();
	private String changedText = "";
	
	@Override
	public void afterTextChanged(Editable s)
	{
		// A discarded edit is undone by restoring the last accepted text.
		if(modificationData.discard)
		{
			s.replace(0, s.length(), lastKnownInputText, 0, lastKnownInputText.length());
		}
		else if(modificationData.textNeedsToChange && !modificationData.wasEdited)
		{
			// Only insertions, where len is positive, are turned into tags.
			if(modificationData.len > 0)
			{
				modificationData.textNeedsToChange = false;
				// While wasEdited is set, onTextChanged skips emoji detection, so the replacement
				// written below is not converted again; the next plain-branch call clears it.
				modificationData.wasEdited = true;
					
				// The tag is built on the pre-edit text, so the inserted emoji characters are
				// dropped; with atlas A, original hi, pos 2 and name 1f600 the result is
				// hi<sprite="A" name="1f600">.
				StringBuilder convertedString = new StringBuilder(modificationData.originalText);

				convertedString.insert(modificationData.pos,"<sprite=\"" + atlasAssetName +"\" name=\"");
				// 17 is the length of the fixed parts <sprite=" (9) and " name=" (8), so pos now
				// points just after the prefix: 2 + 1 + 17 = 20 in the example.
				modificationData.pos += atlasAssetName.length() + 17;

				// The caret goes after the name and the closing two characters: 20 + 2 + 5 = 27,
				// the end of the 27-character example result.
				int newCaretPos = modificationData.pos + 2 + modificationData.replacementText.length();
				
				convertedString.insert(modificationData.pos, modificationData.replacementText + "\">");
				
				String convertedStringResult = convertedString.toString();
				
				// The limit is measured on the tag-expanded length; when exceeded, discard is set
				// and the pre-edit text is restored.
				if(convertedString.length() > characterLimit && characterLimit > 0)
				{
					modificationData.discard = true;
					s.replace(0, s.length(), lastKnownInputText, 0, lastKnownInputText.length());
				}else
				{
					s.replace(0, s.length(), convertedStringResult, 0, convertedStringResult.length());
					
					doSetCaretPosition(newCaretPos, true);
					
					modificationData.replacementText = "";
					
					lastKnownInputText = s.toString();
				}
			}
		}else
		{
			modificationData.wasEdited = false;
			
			// Positive for insertions and negative for deletions; zero, as for a same-length
			// replacement, leaves the caret untouched.
			int charactersProceeded = s.length() - lastKnownInputText.length();
			
			// Only input that grows the text past the limit is refused, so a longer text from
			// the game is kept rather than restored again and again.
			if(s.length() > characterLimit && characterLimit > 0 && charactersProceeded > 0)
			{
				s.replace(0, s.length(), lastKnownInputText, 0, lastKnownInputText.length());
			}else
			{
				lastKnownInputText = s.toString();
				
				if((inputDialog != null) && (charactersProceeded !=0) )
				{
					// The caret moves from the field's raw caret at the last key by the size of
					// the change.
					lastCaretPos = inputDialog.v.caretPos + charactersProceeded;
					FixEmojiOffsetInVisibleCaretPosition();
				}
			}
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// Cleared on every change so each edit is judged on its own.
		modificationData.discard = false;
		
		// When this exceeds the limit, originalText is left as it was and the edit is discarded.
		// Zero or less means no limit.
		if((start + after - count) > characterLimit && characterLimit > 0)
		{
			modificationData.discard = true;
		}else
			modificationData.originalText = s.toString();
	}

	private boolean IS_IN(int val, int min, int max)
	{
		return val >= min && val<=max;
	}
	
	/**
	 * True when the char value equals one of the listed values or falls in one of the inclusive
	 * ranges; onTextChanged uses it only for single-character input.
	 */
	private boolean highSurrogateIsLegit(int hs)
	{
		return 
				(hs == 169) || // COPYRIGHT SIGN
				(hs == 174) || // REGISTERED SIGN
				(hs == 8252) || // DOUBLE EXCLAMATION MARK
				(hs == 8265) ||
				(hs == 8482) || // TRADE MARK SIGN
				(hs == 8505) || // INFORMATION SOURCE
				(IS_IN(hs,8596,8601)) || // LEFT RIGHT ARROW
				(IS_IN(hs,8617,8618)) || // LEFTWARDS ARROW WITH HOOK
				(IS_IN(hs,8986,8987)) || // WATCH
				(IS_IN(hs,9193,9203)) || // BLACK RIGHT-POINTING DOUBLE TRIANGLE
				(IS_IN(hs,9208,9210)) ||
				(hs == 9000) ||
				(hs == 9167) ||
				(IS_IN(hs,9642,9643)) || // BLACK SMALL SQUARE
				(IS_IN(hs,9723,9726)) || // WHITE MEDIUM SQUARE
				(hs == 9654) || // BLACK RIGHT-POINTING TRIANGLE
				(hs == 9664) || // BLACK LEFT-POINTING TRIANGLE
				(IS_IN(hs,9728,9732)) || // BLACK SUN WITH RAYS
				(IS_IN(hs,9748,9749)) || // UMBRELLA WITH RAIN DROPS
				(IS_IN(hs,9762,9763)) ||
				(IS_IN(hs,9774,9775)) || // PEACE SYMBOL
				(IS_IN(hs,9784,9786)) ||
				(IS_IN(hs,9800,9811)) ||
				(IS_IN(hs,9829,9830)) ||
				(IS_IN(hs,9874,9876)) ||
				(IS_IN(hs,9878,9879)) ||
				(IS_IN(hs,9883,9884)) ||
				(IS_IN(hs,9888,9889)) || // 9888 WARNING SIGN
				(IS_IN(hs,9898,9899)) ||
				(IS_IN(hs,9904,9905)) ||
				(IS_IN(hs,9917,9918)) ||
				(IS_IN(hs,9924,9925)) ||
				(IS_IN(hs,9934,9935)) ||
				(IS_IN(hs,9939,9940)) ||
				(IS_IN(hs,9939,9940)) ||
				(IS_IN(hs,9961,9962)) ||
				(IS_IN(hs,9968,9973)) ||
				(IS_IN(hs,9975,9978)) ||
				(hs == 9742) ||
				(hs == 9745) || //ballot box with check
				(hs == 9752) ||
				(hs == 9757) || // white up pointing index
				(hs == 9760) || // skull and crossbones
				(hs == 9766) ||
				(hs == 9770) ||
				(hs == 9824) || // BLACK SPADE SUIT
				(hs== 9827) || // BLACK CLUB SUIT 
				(hs == 9832) || // HOT SPRINGS
				(hs == 9851) || // BLACK UNIVERSAL RECYCLING SYMBOL
				(hs == 9855) || // | WHEELCHAIR SYMBOL
				(hs == 9881) ||
				(hs == 9928) ||
				(hs == 9937) ||
				(hs == 9981) ||
				(IS_IN(hs,9992,9997)) ||
				(IS_IN(hs,10035,10036)) || // EIGHT SPOKED ASTERISK
				(IS_IN(hs,10067,10069)) || // 10067 BLACK QUESTION MARK ORNAMENT
				(IS_IN(hs,10083,10084)) ||
				(IS_IN(hs,10133,10135)) ||
				(hs == 9986) || // BLACK SCISSORS
				(hs == 9989) || // WHITE HEAVY CHECK MARK
				(hs == 9999) ||
				(hs == 10002) ||
				(hs == 10004) || // HEAVY CHECK MARK
				(hs == 10006) || // HEAVY MULTIPLICATION X
				(hs == 10013) ||
				(hs == 10017) ||
				(hs == 10024) ||
				(hs == 10052) ||
				(hs == 10055) ||
				(hs == 10060) || // CROSS MARK
				(hs == 10062) ||
				(hs == 10071) ||
				(hs == 10145) ||
				(hs == 10160) || // CURLY LOOP
				(hs == 10175) || // DOUBLE CURLY LOOP
				(hs == 12336) || // WAVY DASH
				(hs == 12349) || // PART ALTERNATION MARK
				(hs == 12951) || // CIRCLED IDEOGRAPH CONGRATULATION
				(hs == 12953) || // CIRCLED IDEOGRAPH SECRET
				(IS_IN(hs, 10548,10549)) ||
				(IS_IN(hs, 11013,11015)) ||
				(IS_IN(hs, 11035,11036)) ||
				(hs == 11088) ||
				(hs == 11093);
	}
	
	/**
	 * Returns false only for values inside the three inclusive ranges; such input is still tagged,
	 * but with the name null.
	 */
	private boolean highSurrogateIsSupported(int hs)
	{
		return !((hs>=129305) && (hs<=129311))
				&& !((hs>=128360) && (hs<=128366))
				&& !((hs>=129328) && (hs<=129343));
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// pos and len are recorded for every kept change, but a tag is prepared only for pure
		// insertions made outside a tag rewrite.
		if(!modificationData.discard)
		{
			modificationData.pos = start;
			modificationData.len = count - before;
			
			if( before==0 && count > 0&&!modificationData.wasEdited )
			{
				int hs = s.charAt(start);
				
				if(count>1) // multi-char input, e.g. surrogate pairs or keycap sequences
				{
					int ls = s.charAt(start+1);
					
					if(hs >= Character.MIN_HIGH_SURROGATE && hs <= Character.MAX_HIGH_SURROGATE) // high surrogate: decode the surrogate pair
					{					
						// UTF-16 pair decoding: for 0xD83D and 0xDE00, 0x3D * 0x400 + 0x200 +
						// 0x10000 = 0x1F600, giving the name 1f600.
						int supplChar = (hs-Character.MIN_HIGH_SURROGATE) * 0x400 + (ls-Character.MIN_LOW_SURROGATE) + Character.MIN_SUPPLEMENTARY_CODE_POINT;
						modificationData.replacementText = String.format("%X", supplChar).toLowerCase();
						modificationData.textNeedsToChange = true;
					}else if(ls == 8419)
					{
						modificationData.replacementText = String.format("%X", 8419).toLowerCase();
						modificationData.textNeedsToChange = true;
					}else if(hs >= 9994 && hs <= 9997)
					{
						modificationData.replacementText = String.format("%X", hs).toLowerCase();
						modificationData.textNeedsToChange = true;
					}
					// For four-character input, the code point decoded from the third and fourth
					// chars is appended after a hyphen, giving a name of the form first-second.
					if(count == 4 && (ls == 8419 || hs == 55356 || hs==55357))
					{
						int hs2 = s.charAt(start+2);
						int ls2 = s.charAt(start+3);
						
						int supplChar = (hs2-Character.MIN_HIGH_SURROGATE) * 0x400 + (ls2-Character.MIN_LOW_SURROGATE) + Character.MIN_SUPPLEMENTARY_CODE_POINT;
						
						StringBuilder converted = new StringBuilder(modificationData.replacementText);
						converted.append("-");
						converted.append(String.format("%X", supplChar).toLowerCase());
						
						modificationData.replacementText = converted.toString();
						modificationData.textNeedsToChange =true;
					}
				}
				else if(highSurrogateIsLegit(hs))
				{
					if(highSurrogateIsSupported(hs))
					{
						modificationData.replacementText = String.format("%X", hs).toLowerCase();
					}
					else
					{
						modificationData.replacementText = "null";
					}
					
					modificationData.textNeedsToChange = true;
				}
			}
		}
	}
	
	@Override
	public void onTextCompleted(boolean wasActionButtonPressed)
	{
		// Stored before doClose so isDone and isCanceled can tell the two endings apart once the
		// dialog is gone.
		AndroidKeyboard.wasActionButtonPressed = wasActionButtonPressed;
		doClose();
	}
	
	@Override
	public void onKeyPressed(int keyCode, int caretPos)
	{
		// caretPos is the raw index in the dialog text; the game reads the visible position.
		lastCaretPos = caretPos;
		FixEmojiOffsetInVisibleCaretPosition();
		lastKeyPressed = keyCode;
	}
	
	private void FixEmojiOffsetInVisibleCaretPosition()
	{
		// Walks the tags before the raw caret from right to left and subtracts each one's distance
		// from its start to its closing >, so a whole tag counts as one character; a tag cut off
		// by the caret is not subtracted. Example: a tag at 2 closing at 26 with caret 27 gives 27
		// - 24 = 3.
		final String emojiTag = "<sprite=\"" + atlasAssetName +"\" name=\"";
		int lastIndex = (lastCaretPos < 0) ? 0 : lastCaretPos;

		int caretPosOffset = 0;
		
		String remainingString = lastKnownInputText.substring(0, lastIndex);
		
		while(lastIndex != -1)
		{
		    lastIndex = remainingString.lastIndexOf(emojiTag, lastIndex);

		    if(lastIndex != -1)
		    {
		    	for(int i = lastIndex+emojiTag.length();i<remainingString.length();i++)
		    	{
		    		if (remainingString.charAt(i) == '>')
		    		{
		    			int offset = (i - lastIndex);
		    		
		    			caretPosOffset -= offset;
		    			break;
		    		}
		    	}
		    	
		    	// Cuts the text at this tag so the next search finds an earlier one.
		    	remainingString = remainingString.substring(0,lastIndex);
		    }
		}
		
		int fixedCaretPos = (lastCaretPos + caretPosOffset);
		if(fixedCaretPos<0)
			lastCaretPos = 0;
		else if(fixedCaretPos > lastKnownInputText.length())
			lastCaretPos = lastKnownInputText.length();
		else
			lastCaretPos = fixedCaretPos;
	}
	
	/**
	 * Inverse of FixEmojiOffsetInVisibleCaretPosition: scans tags from the left and, for each one
	 * starting before the visible position plus the offset so far, adds its width minus one;
	 * visible 3 over hi<sprite="A" name="1f600"> adds 24, giving raw 27.
	 */
	private void GetActualCaretPositionFromVisible(int visibleCaretPos)
	{
		final String emojiTag = "<sprite=\"" + atlasAssetName +"\" name=\"";
		
		int lastIndex = 0;

		int caretPosOffset = 0;
		
		String remainingString = lastKnownInputText;
		
		while(lastIndex != -1)
		{
		    lastIndex = remainingString.indexOf(emojiTag, lastIndex);

		    if(lastIndex != -1 && (lastIndex < (visibleCaretPos + caretPosOffset)))
		    {
		    	int offset = 0;
		    	for(int i = lastIndex + emojiTag.length();i<remainingString.length();i++)
		    	{
		    		if (remainingString.charAt(i) == '>')
		    		{
		    			 offset = (i - lastIndex);
		    			caretPosOffset += offset;
		    			break;
		    		}
		    	}
		    	
		    	if(remainingString.length() > offset)
		    	{
		    		lastIndex += offset;
		    	}else
		    		break;
		    }else
		    	break;
		}
		
		int fixedCaretPos = (visibleCaretPos + caretPosOffset);
		
		// The raw index is clamped to 0 and the text length, then sent with lookForTags false.
		if(fixedCaretPos<0)
			inputDialog.SetCaretPosition(0, false);
		else if(fixedCaretPos > lastKnownInputText.length())
			inputDialog.SetCaretPosition(lastKnownInputText.length(), false);
		else
			inputDialog.SetCaretPosition(fixedCaretPos, false);
	}
}
