/*
 * Toolbar button made of a caption and an optional up arrow: the constructor reads the caption and
 * show-up flag from XML attributes and inflates the navigation_icon layout into itself, and
 * onFinishInflate applies them and attaches a shared click handler to the inner clickable group.
 * The setters update the fields and reapply them at once. A listener passed to setOnClickListener
 * is only stored, not attached to this layout.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.elvoro.organizer.theme.AppTheme;

/**
 * Кнопка на тулбаре с возможностью назначения вида стрелка вверх
 */
public final class NavigationIcon extends LinearLayout {
    View.OnClickListener mOnClickListener;
    private boolean mShowUpButton;
    private String mCaption;

    public NavigationIcon(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NavigationIconAttr);
        // Styleable index 1 holds the show-up flag (false when absent) and index 0 the caption
        // (null when absent).
        mShowUpButton = a.getBoolean(1, false);
        mCaption = a.getString(0);
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.navigation_icon, this, true);
    }

    public NavigationIcon(Context context) {
        this(context, null);
    }

    public void setShowUpButton(boolean showUpButton){
        mShowUpButton = showUpButton;
        initUpButton();
    }

    public void setCaption(String caption){
        mCaption = caption;
        initText();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initText();
        initUpButton();
        findViewById(R.id.navigation_clickable_group).setOnClickListener(mOnClickListenerHandler);
    }

    /**
     * применение цветовой схемы и подписи к кнопке
     */
    public void initText() {
        TextView buttonText = (TextView) findViewById(R.id.navigation_icon_text);
        buttonText.setTextColor(AppTheme.getCurrent().getTextColor());
        buttonText.setText(mCaption);
    }

    /**
     * определяем нужно ли показывать кнопку по стрелке
     */
    public void initUpButton() {
        ImageView btnUp = (ImageView) findViewById(R.id.navigation_icon_up);
        if(mShowUpButton){
            btnUp.setVisibility(VISIBLE);
        } else {
            // Showing the arrow later does not make the group clickable again.
            findViewById(R.id.navigation_clickable_group).setClickable(false);
            btnUp.setVisibility(GONE);
        }
    }


    /**
     * Событие Нажатие на кнопку
     */
    View.OnClickListener mOnClickListenerHandler = new NavigationClickListener(this);


    /**
     * добавляет обработчик OnClickListener
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

}
