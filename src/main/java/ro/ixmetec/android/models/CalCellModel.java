/*
 * One calendar grid cell: an optional date, a disabled flag and an attached calendar record.
 */
package ro.ixmetec.android.models;

import java.util.Calendar;

import ro.ixmetec.android.dbmodels.DBCalendar;

public class CalCellModel {

	public Calendar date;
	public boolean disabled = false;

	public DBCalendar calendar;

	public CalCellModel(Calendar date, boolean disabled) {
		this.disabled = disabled;
		this.date = date;
	}

	public int getDay() {
		if (date != null) {
			return date.get(Calendar.DAY_OF_MONTH);
		} else {
			// Without a date the cell reports day 1.
			return 1;
		}
	}

}
