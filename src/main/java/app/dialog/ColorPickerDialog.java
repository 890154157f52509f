/*
 * Shows a dialog with a grid of color swatches and, when a default color is given, one separate
 * default swatch. newInstance packs the settings into the fragment's argument Bundle, and onCreate
 * copies them back into fields. onCreateDialog then inflates the layout, fills the grid through
 * populateGrid, and onStart sizes the window to the measured content. Tapping any swatch passes
 * its color and this fragment's tag to the listener, then dismisses the dialog. Builder collects
 * the settings, creates the fragment through newInstance, attaches the listener and shows it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ru.elvoro.organizer.ColorUtils;
import ru.elvoro.organizer.trial.R;

/**
 * Dialog with a grid of colors to choose from.
 */
public class ColorPickerDialog extends DialogFragment {
	public static ColorPickerDialog newInstance(int numColumns, int[] colorChoices, @ColorInt int selectedColor, @ColorInt Integer defaultColor) {
		// A null choice array is rejected here, so onCreate and populateGrid can iterate
		// colorChoices without a null check.
		if (colorChoices == null)
			throw new IllegalStateException();
		Bundle args = new Bundle();
		args.putInt(KEY_NUM_COLUMNS, numColumns);
		args.putIntArray(KEY_COLOR_CHOICES, colorChoices);
		args.putInt(KEY_SELECTED_COLOR, selectedColor);
		// The default color is stored only when present, so onCreate can tell "no default" apart
		// from a default of 0 by checking whether the key exists.
		if (defaultColor != null) {
			args.putInt(KEY_DEFAULT_COLOR, defaultColor);
		}

		ColorPickerDialog fragment = new ColorPickerDialog();
		fragment.setArguments(args);
		return fragment;
	}

	public static final String KEY_NUM_COLUMNS = "num_columns";
	public static final String KEY_COLOR_CHOICES = "color_choices";
	public static final String KEY_SELECTED_COLOR = "selected_color";
	public static final String KEY_DEFAULT_COLOR = "default_color";

	@Nullable
	public Integer defaultColor = null;
	public int selectedColor;
	public int[] colorChoices;
	public int numColumns;

	@Nullable
	public ColorSelectListener listener;
	public View containerView;
	public GridLayout colorGrid;
	public View defaultColorContainer;
	public View defaultColorView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// On first attach this runs before onCreateDialog has set colorGrid, so populateGrid
		// returns at once; it only has an effect once the views exist.
		populateGrid();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		numColumns = args.getInt(KEY_NUM_COLUMNS);
		colorChoices = args.getIntArray(KEY_COLOR_CHOICES);
		selectedColor = args.getInt(KEY_SELECTED_COLOR);
		// Checking key presence rather than reading with a fallback keeps defaultColor null when
		// none was passed, which hides the default swatch in populateGrid.
		if (args.keySet().contains(KEY_DEFAULT_COLOR)) {
			defaultColor = args.getInt(KEY_DEFAULT_COLOR);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.color_dialog, null);
		containerView = view.findViewById(R.id.color_dialog_container);
		defaultColorContainer = view.findViewById(R.id.color_dialog_default_color_container);
		defaultColorView = view.findViewById(R.id.color_dialog_default_color_item);
		colorGrid = view.findViewById(R.id.color_dialog_grid);
		// The column count must be set before populateGrid adds children, so the items wrap into
		// rows of numColumns.
		colorGrid.setColumnCount(numColumns);

		populateGrid();

