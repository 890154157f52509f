/*
 * Custom title bar. The constructor reads a caption and an up-button flag from XML attributes and
 * inflates the title bar layout into this view. When inflation finishes, it paints the theme
 * background and passes both values to the navigation icon inside. onFinishInflate runs only when
 * this view is itself inflated from XML, so a toolbar created in code gets neither the background
 * nor the icon setup.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import ru.elvoro.organizer.theme.AppTheme;

/**
 * кастомный тайтлбар
 */
public class ActivityToolbar extends RelativeLayout
{
    protected Context mContext;

    private boolean mShowUpButton;

    private String mCaption;

    public ActivityToolbar(Context context)
    {
        this(context, null);
    }

    public ActivityToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = context;

        TypedArray types = getContext().obtainStyledAttributes(attrs, R.styleable.NavigationIconAttr);
        // Index 1 of the styleable is the up-button flag (default false), and index 0 is the
        // caption, which is null when not set.
        mShowUpButton = types.getBoolean(1, false);
        mCaption = types.getString(0);
        // After recycling, the TypedArray must not be read, which is why both values are copied
        // into fields first.
        types.recycle();

        inflate();
    }

    /**
     * This runs from the constructor, so an override executes before any subclass field
     * initialisers.
     */
    protected void inflate()
    {
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_titlebar, this, true);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        AppTheme theme = AppTheme.getInstance();

        setBackgroundColor(theme.getBackgroundColor());

        // The cast requires the inflated layout to hold a NavigationIcon under this id. If the id
        // is missing, findViewById returns null and the next line throws.
        NavigationIcon navigationIcon = (NavigationIcon) findViewById(R.id.titlebar_navigation_icon);

        navigationIcon.setCaption(mCaption);
        navigationIcon.setShowUpButton(mShowUpButton);
    }
}
