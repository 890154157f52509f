/*
 * Declares a final class in this package that has no members of its own.
 */
package app.ui;

public final class CalendarConstants {
}