		return new AlertDialog.Builder(getActivity())
				.setView(view)
				.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// resizeDialog needs both the grid and the dialog, so this later call covers the case
		// where the earlier call from onCreateDialog found no dialog yet.
		resizeDialog();
	}

	/**
	 * Populate the grid with colors
	 */
	public final void populateGrid() {
		// Until onCreateDialog has inflated the layout there are no views to fill.
		if (colorGrid == null)
			return;
		Context context = colorGrid.getContext();
		if (defaultColor == null) {
			defaultColorContainer.setVisibility(View.GONE);
		} else {
			bindColorItem(defaultColorView, defaultColor, true);
		}
		// Old children are cleared first, so repeated calls rebuild the grid instead of appending
		// duplicates.
		colorGrid.removeAllViews();
		for (final @ColorInt int color : colorChoices) {
			View view = LayoutInflater.from(context).inflate(R.layout.color_dialog_item, colorGrid, false);
			bindColorItem(view, color, false);
			colorGrid.addView(view);
		}

		resizeDialog();
	}

	public final void bindColorItem(View view, @ColorInt final int color, final boolean isDefaultItem) {
		// When the selected color equals the default, only the default swatch gets the selected
		// mark. For example, with default red and selected red, a red grid item gives true &&
		// (false || false), so it stays unmarked. With default blue and selected red, the red grid
		// item is marked.
		boolean isDefaultSelected = defaultColor != null && defaultColor == selectedColor;
		View colorView = view.findViewById(R.id.color_dialog_item_color_view);
		boolean shouldMarkSelected = color == selectedColor && (!isDefaultSelected || isDefaultItem);
		ColorUtils.applyColorToView(colorView, color, shouldMarkSelected);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getListener(ColorPickerDialog.this) != null) {
					// getTag() is the tag the fragment was shown with, so one listener can tell
					// apart several pickers.
					getListener(ColorPickerDialog.this).onColorSelected(color, getTag());
				}
				// The dialog closes after every tap, even when no listener is set.
				dismiss();
			}
		});
	}

	public void setListener(@Nullable ColorSelectListener listener) {
		this.listener = listener;
	}

	@Nullable
	public static ColorSelectListener getListener(ColorPickerDialog dialog) {
		return dialog.listener;
	}

	/**
	 * Resize the dialog to fit all of the items.
	 */
	public final void resizeDialog() {
		// Both the grid and the dialog are needed; until they exist this does nothing.
		if (colorGrid == null) {
			return;
		}
		Dialog dialog = getDialog();
		if (dialog == null) {
			return;
		}
		Resources res = containerView.getContext().getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		// AT_MOST with the screen size lets the content take its natural size, capped at the
		// display size.
		containerView.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));

		int dialogWidth = containerView.getMeasuredWidth();
		int dialogHeight = containerView.getMeasuredHeight();
		int extraPadding = res.getDimensionPixelSize(R.dimen.color_dialog_grid_extra_padding);
		// The same extra padding is added to both the width and the height of the window.
		dialog.getWindow().setLayout(dialogWidth + extraPadding, dialogHeight + extraPadding);
	}

	/**
	 * Builder for {@link ColorPickerDialog}
	 */
	public static class Builder {
		public final FragmentActivity activity;
		public int[] colorChoices;
		public int selectedColor;
		public Integer defaultColor;
		public ColorSelectListener listener;
		public String tag;
		/**
		 * Five columns are used unless setColumns is called.
		 */
		public int columns = 5;

		public Builder(@NonNull FragmentActivity activity) {
			this.activity = activity;
		}

		public ColorPickerDialog build() {
			// colorChoices must have been set before this call, otherwise newInstance throws
			// IllegalStateException.
			ColorPickerDialog dialog = ColorPickerDialog.newInstance(columns, colorChoices, selectedColor, defaultColor);
			dialog.setListener(listener);
			return dialog;
		}

		public Builder setColorChoices(int[] colorChoices) {
			this.colorChoices = colorChoices;
			return this;
		}

		public Builder setDefaultColor(@ColorInt @Nullable Integer defaultColor) {
			this.defaultColor = defaultColor;
			return this;
		}

		public Builder setListener(ColorSelectListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder setColumns(int columns) {
			this.columns = columns;
			return this;
		}

		public Builder setSelectedColor(@ColorInt int selectedColor) {
			this.selectedColor = selectedColor;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public ColorPickerDialog show() {
			ColorPickerDialog dialog = build();
			FragmentManager fm = activity.getSupportFragmentManager();
			String tag = this.tag;
			if (tag == null) {
				// Without an explicit tag, the current time in milliseconds becomes the fragment
				// tag, and the listener then receives that value.
				tag = String.valueOf(System.currentTimeMillis());
			}
			dialog.show(fm, tag);
			return dialog;
		}
	}


	public interface ColorSelectListener {
		void onColorSelected(@ColorInt int color, String tag);
	}
}
