/*
 * An Android text field that links a native engine's text input to the view system. Text and
 * selection changes go to native code on the GL thread, and the native-side setters for text,
 * cursor and selection are posted back to the main thread. Input passes through an ordered filter
 * chain. The emoji rejector always comes first, then an optional length limit, then an optional
 * whitelist of characters. setMEngineGLSurfaceView must be called before a line break or a Back or
 * Escape key arrives, because those paths dereference the surface view.
 */
package com.selmelia.mengine.lib;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.EditText;

public class MEngineEditText extends EditText
{
    private final String TAG = "MEngineEditText";

    private InputFilter.LengthFilter mLengthFilter = null;
    private CharValidationFilter mCharValidationFilter = null;
    private InputFilter mEmojiFilter = null;

    private MEngineGLSurfaceView mengineGLSurfaceView;

    /**
     * Makes init's filter setup and nativeInit run at most once per instance.
     */
    private boolean mInited = false;

    public MEngineEditText(Context context)
    {
        super(context);
        init();
    }

    public MEngineEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public MEngineEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setMEngineGLSurfaceView(MEngineGLSurfaceView surfaceView)
    {
        mengineGLSurfaceView = surfaceView;
    }

    private void init()
    {
        if (!mInited) {
            mInited = true;
            // Rejects input containing surrogates or other symbols (e.g. emoji)
            mEmojiFilter = new InputFilter() {
                public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dStart, int dEnd)
                {
                    // Returning null keeps the source unchanged, while "" drops the whole inserted
                    // range and not just the bad character. So pasting "ab" followed by an emoji
                    // inserts nothing.
                    String result = null;
                    for(int i = start; i < end;i++){
                        final int type = Character.getType(src.charAt(i));
                        if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                            result = "";
                            break;
                        }
                    }
                    return result;
                }
            };
            // setMaxLength and setValidationSymbols later replace this whole array, and keep this
            // filter first in what they install.
            setFilters(new InputFilter[]{mEmojiFilter});
            nativeInit();
        }
    }

    /**
     * Only calls nativeDestroy. mInited stays true, so init will not run again on this instance.
     */
    public void destroy()
    {
        nativeDestroy();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter)
    {
        final String newText = text.toString();
        // The whole field is checked, not only the changed range. While a line break remains in
        // the text, every later change sends another Enter press and release.
        if (newText.contains("\n") || newText.contains("\r")) {
            // Forward a line break to the renderer as an Enter key press (4) and release (5)
            mengineGLSurfaceView.mRenderer.handleKeyEvent(4, KeyEvent.KEYCODE_ENTER);
            mengineGLSurfaceView.mRenderer.handleKeyEvent(5, KeyEvent.KEYCODE_ENTER);
        }
        // The native call gets the String snapshot taken above, since the view's CharSequence may
        // change before the GL thread runs.
        MEngineHelper.runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeTextChanged(newText);
            }
        });
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    protected void onSelectionChanged(final int selStart, final int selEnd)
    {
        MEngineHelper.runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Native code receives a start and a length, e.g. selStart 3 and selEnd 7 give
                // length 4, and a plain cursor gives 0.
                nativeSelectionChanged(selStart, selEnd - selStart);
            }
        });
        super.onSelectionChanged(selStart, selEnd);
    }

    public void setTextCpp(final String text)
    {
        // The view is changed on the main thread. setText then fires onTextChanged, which reports
        // the new text back to native code.
        MEngineHelper.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                setText(text);
            }
        });
    }

    public void setCursorPositionCpp(final int cursorPosition)
    {
        MEngineHelper.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                int textSize = getText().length();
                try {
                    // Positions past the end are clamped, e.g. text length 5 and position 9 select
                    // 5. Negative positions are not clamped and end in the logged exception.
                    setSelection(textSize > cursorPosition ? cursorPosition : textSize);
                }
                catch (IndexOutOfBoundsException e) {
                    Log.d(TAG, "setCursorPosition IndexOutOfBoundsException: " + e.getLocalizedMessage());
                }
            }
        });
    }

    public void selectTextCpp(final int start, final int length)
    {
        MEngineHelper.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // Converts start and length to an end index, e.g. 2 and 3 select 2 to 5.
                    // Out-of-range values are only logged.
                    setSelection(start, start + length);
                }
                catch (IndexOutOfBoundsException e) {
                    Log.d(TAG, "selectText IndexOutOfBoundsException: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Returns raw start and end indices, unlike the start and length sent to native code.
     */
    public Pair<Integer, Integer> getSelection()
    {
        return new Pair<Integer, Integer>(getSelectionStart(), getSelectionEnd());
    }

    /**
     * A negative value removes the limit, and zero or more installs one. Each later filter
     * receives the previous filter's output, so the length limit counts characters the whitelist
     * may still remove. With max 3, an empty field and whitelist "ab", typing "a1b2" becomes "a1b"
     * and then "ab".
     */
    public void setMaxLength(int maxLength)
    {
        if (maxLength < 0) {
            mLengthFilter = null;

            if (mCharValidationFilter != null) {
                setFilters(new InputFilter[]{mEmojiFilter, mCharValidationFilter});
            } else {
                setFilters(new InputFilter[]{mEmojiFilter});
            }
        } else {
            mLengthFilter = new InputFilter.LengthFilter(maxLength);
            if (mCharValidationFilter != null) {
                setFilters(new InputFilter[]{mEmojiFilter, mLengthFilter, mCharValidationFilter});
            } else {
                setFilters(new InputFilter[]{mEmojiFilter, mLengthFilter});
            }
        }
    }

    /**
     * Keeps only the characters found in mValidSymbols.
     */
    public class CharValidationFilter implements InputFilter
    {
        private String mValidSymbols;

        CharValidationFilter(String validSymbols)
        {
            mValidSymbols = validSymbols;
        }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // A SpannableStringBuilder is edited in place and returned. The loop walks backwards
            // so a deletion never shifts indices still to be visited. Any other source yields a
            // new string built from the kept characters in start..end.
            if (source instanceof SpannableStringBuilder) {
                SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                for (int i = end - 1; i >= start; i--) {
                    char currentChar = source.charAt(i);
                    if (mValidSymbols.indexOf(currentChar) < 0) {
                        sourceAsSpannableBuilder.delete(i, i + 1);
                    }
                }
                return source;
            } else {
                StringBuilder filteredStringBuilder = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char currentChar = source.charAt(i);
                    if (mValidSymbols.indexOf(currentChar) >= 0) {
                        filteredStringBuilder.append(currentChar);
                    }
                }
                return filteredStringBuilder.toString();
            }
        }
    }

    public void setValidationSymbols(String symbols) {
        // An empty string removes the whitelist. The array is rebuilt in the same order
        // setMaxLength uses, so the two setters can be called in either order.
        if (symbols.isEmpty()) {
            mCharValidationFilter = null;

            if (mLengthFilter != null) {
                setFilters(new InputFilter[]{mEmojiFilter, mLengthFilter});
            } else {
                setFilters(new InputFilter[]{mEmojiFilter});
            }
        } else {
            mCharValidationFilter = new CharValidationFilter(symbols);

            if (mLengthFilter != null) {
                setFilters(new InputFilter[]{mEmojiFilter, mLengthFilter, mCharValidationFilter});
            } else {
                setFilters(new InputFilter[]{mEmojiFilter, mCharValidationFilter});
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super runs for every key, but its result is ignored. Only volume keys return false, so
        // the system still handles them, and every other key is reported as consumed.
        super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // Back or Escape moves focus to the GL view and calls hideSystemUI.
            mengineGLSurfaceView.requestFocus();
            MEngineActivity.mContext.hideSystemUI();
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return false;
        }
        return true;
    }

    /**
     * Receives the whole current text, not the changed range.
     */
    private native void nativeTextChanged(String text);

    private native void nativeSelectionChanged(int selStart, int selLength);

    private native void nativeInit();

    private native void nativeDestroy();
}
