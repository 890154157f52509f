/*
 * Covers a feature's area with a glass layer and a corner mark, depending on how much of the
 * feature the user may use. A constructor takes the feature id from the layout attribute, or
 * directly as an argument, and passes it to setupFeature, which settles everything once. At full
 * level the view only hides itself. Otherwise it stacks a full-size plain view and a DemoMark in
 * the bottom-right corner. The glass gets a background and opens the purchase screen on tap only
 * when the mark is not in demo mode.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import ru.elvoro.organizer.PurchaseHelper;
import ru.elvoro.organizer.FeatureChecker;

/**
 * Стеклянная вьюшка для загрзнения информации о демо или необходимости покупки
 */
public class DemoGlassView extends RelativeLayout {
    public DemoGlassView(Context context) {
        this(context, null);
    }

    public DemoGlassView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DemoGlassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.DemoGlassView,
                0, 0);
        int featureId;
        try {
            // Falls back to the feature_widgets resource integer when the layout gives no
            // glassFeatureId; recycle in finally releases the TypedArray even if reading throws.
            featureId = a.getInteger(R.styleable.DemoGlassView_glassFeatureId,
                    context.getResources().getInteger(R.integer.feature_widgets));
        } finally {
            a.recycle();
        }
        setupFeature(context, featureId);
    }

    public DemoGlassView(Context context, AttributeSet attrs, int defStyle, int featureId) {
        super(context, attrs, defStyle);
        setupFeature(context, featureId);
    }

    private Context context;

    private void setupFeature(Context context, int featureId) {
        this.context = context;
        FeatureChecker.FeatureLevel featureLevel = FeatureChecker.getFeatureLevel(featureId);
        if (featureLevel == FeatureChecker.FeatureLevel.full) {
            // INVISIBLE rather than GONE, so the view still takes its layout space, and no
            // children are added.
            setVisibility(INVISIBLE);
            return;
        }
        View glasView = new View(context);
        glasView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(glasView);
        // Null attrs keep the passed featureId, because DemoMark reads its own attribute only when
        // attrs are present.
        DemoMark demoMark = new DemoMark(context, null, 0, featureId);
        int markSize = context.getResources().getDimensionPixelSize(R.dimen.demo_mark_default_size);
        LayoutParams params = new LayoutParams(markSize, markSize);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        demoMark.setLayoutParams(params);
        addView(demoMark);
        if (!demoMark.isDemo()) {
            glasView.setBackgroundColor(0xE0202020);
            glasView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PurchaseHelper.openPurchase(DemoGlassView.this.context);
                }
            });
        }
    }
}
