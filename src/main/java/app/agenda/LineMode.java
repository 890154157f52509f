/*
 * Row mode read and written through LineItem, where NORMAL is the default.
 */
package app.agenda;

public enum LineMode {
    NORMAL,
    DELETING,
}
