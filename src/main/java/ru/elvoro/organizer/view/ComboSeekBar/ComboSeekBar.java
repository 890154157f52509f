/*
 * The seek bar with named stops (android-comboseekbar) that the code uses in this package; written
 * here with the members its callers use: one stop per entry, the entry names drawn under the bar,
 * and the item listener told of the stop where a drag ends.
 */
package ru.elvoro.organizer.view.ComboSeekBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class ComboSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private final List<String> items = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdapterView.OnItemClickListener listener;

    public ComboSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFF808080);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        setOnSeekBarChangeListener(this);
    }

    public void setAdapter(List<String> items) {
        this.items.clear();
        this.items.addAll(items);
        setMax(Math.max(items.size() - 1, 0));
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), (int) (textPaint.getTextSize() * 1.5f));
        invalidate();
    }

    public void setSelection(int position) {
        setProgress(position);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < items.size(); i++) {
            float x = getPaddingLeft() + (getMax() == 0 ? 0 : width * i / (float) getMax());
            canvas.drawText(items.get(i), x, getHeight() - textPaint.descent(), textPaint);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onItemClick(null, this, getProgress(), getProgress());
        }
    }
}
