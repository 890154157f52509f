/*
 * Builds preconfigured date and time picker dialogs through companion factory methods. The date
 * picker takes its first weekday from app preferences, and the time picker takes its 12/24-hour
 * mode from the device's clock setting.
 */
package app.dialog

import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.TimePickerDialog
import android.app.TimePickerDialog.OnTimeSetListener
import android.content.Context
import android.text.format.DateFormat

import ru.elvoro.organizer.PreferenceHelper

class DialogFactory {
    companion object {
        /**
         * monthOfYear goes straight to DatePickerDialog, so it must be zero-based, with January as
         * 0.
         */
        fun createDatePicker(context: Context, listener: OnDateSetListener, year: Int, monthOfYear: Int, dayOfMonth: Int): DatePickerDialog {
            val datePickerDialog = DatePickerDialog(context, listener, year, monthOfYear, dayOfMonth)
            val firstDayOfWeek = PreferenceHelper.getFirstDayOfWeek()
            // 8 is not a day of the week; the picker keeps its own first day then
            if (firstDayOfWeek != PreferenceHelper.DEFAULT_FIRST_DAY_OF_WEEK) {
                datePickerDialog.datePicker.firstDayOfWeek = firstDayOfWeek
            }
            return datePickerDialog
        }

        fun createTimePicker(context: Context, listener: OnTimeSetListener, hourOfDay: Int, minute: Int): TimePickerDialog {
            // The 24-hour flag is read from the system setting for this context, so the picker
            // matches the device clock format.
            return TimePickerDialog(context, listener, hourOfDay, minute, DateFormat.is24HourFormat(context))
        }
    }
}
