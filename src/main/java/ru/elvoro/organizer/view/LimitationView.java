/*
 * Shows a limitation notice as a checkbox labelled from the limitationDescription attribute;
 * tapping it opens the purchase screen.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import ru.elvoro.organizer.PurchaseHelper;

public class LimitationView extends LinearLayout {
    private String description;

    public LimitationView(Context context) {
        super(context);
        setup(context, null);
    }

    public LimitationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public LimitationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    /**
     * Inflates the limitation layout into this view first, then reads the description that
     * onFinishInflate later puts on the checkbox.
     */
    private void setup(Context context, AttributeSet attrs) {
        inflate(context, R.layout.limitation, this);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LimitationView, 0, 0);
            try {
                description = a.getString(R.styleable.LimitationView_limitationDescription);
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * The framework calls this only when the view itself is inflated from XML, so views built with
     * new don't get the label or the click listener here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final CheckBox checkBox = (CheckBox) findViewById(R.id.limitation_checkbox);
        checkBox.setText(description);
        checkBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseHelper.openPurchase(getContext());
                // Unchecks right after the click, so the box never stays ticked and serves only as
                // a purchase button.
                checkBox.setChecked(false);
            }
        });
    }
}
