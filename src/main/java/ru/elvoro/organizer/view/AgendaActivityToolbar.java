/*
 * Agenda screen toolbar: it inflates its own title bar layout, then after inflation finds the
 * backup-reminder icon, registers a preference-change listener bound to this toolbar, shows the
 * reminder with a blinking animation when it is due, and wires the add-task and add-event buttons
 * to listeners that hold this toolbar. skinUpdate repeats the post-inflation setup after a skin
 * change.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import ru.elvoro.organizer.Settings2;
import ru.elvoro.organizer.TimeProvider;

public class AgendaActivityToolbar extends ActivityToolbar {
    ImageView mExclamation;
    
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; the same
     * instance is registered each time initViews runs.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = new PreferenceChangeListener(this);

    public AgendaActivityToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AgendaActivityToolbar(Context context) {
        this(context, null);
    }

    @Override
    final protected void inflate() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.agenda_titlebar, this, true);
    }

    @Override
    final protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * инициализация данных в представлении
     */
    private void initViews() {
        mExclamation = (ImageView) findViewById(R.id.titlebar_exclamation);
        SharedPreferences.OnSharedPreferenceChangeListener listener = this.listener;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        settings.registerOnSharedPreferenceChangeListener(listener);
        initExclamation(mExclamation);
        findViewById(R.id.titlebar_add_task).setOnClickListener(new AddTaskClickListener(this));
        findViewById(R.id.titlebar_add_event).setOnClickListener(new AddEventClickListener(this));
    }
    
    /**
     * проверка включена ли напоминалка, 
     * если включена, то проверяем сколько дней прошло с последнего бэкапа, 
     * если 13 или больше то мигаем напоминалкой
     */
    final void initExclamation(final View exclamation) {
    	if (exclamation != null) {
	    	int visible = View.GONE;
	    	if(Settings2.isBackupReminderEnabled()) {
		    	long now = TimeProvider.now().getTimeInMillis();
		    	long lastBackup = Settings2.getLastBackupTime().getTimeInMillis();
		    	long diff = now - lastBackup;
		    	// The threshold in milliseconds is 13 × 86,400,000; e.g. a backup 14 days old
		    	// gives diff 1,209,600,000, so the icon shows, while 12 days (1,036,800,000) keeps
		    	// it GONE.
		    	if (diff >= 1123200000) {
		    		visible = View.VISIBLE;
		    	}
	    	}	    	
	    	exclamation.setVisibility(visible);
	    	if (visible == View.VISIBLE) {
	    		exclamation.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.exclamation));
	    	}
    	}
    }

    public void skinUpdate() {
        // Calls the parent's onFinishInflate directly, then rebuilds the views, replacing both
        // button click listeners.
        super.onFinishInflate();
        initViews();
    }
}
