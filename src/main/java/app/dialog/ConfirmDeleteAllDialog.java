/*
 * Shows a confirmation alert whose positive button calls deleteCompletedTasks on the
 * TaskRepository singleton. The negative button has no listener, so it only dismisses the dialog.
 * showDialog creates the fragment and shows it with an empty tag.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.account.TaskRepository;

import app.core.ThemeColors;

import ru.elvoro.organizer.trial.R;

/**
 * Dialog that asks to confirm delete all tasks
 */
public class ConfirmDeleteAllDialog extends DialogFragment {
	/**
	 * Show the dialog
	 */
	public static void showDialog(FragmentActivity activity) {
		FragmentManager manager = activity.getSupportFragmentManager();
		ConfirmDeleteAllDialog dlg = new ConfirmDeleteAllDialog();
		dlg.show(manager, "");
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();

		// The icon is taken from the theme colors current when the dialog is built.
		return new AlertDialog.Builder(context)
				.setIcon(ThemeColors.forCurrentTheme().alertIcon)
				.setTitle(R.string.agenda_confirm_delete_all_tasks_title)
				.setMessage(R.string.agenda_confirm_delete_all_tasks_message)
				.setPositiveButton(R.string.delete_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The repository call runs only on the positive button; closing the dialog
						// any other way leaves the tasks untouched.
						TaskRepository.getInstance().deleteCompletedTasks();
					}
				})

				.setNegativeButton(R.string.discard_label, null)
				.create();

	}
}
