/*
 * Another calendar cell form that keeps the day as a plain number, with an integer flags value, a
 * today marker, a date and an attached calendar record.
 */
package ro.ixmetec.android.models;

import java.util.Date;

import ro.ixmetec.android.dbmodels.DBCalendar;

public class CalCellModelEx {

	public int day;
	public boolean disabled = false;
	public int flags = 0;
	public boolean is_today = false;
	public Date cal;

	public DBCalendar calendar;

	public CalCellModelEx(int day, boolean disabled, int flag) {
		this.disabled = disabled;
		this.day = day;
		this.flags = flag;
	}

}
