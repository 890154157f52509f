/*
 * A ListPreference that stores several selected entry values in one string, joined by a separator.
 * onPrepareDialogBuilder loads the stored value into checkedItems through updateCheckedState and
 * shows a multi-choice list whose taps update checkedItems. onDialogClosed joins the checked
 * values back into a string and saves it if the change listener accepts the list. The entry whose
 * value equals defaultValue works as a select-all toggle and is never stored itself.
 * invertSelection flips the meaning, so the stored values are the unchecked ones.
 */
package ru.elvoro.organizer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import ru.elvoro.organizer.trial.R;

public class ListPreferenceMultiSelect extends ListPreference {

    /**
     * Used when no separator attribute is given, and by the static helpers when passed a null
     * separator; String.split treats it as a regular expression.
     */
    public static final String SEPARATOR = "OV=I=XseparatorX=I=VO";

    public final String separator;
    public String defaultValue = null;
    public boolean invertSelection = false;
    /**
     * Index i matches entry i; sized from the entries at construction and reallocated by
     * setEntries.
     */
    public boolean[] checkedItems;

    public ListPreferenceMultiSelect(final Context context) {
        this(context, null);
    }

    public ListPreferenceMultiSelect(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MULTI_SELECT_PREFERENCE);
        // Here the default-value attribute marks the select-all entry rather than an initial
        // stored value.
        defaultValue = typedArray.getString(R.styleable.MULTI_SELECT_PREFERENCE_android_defaultValue);
        String dialogLayoutResIdResult = typedArray.getString(R.styleable.MULTI_SELECT_PREFERENCE_separator);
        separator = dialogLayoutResIdResult != null ? dialogLayoutResIdResult : SEPARATOR;
        int length = getEntries() != null ? getEntries().length : 0;
        checkedItems = new boolean[length];
        typedArray.recycle();
    }

    /**
     * Compares whole pieces exactly: values "a,b" with separator "," contains "b" but not "a,b".
     */
    public static boolean containsValue(String value, final String values, final String separator) {
        final String[] items = values.split(separator != null ? separator : SEPARATOR);
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(value)) return true;
        }
        return false;
    }

    /**
     * A null or empty collection gives ""; [a, b, c] with "," gives "a,b,c", with no separator at
     * either end.
     */
    public static String join(final Iterable<?> pColl, final String separator) {
        final Iterator<?> oIter;
        if (pColl == null || (!(oIter = pColl.iterator()).hasNext()))
            return "";
        final StringBuilder oBuilder = new StringBuilder(String.valueOf(oIter.next()));
        while (oIter.hasNext())
            oBuilder.append(separator != null ? separator : SEPARATOR).append(oIter.next());
        return oBuilder.toString();
    }

    /**
     * Null or empty input gives an empty array, so nothing is checked, or everything when
     * inverted. A non-empty value must be a String for the cast to succeed.
     */
    public static String[] parseStoredValue(final CharSequence string, final String separator) {
        if (string == null || "".equals(string))
            return new String[0];
        return ((String) string).split(separator != null ? separator : SEPARATOR);
    }

    /**
     * Keeps the visible list and checkedItems in step for every row.
     */
    public final void setAllItemsChecked(DialogInterface dialog, boolean isChecked) {
        ListView lv = ((AlertDialog) dialog).getListView();
        int count = lv.getCount();
        for (int i = 0; i < count; i++) {
            lv.setItemChecked(i, isChecked);
            checkedItems[i] = isChecked;
        }
    }

    public final boolean isDefaultAt(int location) {
        CharSequence value = getEntryValues()[location];
        return value.equals(defaultValue);
    }

    /**
     * Example: entry values [x, y, z] with stored value "y" give [false, true, false]; with
     * invertSelection set they give [true, false, true].
     */
    public final void updateCheckedState() {
        CharSequence[] entries = getEntryValues();
        String[] values = parseStoredValue(getValue(), separator);
        if (values == null)
            return;
        List<String> valuesList = Arrays.asList(values);
        for (int i = 0; i < entries.length; i++) {
            CharSequence entry = entries[i];
            final boolean isContained = valuesList.contains(entry);
            // This is an exclusive or of the stored state and invertSelection.
            checkedItems[i] = isContained && !invertSelection || invertSelection && !isContained;
        }
    }

    /**
     * If <code>true</code> then selected values are unselected and visa verse.
     *
     * @param invertSelection Specify if selected values must be inverted.
     */
    public void setInvertSelection(boolean invertSelection) {
        this.invertSelection = invertSelection;
    }

    @Override
    public final void onDialogClosed(final boolean positiveResult) {
        final List<String> values = new ArrayList<String>();
        final CharSequence[] entryValues = getEntryValues();
        if (positiveResult && (entryValues != null)) {
            for (int i = 0; i < entryValues.length; i++) {
                final boolean isChecked = checkedItems[i];
                // Same exclusive or as in updateCheckedState; the select-all entry is skipped so
                // it never appears in the stored string.
                if (isChecked && !invertSelection || invertSelection && !isChecked) {
                    String val = (String) entryValues[i];
                    if (!val.equals(defaultValue))
                        values.add(val);
                }
            }

            // The listener receives the List rather than the joined string; when it returns false,
            // or the dialog was cancelled, the stored value stays as it was.
            if (callChangeListener(values))
                setValue(join(values, separator));
        }
    }

    @Override
    public final void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        final CharSequence[] entries = getEntries();
        final CharSequence[] entryValues = getEntryValues();
        // The entries and entry values must both be present and of equal length, since
        // checkedItems and the dialog rows are indexed by position in both arrays.
        if (entries == null)
            throw new IllegalStateException("ListPreference requires not null entries array");
        if (entryValues == null)
            throw new IllegalStateException("ListPreference requires not null entryValues array");
        if (entries.length != entryValues.length)
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");
        updateCheckedState();
        builder.setMultiChoiceItems(entries, checkedItems,
            new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                    // Tapping the select-all row checks or unchecks every row first, and then the
                    // tapped row's own state is recorded.
                    if (isDefaultAt(which))
                        setAllItemsChecked(dialog, isChecked);
                    checkedItems[which] = isChecked;
                }
            }
        );
    }

    @Override
    public final void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // Reallocating clears every check until the next updateCheckedState.
        checkedItems = new boolean[entries.length];
    }
}
