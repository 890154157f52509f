/*
 * Shows a dialog-style list of the tasks whose alerts have fired, using the fired-alert id list
 * kept in preferences. onCreate loads and sorts the tasks and closes at once if none resolve.
 * While the activity is resumed, a preference listener resyncs the list whenever that key changes.
 * The adapter shares the same list object, so refreshAlerts edits it in place and then notifies
 * the adapter. Completing, opening or dismissing an alert removes its id from the stored list.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import agenda.TaskItem;

import app.account.TaskRepository;
import app.ui.BaseToolbarActivity;

import ru.elvoro.organizer.OnTaskAlertReceiver;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;

public class TaskAlertActivity extends BaseToolbarActivity {

    /**
     * Shared with the adapter by reference, so changes here are what the list displays after
     * notifyDataSetChanged.
     */
    public final List<TaskItem> alerts = new ArrayList<TaskItem>();
    public AlertAdapter adapter;

    public TaskAlertActivity() {
        super(0);
    }

    @Override
    public int getLayoutId() {
        return R.layout.task_alert_activity;
    }
    @Override
    public int getTitleResId() {
        return R.string.alert_title;
    }

    /**
     * Held in a field so the same listener instance is registered in onResume and unregistered in
     * onPause.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (prefs, key) -> TaskAlertActivity.this.onPreferenceChanged(prefs, key);

    public final void loadAlerts() {
        for (String strId : PreferenceHelper.getFiredTaskAlertList()) {
            // Ids are stored as strings; an id whose task cannot be found as active is skipped.
            TaskItem t = TaskRepository.findActiveTaskById(this, Long.parseLong(strId));
            if (t != null) {
                alerts.add(t);
            }
        }
        if (alerts.size() == 0) {
            finish();
            return;
        }

        // Sorting by due time happens only on the first load; tasks added later by refreshAlerts
        // are appended at the end.
        Collections.sort(alerts, TaskRepository.dueComparator());

        ListView listView = findViewById(R.id.task_alert_container);
        adapter = new AlertAdapter(LayoutInflater.from(this), alerts);
        listView.setAdapter(adapter);
    }

    public final void onPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals(getString(R.string.pref_fired_task_alerts_key))) {
            refreshAlerts();
        }
    }

    public final void refreshAlerts() {
        List<String> firedAlerts = PreferenceHelper.getFiredTaskAlertList();
        // Index i advances only when an item is kept, so no element is skipped after a removal.
        // Example: alerts [A,B] and fired [B,C] drop A and keep B, which leaves C to be appended
        // below as [B,C].
        for (int i = 0; i < alerts.size(); ) {
            String id = String.valueOf(alerts.get(i).getId());
            if (!firedAlerts.contains(id)) {
                alerts.remove(i);
            } else {
                // Ids already shown are removed from the working list, so only newly fired ids
                // remain for the loop below.
                firedAlerts.remove(id);
                ++i;
            }
        }
        for (String id : firedAlerts) {
            TaskItem alertTask = TaskRepository.findActiveTaskById(this, Long.parseLong(id));
            if (alertTask != null) {
                alerts.add(alertTask);
            }
        }

        adapter.notifyDataSetChanged();
        // The activity closes once no fired alerts remain.
        if (alerts.size() == 0) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(true);

        setTitle(R.string.alert_title);

        loadAlerts();
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener);
        // Resyncs on resume, since preference changes made while paused were not heard by the
        // listener.
        refreshAlerts();
    }

    public static class AlertAdapter extends BaseAdapter {

        public final LayoutInflater inflater;
        public final List<TaskItem> alerts;

        public AlertAdapter(LayoutInflater inflater, List<TaskItem> alerts) {
            this.inflater = inflater;
            this.alerts = alerts;
        }

        @Override
        public int getCount() {
            return alerts.size();
        }

        @Override
        public long getItemId(int i) {
            // Positions double as ids; they are not stable task ids.
            return i;
        }

        @Override
        public Object getItem(int i) {
            return alerts.get(i);
        }

        public final void onTaskChangeCompleted(final TaskItem task, View v, boolean isCompleted) {
            task.setCompleted(isCompleted);
            // Completing a task also clears its fired alert before the task is saved.
            PreferenceHelper.removeFiredTaskAlert(task.getId());
            TaskRepository.saveTask(inflater.getContext(), task, false);
        }

        public final void onTaskNoteChanged(final TaskItem task, View v, String newNote) {
            task.setExtraNotes(newNote);
            TaskRepository.saveTask(inflater.getContext(), task, false);
        }

        public final void openTaskInfo(final TaskItem task, View v) {
            Context ctx = inflater.getContext();
            Intent infoDialogIntent = new Intent(ctx, TaskInfoActivity.class);
            Bundle bundle = TaskInfoActivity.buildExtras(task, null);
            infoDialogIntent.putExtras(bundle);
            ctx.startActivity(infoDialogIntent);

            // The fired alert is cleared after the info screen is launched, so an opened task
            // drops off this list.
            PreferenceHelper.removeFiredTaskAlert(task.getId());
            OnTaskAlertReceiver.showTaskAlertsSilently(inflater.getContext());
        }

        public final View.OnClickListener dismissClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One shared listener serves every row; the task comes from the tag set on the
                // dismiss view in getView.
                TaskItem task = (TaskItem) v.getTag();
                PreferenceHelper.removeFiredTaskAlert(task.getId());
                OnTaskAlertReceiver.showTaskAlertsSilently(inflater.getContext());
            }
        };

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.task_alert_item, viewGroup, false);
            }
            TaskView taskView = (TaskView) view.findViewById(R.id.task_alert_item_taskview);
            View dismissView = view.findViewById(R.id.task_alert_item_dismiss);

            final TaskItem task = alerts.get(i);
            taskView.bindTask(task);
            // Listeners are rebound on every call and capture the current task, so a recycled row
            // never acts on the task it showed before.
            taskView.setOnChangeCompleted((v, isCompleted) -> this.onTaskChangeCompleted(task, v, isCompleted));
            taskView.setOnChangeNote((v, newNote) -> this.onTaskNoteChanged(task, v, newNote));
            taskView.setOnClickListener(v -> this.openTaskInfo(task, v));
            dismissView.setTag(task);
            dismissView.setOnClickListener(dismissClickListener);
            return view;
        }
    }
}
