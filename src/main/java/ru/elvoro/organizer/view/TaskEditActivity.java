/*
 * Creates, edits or copies a single task through a form. onCreate reads the intent extras
 * (profile, task id, copy flag, due date and shared text), loads the active task lists with the
 * selected ones sorted first, then loads or builds the task, fills the views and wires their
 * listeners. While the user works, the form state lives partly in fields (dueDate, recurrenceRule,
 * initialList) and partly in the task itself. saveTask, run on Back or on the save menu item,
 * reads the form back into the task and persistTask writes it through TaskRepository. Recurrence
 * edits arrive either inline from the repeating view or as a result from
 * RecurrenceRuleEditActivity. The static helpers at the end build the intents that launch this
 * screen.
 */
package ru.elvoro.organizer.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;

import app.account.TaskRepository;
import app.time.TextFormatter;
import app.time.TimeZones;
import helpers.ViewBinder;
import intents.TaskIntentHelper;
import agenda.RecurrenceRule;
import agenda.SortOrder;
import agenda.TaskItem;
import agenda.TaskListEntry;
import app.agenda.DrawerUpdater;
import app.core.ThemeColors;
import app.ui.BaseToolbarActivity;
import app.ui.SpeechHelper;
import app.dialog.DialogFactory;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.elvoro.organizer.trial.R;

public class TaskEditActivity extends BaseToolbarActivity {
  /**
   * Due time in milliseconds. It is read only for new tasks, and -1 means the extra is absent.
   */
  public static final String EXTRA_DUE_DATE = "due_date";
  /**
   * Profile id. When it is absent, NO_PROFILE_ID is passed to getProfile, and a null profile makes
   * onCreate fall back to the list ids stored in preferences.
   */
  public static final String EXTRA_PROFILE_ID = "ru.elvoro.organizer.view.TaskEditActivity.PROFILE_ID";
  /**
   * Id of the task to edit. A missing id or -1 falls back to TaskIntentHelper.readTaskId, and -1
   * from both means a new task.
   */
  public static final String EXTRA_ACTION_TASK_ID = "ru.elvoro.organizer.view.TaskEditActivity.ACTION_TASK_ID";
  /**
   * When true, the loaded task is duplicated and persistTask inserts it as a new row instead of
   * updating it.
   */
  public static final String EXTRA_IS_COPYING = "ru.elvoro.organizer.view.TaskEditActivity.IS_COPYING";

  /**
   * Request codes that onActivityResult uses to tell the voice title result from the recurrence
   * editor result.
   */
  public static final int REQUEST_VOICE_TITLE = 1;
  public static final int REQUEST_RECURRENCE = 2;

  /**
   * Active lists in sorted order. TaskListAdapter reads this list directly, so spinner positions
   * are indexes into it.
   */
  public List<TaskListEntry> taskLists;
  /**
   * Local ids of the lists chosen by the profile or the preferences. They put those lists first in
   * sortTaskLists and draw them brighter in the spinner.
   */
  public List<Long> selectedIds;
  /**
   * Date shown on the pick button, at day precision. It is written into the task in
   * collectFormData only when the button text differs from the default label.
   */
  public Calendar dueDate;
  public boolean isNewTask;
  public TaskItem task;
  public LayoutInflater inflater;
  public Button pickDateButton;
  public RepeatingView repeatingView;
  public ContactsEditText contactsView;
  public TaskReminderListView reminderList;
  /**
   * Boxed so that getTitleResId can treat an unset value as "not copying". onCreate assigns it
   * before calling super.onCreate.
   */
  public Boolean isCopying = null;
  /**
   * List currently chosen in the spinner. It is the target for an insert, and a difference from
   * the task's own list triggers a move.
   */
  public TaskListEntry initialList = null;
  /**
   * List the task belonged to when the form opened. It is restored on the task before the original
   * is marked deleted during a move.
   */
  public TaskListEntry originalList = null;
  /**
   * Always null. It is passed as the second argument of setRule in setupViews.
   */
  public final Integer emptyProfileId = null;

