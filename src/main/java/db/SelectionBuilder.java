package db;

import android.text.TextUtils;

/**
 * Builds an SQL WHERE clause from parts joined with AND; empty parts are left out.
 */
public class SelectionBuilder {
    private final StringBuilder selection = new StringBuilder();

    public SelectionBuilder where(String part) {
        if (!TextUtils.isEmpty(part)) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append('(').append(part).append(')');
        }
        return this;
    }

    /** The clause, or null when no part was given (every row). */
    public String build() {
        return selection.length() == 0 ? null : selection.toString();
    }
}
