/*
 * Draws a diagonal corner ribbon that says whether a feature is in demo, with the days left, or
 * must be bought, and opens the purchase screen when the ribbon corner is touched. The feature id
 * comes from a constructor argument or, when attributes are given, from XML. The first visible
 * onDraw asks FeatureChecker for the mode and the remaining days, picks colors through applyColors
 * and caches the result. Each draw then rebuilds the band path from the measured size and places
 * two rotated lines of text with drawRotatedText.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.elvoro.organizer.PurchaseHelper;
import ru.elvoro.organizer.FeatureChecker;

/**
 * Метка положения пользователя относительно покупки приложения
 */
public class DemoMark extends View {
    private final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Paint demoTextPaint = new Paint();
    private final Path trianglePath = new Path();

    /**
     * Конструктор.
     *
     * @param context контекст
     */
    public DemoMark(Context context) {
        this(context, null);
    }

    /**
     * Конструктор.
     *
     * @param context контекст
     * @param attrs   атрибуты
     */
    public DemoMark(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Конструктор.
     *
     * @param context  контекст
     * @param attrs    атрибуты
     * @param defStyle стиль по-умолчанию
     */
    public DemoMark(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * When attrs is non-null, the featureId argument is replaced by the XML value, which defaults
     * to the feature_profiles resource; with null attrs the argument is kept.
     */
    public DemoMark(Context context, AttributeSet attrs, int defStyle, int featureId) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.DemoMark,
                    0, 0);
            try {
                featureId = a.getInteger(R.styleable.DemoMark_featureId,
                        context.getResources().getInteger(R.integer.feature_profiles));
            } finally {
                a.recycle();
            }
        }
        this.featureId = featureId;
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && getVisibility() == VISIBLE) {
                    // Accepts only presses on or below the line x + y = height. For a 100x100
                    // view, a press at (30, 80) sums to 110 and opens purchase, while (20, 30)
                    // sums to 50 and is not consumed.
                    if (event.getX() + event.getY() >= v.getHeight()) {
                        PurchaseHelper.openPurchase(getContext());
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Идентификатор фичи
     */
    private int featureId;
    /**
     * Количество дней, до окончания демо
     */
    private long daysLeft;

    private MarkType mode;

    private static enum MarkType {
        Demo, Limited
    }

    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }

    /**
     * Признак того, что фича доступна в демо-режиме
     *
     * @return {@code true} - нужно показывать плашку с информацией о демо
     */
    public boolean isDemo() {
        return FeatureChecker.isDemo(featureId);
    }

    private final Rect textBounds = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {
        if (getVisibility() == VISIBLE) {
            // Mode, days and colors are read once, on the first visible draw, and then reused, so
            // featureId changes after that don't change the mark.
            if (!initialized) {
                daysLeft = FeatureChecker.getDaysLeft(featureId);
                mode = isDemo() ? MarkType.Demo : MarkType.Limited;
                if (mode == MarkType.Demo) {
                    applyColors(R.color.demoMarkBackgroundColor, R.color.demoMarkTextColor, true);
                } else {
                    applyColors(R.color.limitedMarkBackgroundColor, R.color.limitedMarkTextColor, false);
                }
                initialized = true;
            }
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // For a width of 100 the cathet is 50, textSize is 50/√2·0.5 ≈ 17.7 and the lower text
            // size is ≈ 35.4 − 17.7 ≈ 17.7. The second start point is then ≈ (50 + 12.5, 50 +
            // 12.5) = (62.5, 62.5) for a square view; width / 2 here is integer division.
            float cathetLength = width * 0.5f;
            float textSize = (float) (cathetLength / Math.sqrt(2)) * 0.5f;
            float baselineBottomTexSize = (float) (cathetLength / Math.sqrt(2)) - textSize;
            float baselineBottomTextStartX = (float) (width / 2 + baselineBottomTexSize / Math.sqrt(2));
            float baselineBottomTextStartY = (float) (height / 2 + baselineBottomTexSize / Math.sqrt(2));
            float demoTextStartX = width / 2f;
            float demoTextStartY = height / 2f;
            // The band runs from the bottom-left to the top-right corner and is cut back along a
            // parallel line through (width, height/2) and (width/2, height), so the bottom-right
            // corner itself stays uncovered.
            trianglePath.reset();
            trianglePath.moveTo(0, height);
            trianglePath.lineTo(width, 0);
            trianglePath.lineTo(width, height * 0.5f);
            trianglePath.lineTo(cathetLength, height);
            trianglePath.close();
            canvas.drawPath(trianglePath, backgroundPaint);

            String baselineBottomText; // "N days left"
            String demoText; // "DEMO"
            if (mode == MarkType.Demo) {
                // Exactly one day left gets its own phrase; any other count, including zero, is
                // shown as a number.
                baselineBottomText = daysLeft == 1
                        ? "last day"
                        : daysLeft + " days left";
                demoText = "DEMO";
            } else {
                baselineBottomText = "BUY";
                demoText = "FEATURE";
            }
            drawRotatedText(canvas, baselineBottomText, baselineBottomTexSize, demoTextStartX, demoTextStartY, demoTextPaint);
            drawRotatedText(canvas, demoText, textSize, baselineBottomTextStartX, baselineBottomTextStartY, textPaint);
        }
        super.onDraw(canvas);
    }

    private void applyColors(int textBackgroundColor, int textTextColor, boolean isTextFakeBold) {
        backgroundPaint.setColor(getContext().getResources().getColor(textBackgroundColor));
        textPaint.setColor(getContext().getResources().getColor(textTextColor));
        textPaint.setFakeBoldText(isTextFakeBold);
        // Both text paints share one color; only textPaint can be fake-bold.
        demoTextPaint.setColor(textPaint.getColor());
    }

    /**
     * Sets the paint to 90% of textSize and measures the text. It then shifts the origin back
     * along the diagonal by half the text width over √2, nudges it by theta and rotates by -45°,
     * so the text runs up-right roughly centered on (startX, startY). drawText uses the bounds
     * height as its baseline, so the glyphs sit below the rotated origin. save and restore keep
     * the translation and rotation out of later drawing.
     */
    private void drawRotatedText(Canvas canvas, String text, float textSize, float startX, float startY, Paint paint) {
        canvas.save();
        paint.setTextSize(textSize * 0.9f);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        double ph = textBounds.width() / 2 / Math.sqrt(2);
        float theta = (float) ((textSize - textBounds.height()) / 2 / Math.sqrt(2));
        canvas.translate((float) (startX - ph) + theta, (float) (startY + ph) + theta);
        canvas.rotate(-45);
        canvas.drawText(text, 0, textBounds.height(), paint);
        canvas.restore();
    }

    private boolean initialized = false;
}
