package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ThemeColors;

/**
 * Отображает день в неделе или день месяца и день недели под ним
 */
public class DateView extends LinearLayout {
    /**
     * Конструктор.
     *
     * @param context контекст
     */
    public DateView(Context context) {
        this(context, null);
    }

    /**
     * Конструктор.
     *
     * @param context контекст
     * @param attrs   атрибуты
     */
    public DateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Конструктор.
     *
     * @param context  контекст
     * @param attrs    атрибуты
     * @param defStyle стиль по-умолчанию
     */
    public DateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        primaryText = new TextView(context);
        secondaryText = new TextView(context);
        float baseTextSize = primaryText.getTextSize();
        primaryText.setGravity(Gravity.END);
        primaryText.setSingleLine();
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 0.8f);
        secondaryText.setGravity(Gravity.END);
        secondaryText.setSingleLine();
        secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.3f);
        secondaryText.setPadding(0, -Math.round(baseTextSize / 3), 0, 0);
        normalColor = ThemeColors.forCurrentTheme().brightForegroundColor;
        highlightColor = ThemeColors.forCurrentTheme().agendaDayLineHolidayColor;
        addView(primaryText);
        addView(secondaryText);
    }

    /**
     * Установить текст для отображения.
     *
     * @param primary      текст который будет отображаться сверху
     * @param secondary    текст который будет отображаться снизу
     * @param isHighlighed {@code true} - текст будет подсвечен
     */
    public void setText(String primary, String secondary, boolean isHighlighed) {
        boolean changed = false;
        if (!primary.contentEquals(primaryText.getText())) {
            primaryText.setText(primary);
            changed = true;
        }
        if (!secondary.contentEquals(secondaryText.getText())) {
            secondaryText.setText(secondary);
            changed = true;
        }
        if (changed) {
            int color = isHighlighed ? highlightColor : normalColor;
            primaryText.setTextColor(color);
            secondaryText.setTextColor(color);
            post(new Runnable() {
                @Override
                public void run() {
                    // update size containers to redraw
                    primaryText.requestLayout();
                    secondaryText.requestLayout();
                    requestLayout();
                }
            });
        }
    }

    private final TextView primaryText;
    private final TextView secondaryText;
    private final int normalColor;
    private final int highlightColor;
}
