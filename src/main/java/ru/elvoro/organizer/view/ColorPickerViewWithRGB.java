/*
 * Combines a color picker view with a text field holding a "#RRGGBB" code, both kept in step with
 * one current color. Picker changes rewrite the code text. Typing a complete seven-character code
 * that parses moves the picker without rewriting the text. Each change sets the color as the
 * field's background, picks black or white text by brightness, then tells the single registered
 * listener.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import ru.elvoro.organizer.trial.R;

public class ColorPickerViewWithRGB extends FrameLayout {
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final ColorPickerView mColorPickerView;
    private final StylableEditText mCodeView;
    private int mNewColor;
    private OnColorChangedListener mListener;

    private final TextWatcher mChangeColorTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            // Only complete codes such as "#1A2B3C" are tried; parse failures are ignored, so
            // partial or bad input leaves the color unchanged.
            if (str.length() == 7) {
                int color;
                try {
                    color = Color.parseColor(str);
                } catch (IllegalArgumentException ignored) {
                    return;
                }
                // fromText true keeps the typed text from being replaced while the user edits it.
                setColor(color, true);
            }
        }
    };

    public ColorPickerViewWithRGB(Context context) {
        this(context, null);
    }

    public ColorPickerViewWithRGB(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ColorPickerViewWithRGB(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        View view = inflate(context, R.layout.color_picker, null);
        addView(view);
        mColorPickerView = (ColorPickerView) view.findViewById(R.id.color_picker);
        mCodeView = (StylableEditText) view.findViewById(R.id.color_picker_code);
        mColorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                setColor(color);
            }
        });
        mCodeView.addTextChangedListener(mChangeColorTextWatcher);
        // mNewColor still holds its default of 0 here, so the field starts at "#000000".
        setColor(mNewColor);
    }

    public void setColor(int color) {
        setColor(color, false);
    }

    /**
     * Updates the picker, the code text and its styling, then the listener, in that order.
     * fromText tells whether the text field caused the change.
     */
    private void setColor(int color, boolean fromText) {
        mNewColor = color;
        if (mColorPickerView != null) {
            mColorPickerView.setColor(mNewColor);
        }
        // Alpha is dropped, so 0x801A2B3C shows as "#1A2B3C".
        String code = String.format("#%06X", 0xFFFFFF & color);
        if (mCodeView != null) {
            if (!fromText) {
                // The watcher is detached around setText, so the new text does not feed back into
                // setColor.
                mCodeView.removeTextChangedListener(mChangeColorTextWatcher);
                mCodeView.setText(code);
                mCodeView.addTextChangedListener(mChangeColorTextWatcher);
            }
            float[] hsv = new float[3];
            Color.colorToHSV(mNewColor, hsv);
            // Value 0.65 or brighter gets black text: pure yellow (value 1.0) gets black, and a
            // dark navy gets white.
            int textColor = hsv[2] >= 0.65 ? Color.BLACK : Color.WHITE;
            mCodeView.setTextColor(textColor);
            mCodeView.setBackgroundColor(color);
        }
        if (mListener != null) {
            // Fires for picker, typed and programmatic changes alike.
            mListener.onColorChanged(color);
        }
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }
}
