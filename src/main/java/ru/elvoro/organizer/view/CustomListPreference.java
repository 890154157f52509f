package ru.elvoro.organizer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;

/**
 * CustomListPreference
 * <p/>
 * Класс переопределяет диалог предпочтений, добавляя поверх модального окна
 * вывод изменения стиля на лету
 */
public class CustomListPreference extends ListPreference {

    Context mContext;
    LayoutInflater mInflater;
    CustomListPreferenceAdapter customListPreferenceAdapter = null;

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    
    /**
     * переопределяет вид стандартного диалога для предпочтений
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setPositiveButton(null, null);
        customListPreferenceAdapter = new CustomListPreferenceAdapter(this, mContext);
        builder.setAdapter(customListPreferenceAdapter, new SkinSelectListener(this));
    }


}
