/*
 * Lets the user rename, recolor, reorder, add and remove task lists, keeping every change in the
 * adapter's in-memory items until saveLists compares them with the repository. The adapter is
 * filled from the active lists on creation. Typing in the title field of the fixed top row creates
 * new items marked NO_ID, row listeners edit whatever item their holder currently points at, and
 * the drop listener reorders the items. Save and back run saveLists, which applies renames, then
 * colors and positions, then deletions and insertions, and finally updates the stored list of
 * task-list ids; cancel leaves without writing.
 */
package ru.elvoro.organizer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.api.services.tasks.model.TaskList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import agenda.TaskListEntry;

import app.account.TaskRepository;
import app.core.ThemeColors;
import app.dialog.ColorPickerDialog;
import app.ui.BaseToolbarActivity;

import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;

public class TaskListsEditActivity extends BaseToolbarActivity {
    /**
     * Marks items created on this screen that have no repository row yet; saveLists inserts
     * exactly these.
     */
    public static final long NO_ID = -1L;
    public VerticalDragView listView;
    public StylableEditText titleEdit;
    public TaskListAdapter listAdapter;

    public TaskListsEditActivity() {
        super(0);
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public int getLayoutId() {
        return R.layout.task_lists_edit;
    }

    @Override
    public final void onBackPressed() {
        // Back commits the edits, unlike the cancel command, which only finishes.
        saveLists();
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The add row reuses the editable item layout with its drag handle, color swatch and
        // remove button hidden, leaving only a title field.
        View v = findViewById(R.id.edit_task_lists_add);
        v.findViewById(R.id.task_list_drag_drop).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.task_list_color_group).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.task_list_remove).setVisibility(View.INVISIBLE);
        titleEdit = (StylableEditText) v.findViewById(R.id.task_list_title);
        titleEdit.addTextChangedListener(this.titleWatcher);
        this.listAdapter = new TaskListAdapter(this);
        this.listView = (VerticalDragView) findViewById(R.id.edit_task_lists_list);
        this.listView.setEditHandleId(R.id.task_list_title);
        this.listView.setDragHandleId(R.id.task_list_drag_drop);
        this.listView.setDropListener(dropListener);
        this.listView.setAdapter(this.listAdapter);
        adjustSoftInput();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;
        final int id = item.getItemId();
        if (id == R.id.commandline_save) {
            saveLists();
            finish();
        } else if (id == R.id.commandline_cancel) finish();
        else return false;
        return true;
    }

    private void saveLists() {
        //UPDATE renamed lists
        for (final TaskListItem item : listAdapter.items) {
            // Titles are normalised first so the compare and insert steps below see the final
            // text: "  Work\nHome " becomes "Work Home", and a title that ends up empty gets the
            // default list title.
            item.title = item.title.replaceAll("\n", " ").trim();
            if ("".equals(item.title))
                item.title = getString(R.string.taskedit_listtitle);
        }

        // Each stored entry is matched to an item by local id. The title is written back and the
        // entry flagged dirty only when the text differs, and the inner loop stops at the first
        // match either way.
        for (final TaskListEntry listEntry : TaskRepository.loadActiveLists(this))
            for (final TaskListItem item : listAdapter.items)
                if (item.id == listEntry.getLocalId()) {
                    if (!item.title.equals(listEntry.getTaskList().getTitle())) {
                        listEntry.getTaskList().setTitle(item.title);
                        listEntry.setDirty(true);
                        TaskRepository.updateList(this, listEntry);
                    }
                    break;
                }

        //UPDATE lists colors and indexes
        for (final TaskListEntry listEntry : TaskRepository.loadActiveLists(this)) {
            for (int i = 0; i < listAdapter.items.size(); i++) {
                final TaskListItem item = listAdapter.items.get(i);
                if (item.id == NO_ID || item.id != listEntry.getLocalId())
                    continue;
                if (listEntry.getColor() != item.color || listEntry.getPosition() != i) {
                    listEntry.setColor(item.color);
                    listEntry.setPosition(i);
                    TaskRepository.updateList(this, listEntry);
                    break;
                }
            }
        }

        //DELETE
        final ArrayList<Long> ids = new ArrayList<Long>();
        // Stored lists with no matching item were removed on this screen. They are flagged deleted
        // and dirty rather than dropped, and their ids are kept for the preference update below.
        for (final TaskListEntry listEntry : TaskRepository.loadActiveLists(this)) {
            boolean found = false;
            for (final TaskListItem item : listAdapter.items)
                if (listEntry.getLocalId() == item.id) {
                    found = true;
                    break;
                }
            if (found)
                continue;
            listEntry.setDeleted(true);
            listEntry.setDirty(true);
            TaskRepository.updateList(this, listEntry);
            ids.add(listEntry.getLocalId());
        }

        //INSERT
        final ArrayList<Long> insertedIds = new ArrayList<Long>();
        // New items are inserted with their adapter index as position, the same numbering the pass
        // above used for existing lists.
        for (int i = 0; i < listAdapter.items.size(); i++) {
            final TaskListItem item = listAdapter.items.get(i);
            if (item.id != NO_ID)
                continue;
            final TaskList list = new TaskList();
            // Every inserted list gets this same fixed string id; the id returned by insertList is
            // what gets recorded below.
            list.setId("local_tasklist");
            list.setTitle(item.title);
            final TaskListEntry listEntry = new TaskListEntry(list, 0L, item.color, i, true, false);
            final long id = TaskRepository.insertList(this, listEntry);
            insertedIds.add(id);
        }

        //change task_lists ids
        if (insertedIds.size() > 0 || ids.size() > 0) {
            final Long[] availableIds = PreferenceHelper.getTaskListIds();
            final ArrayList<Long> ids2 = new ArrayList<Long>(Arrays.asList(availableIds));
            ids2.addAll(insertedIds);
            for (final Long id : ids)
                ids2.remove(id);
            PreferenceHelper.saveTaskListIds(ids2);
        }
    }

    public final VerticalDragView.DropListener dropListener = new VerticalDragView.DropListener() {
        @Override
        public void onItemMoved(int from, int to) {
            // Moves the item in the backing list: moving from 0 to 2 on [A, B, C] removes A to
            // give [B, C], then inserts it at 2, giving [B, C, A].
            final TaskListItem value = listAdapter.items.get(from);
            listAdapter.items.remove(from);
            listAdapter.items.add(to, value);
        }
    };
    public final TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String text = s.toString();
            // Clearing the field below fires this watcher again with empty text, and this check
            // ends that second call.
            if (TextUtils.isEmpty(text))
                return;
            titleEdit.setText("");
            final TaskListItem item = new TaskListItem();
            item.title = text;
            item.id = NO_ID;
            // Each new list gets a random palette color, which the row's color swatch can change
            // later.
            item.color = ThemeColors.eventColorPalette[random.nextInt(ThemeColors.eventColorPalette.length)];
            listAdapter.items.add(item);
            listAdapter.notifyDataSetChanged();
            listView.focusLastItem();
        }
    };

    public final Random random = new Random();

    /**
     * Editable copy of one list: id is the repository local id or NO_ID, and title and color hold
     * unsaved edits.
     */
    public static class TaskListItem {
        public long id;
        public String title;
        public int color;
    }

    /**
     * Holds one row's sub-views. item is swapped when the row is reused, and the listeners created
     * for the row read it at event time, so they act on the item currently shown.
     */
    public static class ViewHolder {
        public TaskListItem item;
        public final View rowView, colorView;
        public final StylableEditText titleEdit;
        public final StylableImageButton removeButton;
        public final StylableImageView dragHandle;

        public ViewHolder(View view, final TaskListItem item) {
            rowView = view;
            this.item = item;
            colorView = view.findViewById(R.id.task_list_color);
            titleEdit = (StylableEditText) view.findViewById(R.id.task_list_title);
            removeButton = (StylableImageButton) view.findViewById(R.id.task_list_remove);
            dragHandle = (StylableImageView) view.findViewById(R.id.task_list_drag_drop);
        }
    }

    public class TaskListAdapter extends VerticalDragView.DragListAdapter {
        public final ArrayList<TaskListItem> items = new ArrayList<TaskListItem>();
        public final LayoutInflater inflater;

        public TaskListAdapter(Context context) {
            super(0);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Items start in the order loadActiveLists returns them, and that order becomes the
            // saved positions if nothing is moved.
            for (TaskListEntry list : TaskRepository.loadActiveLists(context)) {
                TaskListItem item = new TaskListItem();
                item.id = list.getLocalId();
                item.title = list.getTaskList().getTitle();
                item.color = list.getColor();
                items.add(item);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, not list ids, so they change when items move.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final TaskListItem item = items.get(i);

            // Listeners and tags are attached only when a row is first inflated; a reused row
            // keeps them, and only its holder's item is updated.
            if (view == null) {
                view = inflater.inflate(R.layout.task_list_editable_item, null);
                final ViewHolder viewHolder = new ViewHolder(view, item);
                view.setTag(viewHolder);

                viewHolder.colorView.setTag(viewHolder);
                viewHolder.dragHandle.setTag(viewHolder);
                viewHolder.removeButton.setTag(viewHolder);
                viewHolder.titleEdit.setTag(viewHolder);
                viewHolder.titleEdit.setIsForceDoneAction(true);
                viewHolder.titleEdit.addTextChangedListener(new TitleWatcher(viewHolder));
                viewHolder.removeButton.setOnClickListener(new RemoveClickListener(viewHolder));
                viewHolder.colorView.setOnClickListener(new ColorClickListener(viewHolder));
            }
            final ViewHolder viewHolder = (ViewHolder) view.getTag();
            // The holder must point at the new item before setText runs, because setText fires the
            // TitleWatcher, which would otherwise write this item's title into the previously
            // bound one.
            if (viewHolder.item != item) {
                // Recycled view was bound to another item
                viewHolder.item = item;
            }
            viewHolder.colorView.setBackgroundColor(item.color);
            viewHolder.titleEdit.setText(item.title);
            // With a single list the remove button is hidden, so this screen cannot remove the
            // last list.
            viewHolder.removeButton.setVisibility(items.size() == 1 ? View.INVISIBLE : View.VISIBLE);
            return view;
        }
    }

    public static class TitleWatcher implements TextWatcher {

        public final ViewHolder holder;

        public TitleWatcher(final ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit goes straight into the bound item, and saveLists normalises it later.
            holder.item.title = s.toString();
        }
    }

    public class ColorClickListener implements View.OnClickListener {
        public final ViewHolder holder;
        /**
         * Writes the chosen color into the holder's current item and redraws so the swatch shows
         * it.
         */
        public final ColorPickerDialog.ColorSelectListener colorCallback = new ColorPickerDialog.ColorSelectListener() {
            @Override
            public void onColorSelected(int color, String hex) {
                holder.item.color = color;
                listAdapter.notifyDataSetChanged();
            }
        };

        public ColorClickListener(final ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(TaskListsEditActivity.this);
            // The picker opens on the item's current color and offers the same palette that new
            // lists are drawn from.
            builder.selectedColor = holder.item.color;
            builder.colorChoices = ThemeColors.eventColorPalette;
            builder.listener = colorCallback;
            builder.show();
        }
    }

    public class RemoveClickListener implements View.OnClickListener {
        public final ViewHolder holder;

        public RemoveClickListener(final ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            final Context context = TaskListsEditActivity.this;
            // The count comes from the repository, so it reflects stored tasks only; for a list
            // added on this screen the lookup uses NO_ID.
            final int taskCount = TaskRepository.loadTasksByListId(context, holder.item.id).size();
            final String message = String.format(context.getString(R.string.confirm_delete_task_list), holder.item.title, taskCount);
            new AlertDialog.Builder(context)
                    .setTitle(R.string.agenda_confirm_delete_all_tasks_title)
                    .setMessage(message)
                    .setIcon(ThemeColors.forCurrentTheme().alertIcon)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the adapter item is removed here, and saveLists later flags the
                            // repository row deleted. Removal is by identity, since TaskListItem
                            // does not override equals.
                            listAdapter.items.remove(holder.item);
                            listAdapter.notifyDataSetChanged();
                        }
                    }).setNegativeButton(R.string.discard_label, null).show();
        }
    }
}
