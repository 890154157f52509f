/*
 * Converts between checklist items and a line-per-item text form, where "[x]" marks a checked line
 * and "[ ]" an unchecked one, and builds short summaries. parseText fills a caller-supplied list
 * from text, and toText and its two wrappers write a list back out. summarize uses isChecklist to
 * choose between joining parsed item texts with a localized comma or joining raw lines with
 * spaces. Items get their identity from a static counter shared by every item, not from their
 * text.
 */
package agenda;

import android.content.Context;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.ArrayList;

import ru.elvoro.organizer.trial.R;

public class ChecklistText
{
	public static final String checkedPrefix = "[x]";
	public static final String uncheckedPrefix = "[ ]";
	public static class ChecklistItem
	{
		/**
		 * Shared across all items and never reset, so each new item gets a fresh index; equals
		 * compares only this index, so two items with equal text are still unequal.
		 */
		public static int nextIndex = 0;
		final public int index;
		public String text = "";
		public boolean checked = false;
		public boolean first = false;
		
		public ChecklistItem()
		{
			index = nextIndex++;
		}
		
		public static ChecklistItem create(String text)
		{
			ChecklistItem item = new ChecklistItem();
			item.text = text;
			return item;
		}
		
		@Override
		public boolean equals(Object other)
		{
			return other != null && other instanceof ChecklistItem && index == ((ChecklistItem)other).index;
		}

		public int getIndex() {
			return index;
		}
	}
	
	public static String toPlainText(ArrayList<ChecklistItem> items)
	{
		return toText(items, "");
	}
	
	public static String toUncheckedText(ArrayList<ChecklistItem> items)
	{
		return toText(items, uncheckedPrefix);
	}
	
	/**
	 * Items with empty text are skipped, and lines are joined with "\n" with no trailing newline.
	 * With the empty prefix, "a" checked and "b" unchecked give "[x]a\nb". An empty list counts as
	 * all checked and yields "".
	 */
	public static String toText(ArrayList<ChecklistItem> items, String uncheckedPrefixToUse)
	{
		boolean allChecked = true;
		for (ChecklistItem item : items) {
			if (!item.checked) {
				allChecked = false;
				break;
			}
		}
		StringBuilder result = new StringBuilder();
		for (ChecklistItem item : items) {
			if (item.text.length() == 0)
				continue;
			if (result.length() > 0)
				result.append("\n");
			String prefix = item.checked ? checkedPrefix : uncheckedPrefixToUse;
			if (allChecked && uncheckedPrefixToUse.equals(""))
				prefix = "";	// If everything is checked and we're saving plain text, don't prepend anything
			result.append(prefix).append(item.text);
		}
		return result.toString();
	}
	
	/**
	 * Clears the list first, and only a "[x]" prefix sets checked; lines whose remaining text is
	 * empty are dropped. The list always ends non-empty: if no line survives, one empty unchecked
	 * item is added, and only the first item has first set.
	 */
	public static void parseText(ArrayList<ChecklistItem> items, String text)
	{
		items.clear();
		String[] lines = text.split("\n");
		boolean checked;
		String itemText;
		for (String line : lines) {
			checked = line.startsWith(checkedPrefix);
			if (checked)
				itemText = line.substring(checkedPrefix.length());
			else
				itemText = line.substring(line.startsWith(uncheckedPrefix) ? uncheckedPrefix.length() : 0);
			if (itemText.equals(""))
				continue;
			ChecklistItem item = ChecklistItem.create(itemText);
			item.checked = checked;
			item.first = false;
			items.add(item);
		}
		if (items.size() == 0) {
			ChecklistItem item = ChecklistItem.create("");
			item.checked = false;
			item.first = true;
			items.add(item);
		}
		items.get(0).first = true;
	}
	
	/**
	 * Every line must start with a marker, so "[x]a\nplain" returns false; String.split drops
	 * trailing empty strings, so a trailing newline does not fail the check.
	 */
	public static boolean isChecklist(String text) {
		if (Strings.isNullOrEmpty(text))
			return false;
		String[] lines = text.split("\n");
		for (String line : lines) {
			if (!(line.startsWith(checkedPrefix) || line.startsWith(uncheckedPrefix)))
				return false;
		}
		return true;
	}
	
	public static String summarize(Context context, String text) {
		StringBuilder summary = new StringBuilder();
		
		if (isChecklist(text)) {
			String comma = context.getString(R.string.comma);
			ArrayList<ChecklistItem> items = new ArrayList<ChecklistItem>();
			parseText(items, text);
			for (ChecklistItem item : items) {
				String itemText = item.text;
				if (itemText.isEmpty())
					continue;
				if (summary.length() > 0) {
					summary.append(comma).append(" ");
				}
				summary.append(itemText);
				// The length check runs after appending, so the result can pass 100 characters by
				// up to the last item's length.
				if (summary.length() > 100)
					break;		// don't produce an overly long summary if many items
			}
		} else {
			for (String line : Splitter.on("\n").split(text)) {
				if (!line.isEmpty()) {
					if (summary.length() > 0)
						summary.append(" ");
					summary.append(line);
				}
				if (summary.length() > 100)
					break;		// don't produce an overly long summary if many lines
			}
		}
		return summary.toString();
	}
}