  /**
   * new GregorianCalendar(y, m, d) yields midnight in the default zone. Refreshing the button text
   * then makes collectFormData see the date as set.
   */
  public final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      dueDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
      refreshDateButton();
    }
  };
  /**
   * Rule saved when the repeat toggle is switched off, so switching it on again restores it
   * instead of starting a new daily rule.
   */
  public String recurrenceRule = null;

  public TaskEditActivity() {
    super(0);
  }

  /**
   * Static accessors through which TaskListAdapter reaches the activity's lists and inflater.
   */
  public static List<TaskListEntry> getTaskLists(TaskEditActivity activity) {
    return activity.taskLists;
  }

  public static LayoutInflater getInflater(TaskEditActivity activity) {
    return activity.inflater;
  }

  public static TaskItem getTask(TaskEditActivity activity) {
    return activity.task;
  }

  public static List<Long> getSelectedIds(TaskEditActivity activity) {
    return activity.selectedIds;
  }

  public static void setDueDate(TaskEditActivity activity, Calendar dueDate) {
    activity.dueDate = dueDate;
  }

  public static void setSelectedList(TaskEditActivity activity, TaskListEntry list) {
    activity.initialList = list;
  }

  /**
   * Maps a priority spinner index to a stored priority byte via indexToPriority.
   */
  public static byte toPriority(TaskEditActivity activity, int index) {
    return activity.indexToPriority(index);
  }

  public static void updateDateButton(TaskEditActivity activity) {
    activity.refreshDateButton();
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A voice result replaces the title text. Results other than RESULT_OK from either request are
    // ignored here, but every result is still passed to super.
    if (requestCode == REQUEST_VOICE_TITLE && resultCode == RESULT_OK) {
      final EditText titleView = (EditText) findViewById(R.id.taskEdit_title);
      titleView.setText(SpeechHelper.getSpeechResult(data));
    } else if (requestCode == REQUEST_RECURRENCE && resultCode == RESULT_OK) {
      // Reads the "rrule" key, the same key openRecurrenceEditor puts into its extras.
      final String value = data.getStringExtra("rrule");
      task.setRecurrence(value);
      final GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance(TimeZones.getDefaultZone());
      cal.setTimeInMillis(task.getStartDate().getTime());
      // The rule is anchored at the task's start time in the default zone before the repeating
      // view displays it.
      RecurrenceRule rule = RecurrenceRule.parse(this, task.getRecurrence(), false).withStart(cal);
      repeatingView.setRule(rule, null);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public final void onBackPressed() {
    // Back always saves first. saveTask skips only a new task that has neither a title nor notes.
    saveTask();
    super.onBackPressed();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Read before super.onCreate so the title resource can reflect copying if it is looked up
    // during base setup.
    isCopying = getIntent().getBooleanExtra(EXTRA_IS_COPYING, false);
    super.onCreate(savedInstanceState);

    // Legacy shortcut request. It returns an intent that reopens this screen with no extras, which
    // creates a blank new task, and finishes without building the form.
    if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
      final Intent newShortcutIntent = new Intent(this, TaskEditActivity.class);
      final Intent.ShortcutIconResource shortcutIconResource = Intent.ShortcutIconResource
          .fromContext(this, R.drawable.ic_shortcut_add_task);
      final Intent shortcutData = new Intent();
      shortcutData
          .putExtra(Intent.EXTRA_SHORTCUT_INTENT, newShortcutIntent);
      shortcutData.putExtra(Intent.EXTRA_SHORTCUT_NAME,
          getString(R.string.menu_add_task));
      shortcutData.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
          shortcutIconResource);
      setResult(RESULT_OK, shortcutData);
      finishAndRemoveTask();
      return;
    }

    inflater = LayoutInflater.from(this);

    this.taskLists = new ArrayList<TaskListEntry>();

    final Intent intent = getIntent();
    final DrawerUpdater profile = PreferenceHelper.getProfile(intent.getIntExtra(EXTRA_PROFILE_ID, PreferenceHelper.NO_PROFILE_ID));

    final List<TaskListEntry> activeTaskLists = TaskRepository.loadActiveLists(this);
    this.taskLists.addAll(activeTaskLists);
    // Profile ids take precedence over the global list ids from preferences.
    if (profile == null)
      this.selectedIds = Arrays.asList(PreferenceHelper.getTaskListIds());
    else
      selectedIds = profile.ids;
    // Must run after selectedIds is assigned, because the comparator reads it.
    sortTaskLists();

    // When an existing task id fails to load, the screen finishes after loadTaskFromIntent shows
    // its toast.
    if (!loadTaskFromIntent()) {
      finishAndRemoveTask();
      return;
    }

    // Without any active list the task cannot be assigned anywhere, so the screen closes with an
    // error toast.
    if (this.taskLists.size() == 0) {
      Toast.makeText(this, R.string.taskedit_error_tasklist_empty, Toast.LENGTH_LONG).show();
      finishAndRemoveTask();
      return;
    }

    // setupViews must come first, because bindListeners uses repeatingView, which setupViews
    // assigns.
    setupViews();

    bindListeners();

    SpeechHelper.setupSpeechButton(this, R.id.taskEdit_title_voice, REQUEST_VOICE_TITLE);
  }

  /**
   * Fills task and isNewTask from the intent. It returns false only when an existing id has no
   * stored task.
   */
  public final boolean loadTaskFromIntent() {
    final Intent intent = getIntent();

    long taskId = intent.getLongExtra(EXTRA_ACTION_TASK_ID, -1L);
    if (taskId == -1L)
      taskId = TaskIntentHelper.readTaskId(this, intent, -1L);
    isNewTask = taskId == -1L;

    if (isNewTask) {
      // New tasks get -1 as their id, which matches the "new" marker used above.
      task = new TaskItem(new com.google.api.services.tasks.model.Task(), -1, null);
      final long dueDate = intent.getLongExtra(EXTRA_DUE_DATE, -1);
      if (dueDate != -1)
        task.setDueKeepingTime(DateTimeUtils.toDateTimeFromMillis(dueDate));

      // Plain text shared into the app via ACTION_SEND becomes the notes of the new task.
      if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND) &&
          intent.getType() != null && "text/plain".equals(intent.getType())) {
        final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null)
          task.setExtraNotes(text);
      }

      // New tasks adjust the soft input only on tablets, while existing tasks always adjust it.
      if (getResources().getBoolean(R.bool.isTablet)) {
        adjustSoftInput();
      }
    } else {
      task = TaskRepository.loadTaskById(this, taskId);
      if (task == null) {
        Toast.makeText(this, R.string.task_not_found, Toast.LENGTH_LONG).show();
        return false;
      }
      // isNewTask stays false for a copy, so persistTask relies on isCopying to insert it rather
      // than update it.
      if (isCopying)
        task = task.duplicate();
      adjustSoftInput();
    }
    return true;
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.edit_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // The base toolbar handling gets the first chance to consume the item.
    if (super.onOptionsItemSelected(item))
      return true;

    final int id = item.getItemId();
    if (id == R.id.commandline_save) {
      saveTask();
      finishAndRemoveTask();
      return true;
    }
    // Cancel finishes without saving, so no result is set here.
    if (id == R.id.commandline_cancel) {
      finishAndRemoveTask();
      return true;
    }
    return false;
  }

  /**
   * Copies the form into the task and persists it. An empty new task is dropped silently, with no
   * result and no toast.
   */
  private void saveTask() {
    collectFormData();
    if (isNewTask && TextUtils.isEmpty(task.getTitle()) && TextUtils.isEmpty(task.getExtraNotes()))
      return;
    final Intent data = new Intent();
    persistTask(data);
    setResult(RESULT_OK, data);
    Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_LONG).show();
  }

  /**
   * Reminders and contacts are stored on the task first. Then one of three cases runs: insert for
   * a new task or a copy, update in place when the list is unchanged, or move. In a move from list
   * A to list B, a copy is inserted into B, the task is reset to A and marked deleted there, and
   * the returned id is the copy's id.
   */
  public final void persistTask(Intent result) {
    reminderList.saveReminders(task);
    task.setContacts(contactsView.getContacts());
    final long taskId;

    if (isNewTask || isCopying) {
      taskId = TaskRepository.insertTaskWithList(this, task, initialList.getLocalId(), false);
    } else if (task.getTaskList().equals(initialList)) {
      TaskRepository.saveTask(this, task, false);
      taskId = task.getId();
    } else {
      // moved to another list: insert a copy there and delete the original
      taskId = TaskRepository.insertTaskWithList(this, task.copy(), initialList.getLocalId(), false);
      task.setTaskList(originalList);
      TaskRepository.markDeleted(this, task, false);
    }
    TaskIntentHelper.writeResult(this, result, taskId, task.getTitle());
  }

  /**
   * Completion is written only when it changed, which leaves the task's completion state alone
   * when the box was not touched.
   */
  public final void collectFormData() {
    task.setTitle(ViewBinder.readText(this, R.id.taskEdit_title));
    task.setExtraNotes(ViewBinder.readNotes(this, R.id.taskEdit_editNotes));
    final boolean completed = ViewBinder.readChecked(this, R.id.taskEdit_checkBoxCompleted);
    if (completed != task.isCompleted())
      task.setCompleted(completed);

    final String buttonText = ViewBinder.readButtonText(this, R.id.taskEdit_buttonPickDate);
    final String defaultText = getString(R.string.taskEdit_pickButtonDefault);
    // The due date is detected by the button text. clearDate resets the text to the default, which
    // stores null here; any picked date stores dueDate.
    if (buttonText.equals(defaultText))
      task.setDueKeepingTime(null);
    else
      task.setDueKeepingTime(DateTimeUtils.toDateTimeFromDate(dueDate.getTime()));
  }

  @Override
  public int getLayoutId() {
    return R.layout.task_edit;
  }

  @Override
  public int getTitleResId() {
    // Shows the copying label only when isCopying is true. Null and false both use the regular
    // title.
    return isCopying == null ? R.string.taskedit_actionbar_title :
        (isCopying ? R.string.dialog_label_copying : R.string.taskedit_actionbar_title);
  }

  public final void setupViews() {
    repeatingView = (RepeatingView) findViewById(R.id.taskEdit_repeating);

    reminderList = (TaskReminderListView) findViewById(R.id.task_edit_reminders);
    // The read-only occurrence flag is passed to the reminder list along with the task.
    reminderList.bind(task, task.isReadOnlyOccurrence(), this);

    ViewBinder.writeText(this, R.id.taskEdit_title, task.getTitle());
    ViewBinder.writeNotes(this, R.id.taskEdit_editNotes, task.getExtraNotes());

    initDueDate();
    ViewBinder.writeChecked(this, R.id.taskEdit_checkBoxCompleted, task.isCompleted());

    setupPrioritySpinner();

    final Spinner tasklistSpinner = (Spinner) findViewById(R.id.taskEdit_spinnerTasklist);
    // Keeps initialList on whatever item the spinner currently shows.
    tasklistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        initialList = (TaskListEntry) parent.getItemAtPosition(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    tasklistSpinner.setAdapter(new TaskListAdapter());
    // New tasks default to the first sorted list, which is the lowest-positioned selected list
    // when any list is selected.
    final TaskListEntry list = isNewTask ? taskLists.get(0) : task.getTaskList();
    initialList = list;
    originalList = list;
    tasklistSpinner.setSelection(taskLists.indexOf(list));

    // A rule is shown only when the task already has one. The view itself is made visible in every
    // case.
    if (task.getRecurrence() != null) {
      final GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance(TimeZones.getDefaultZone());
      cal.setTimeInMillis(task.getStartDate().getTime());
      final RecurrenceRule rule = RecurrenceRule.parse(this, task.getRecurrence(), false).withStart(cal);
      repeatingView.setRule(rule, emptyProfileId);
    }
    showRepeatingView();

    contactsView = (ContactsEditText) findViewById(R.id.task_edit_contacts);
    contactsView.setContacts(SortOrder.toContactList(task.getContacts()));
  }

  public final void showRepeatingView() {
    repeatingView.setVisibility(View.VISIBLE);
  }

  public final void bindListeners() {
    pickDateButton = (Button) findViewById(R.id.taskEdit_buttonPickDate);
    pickDateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDatePicker(v);
      }
    });

    final View clearDateButton = findViewById(R.id.taskEdit_buttonClearDate);
    clearDateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clearDate(v);
      }
    });

    // Three callbacks: the toggle, a click that opens the full editor, and an inline rule choice.
    repeatingView.setListeners(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton v, boolean check) {
        onRepeatToggled(v, check);
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openRecurrenceEditor(v);
      }
    }, rrule -> onRecurrenceChosen(rrule));
  }

  /**
   * Clears the due date on the task, the rule shown in the repeating view and the button label.
   * The default label is what keeps the date cleared when the form is collected.
   */
  public final void clearDate(View v) {
    task.setDueKeepingTime(null);
    repeatingView.setRule(null, null);
    resetDateButton();
  }

  /**
   * Opens the picker at dueDate, which initDueDate sets to the start of today when the task has no
   * due date.
   */
  public final void showDatePicker(View v) {
    DialogFactory.Companion.createDatePicker(this, dateSetListener, dueDate.get(Calendar.YEAR),
        dueDate.get(Calendar.MONTH), dueDate.get(Calendar.DAY_OF_MONTH)).show();
  }

  /**
   * Switching on ensures the task has a due date, using now when dueDate is null or dueDate when
   * the task lacks one. It then restores the remembered rule, or creates a daily rule when none
   * was remembered. Switching off remembers the current rule and clears it. In both cases the view
   * is redrawn from the task's recurrence.
   */
  public final void onRepeatToggled(CompoundButton v, boolean check) {
    if (check) {
      if (dueDate == null) {
        task.setDueKeepingTime(DateTimeUtils.toDateTimeFromMillis(new Date().getTime()));
        initDueDate();
      } else if (task.getDue() == null) {
        task.setDueKeepingTime(DateTimeUtils.toDateTimeFromMillis(dueDate.getTimeInMillis()));
        dueDate.toString();
        task.getDue().toString();
        initDueDate();
      }
      if (recurrenceRule == null) {
        RecurrenceRule rrule = RecurrenceRule.create(this, false);
        rrule.setFrequency("DAILY");
        task.setRecurrence(rrule.build());
      } else {
        task.setRecurrence(recurrenceRule);
      }
    } else {
      recurrenceRule = task.getRecurrence();
      task.setRecurrence(null);
    }
    if (task.getRecurrence() != null) {
      final GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance(TimeZones.getDefaultZone());
      cal.setTimeInMillis(task.getStartDate().getTime());
      final RecurrenceRule rule = RecurrenceRule.parse(this, task.getRecurrence(), false).withStart(cal);
      repeatingView.setRule(rule, null);
    } else {
      repeatingView.setRule(null, null);
    }
    showRepeatingView();
  }

  /**
   * Sends the current rule string and the day of month of the start time as "dtstart". For
   * example, a start on the 15th sends 15. The result comes back through onActivityResult with
   * REQUEST_RECURRENCE.
   */
  public final void openRecurrenceEditor(View v) {
    final Intent intent = new Intent(this, RecurrenceRuleEditActivity.class);
    final Calendar date = (GregorianCalendar) Calendar.getInstance(TimeZones.getDefaultZone());
    date.setTimeInMillis(task.getStartDate().getTime());
    final Bundle extras = new Bundle();
    extras.putString("rrule", task.getRecurrence());
    extras.putInt("dtstart", date.get(Calendar.DAY_OF_MONTH));
    intent.putExtras(extras);
    startActivityForResult(intent, REQUEST_RECURRENCE);
  }

  /**
   * An inline choice replaces the task's rule directly and does not touch the remembered
   * recurrenceRule.
   */
  public final void onRecurrenceChosen(RecurrenceRule rrule) {
    task.setRecurrence(rrule.build());
  }

  public final void setupPrioritySpinner() {
    final Spinner spinnerPriority = (Spinner) findViewById(R.id.taskEdit_spinnerPriority);
    final String[] priorities = getResources().getStringArray(R.array.taskEdit_priorityTexts);
    final ArrayAdapter<String> adapter;
    adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, priorities);
    adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    spinnerPriority.setAdapter(adapter);

    // New tasks select the index whose resource value is 0, and existing tasks select their stored
    // priority.
    spinnerPriority.setSelection(priorityToIndex(isNewTask ? 0 : task.getPriority()));
    spinnerPriority.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> adapterView, View SelectedItemView, int position, long id) {
        byte priority = indexToPriority(position);
        task.setPriority(priority);
      }

      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
  }

  /**
   * Linear search through the priority values resource. A value that is not present selects index
   * 0.
   */
  public final int priorityToIndex(byte priority) {
    final int[] priorityValues = getResources().getIntArray(R.array.taskEdit_priorityValues);
    for (int i = 0; i < priorityValues.length; i++) {
      if (priorityValues[i] == priority)
        return i;
    }
    return 0;
  }

  /**
   * Fixed mapping: index 0 gives 1, index 1 gives 0, index 2 gives -1, and any other index gives
   * 0. It does not read the values resource, so that array and the spinner texts must keep this
   * order.
   */
  public final byte indexToPriority(int index) {
    switch (index) {
      case 0:
        return 1;
      case 1:
        return 0;
      case 2:
        return -1;
      default:
        return 0;
    }
  }

  public final void resetDateButton() {
    ViewBinder.writeButtonText(this, R.id.taskEdit_buttonPickDate, getString(R.string.taskEdit_pickButtonDefault));
  }

  /**
   * Uses pickDateButton, which bindListeners assigns, so the date callback works only after
   * bindListeners has run.
   */
  public final void refreshDateButton() {
    pickDateButton.setText(formatDueDate());
  }

  public final String formatDueDate() {
    // The full weekday name comes from the default locale, and the rest uses the system short date
    // format, joined by the comma string resource.
    final String dueDayOfWeek = new SimpleDateFormat("EEEE").format(dueDate.getTime());
    final String humanDate = DateFormat.getDateFormat(this).format(dueDate.getTime());
    return String.format("%s%s %s", dueDayOfWeek, getString(R.string.comma), humanDate);
  }

  public final void initDueDate() {
    if (task.getDue() != null) {
      // The stored due time is shifted by the time zone offset before it becomes the day shown on
      // the button.
      dueDate = DateTimeUtils.toGregorianCalendar(DateTimeUtils.addTimeZoneOffset(DateTimeUtils.toDate(task.getDue())));
      ViewBinder.writeButtonText(this, R.id.taskEdit_buttonPickDate, formatDueDate());
    } else {
      // Without a due date, the picker starts at the beginning of today and the button shows the
      // default label.
      dueDate = DateTimeUtils.toGregorianCalendar(DateTimeUtils.startOfDay(new Date()));
      resetDateButton();
    }
  }

  /**
   * Selected lists come first, and each group is ordered by position. For example, lists A
   * (position 2, selected), B (position 1) and C (position 0, selected) sort as C, A, B.
   */
  public final void sortTaskLists() {
    Collections.sort(taskLists, new Comparator<TaskListEntry>() {
      @Override
      public int compare(TaskListEntry x, TaskListEntry y) {
        final boolean selX = Iterables.contains(selectedIds, x.getLocalId());
        final boolean selY = Iterables.contains(selectedIds, y.getLocalId());

        final int byActive = selX == selY ? 0 : (selX ? -1 : +1);
        return byActive == 0 ? Ints.compare(x.getPosition(), y.getPosition()) : byActive;
      }
    });
  }

  /**
   * Spinner adapter over taskLists, where the item id is simply the position.
   */
  public class TaskListAdapter extends BaseAdapter implements SpinnerAdapter {
    @Override
    public int getCount() {
      return getTaskLists(TaskEditActivity.this).size();
    }

    @Override
    public Object getItem(int position) {
      return getTaskLists(TaskEditActivity.this).get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return bindView(position, convertView, parent, R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return bindView(position, convertView, parent, R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Reuses convertView when given and otherwise inflates the layout, whose root must be a
     * TextView. The title is formatted together with the account name, and the text is bright for
     * selected lists and dim for the rest.
     */
    public final View bindView(int position, View convertView, ViewGroup container, int layout) {
      if (convertView == null)
        convertView = getInflater(TaskEditActivity.this).inflate(layout, container, false);

      final TextView taskListTitle = (TextView) convertView;
      if (taskListTitle == null)
        return null;

      final TaskListEntry taskList = getTaskLists(TaskEditActivity.this).get(position);
      // A missing account becomes an empty string before the title is formatted.
      String account = PreferenceHelper.getAccount() == null ? "" : PreferenceHelper.getAccount();
      taskListTitle.setText(TextFormatter.formatTitle(taskList.getTaskList().getTitle(),
          account,
          ThemeColors.forCurrentTheme().dimForegroundDisabledHoloColor));
      taskListTitle.setTextColor(selectedIds.contains(taskList.getLocalId()) ?
          ThemeColors.forCurrentTheme().brightForegroundHoloColor :
          ThemeColors.forCurrentTheme().dimForegroundDisabledHoloColor);
      return convertView;
    }
  }

  /**
   * Intent for a new task. FLAG_ACTIVITY_NEW_TASK allows starting it from a context that is not an
   * activity, and each optional extra is added only when it is non-null.
   */
  public static Intent newIntent(Context context, Long dueDate, Integer profileId) {
    Intent intent = new Intent(context, TaskEditActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (dueDate != null)
      intent.putExtra(EXTRA_DUE_DATE, dueDate);
    if (profileId != null)
      intent.putExtra(EXTRA_PROFILE_ID, profileId);
    return intent;
  }

  /**
   * Intent for editing or copying a stored task. The copy flag is always written, and the profile
   * only when it is given.
   */
  public static Intent editIntent(Context context, TaskItem task, Integer profileId, boolean isCopying) {
    Intent intent = new Intent(context, TaskEditActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(EXTRA_ACTION_TASK_ID, task.getId());
    if (profileId != null)
      intent.putExtra(EXTRA_PROFILE_ID, profileId);
    intent.putExtra(EXTRA_IS_COPYING, isCopying);
    return intent;

  }
}
