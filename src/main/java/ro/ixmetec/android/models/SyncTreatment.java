/*
 * Flat copy of a treatment record for sending, with its quantity, periodicity and duration values,
 * an SQL-style start date and the notification setting.
 */
package ro.ixmetec.android.models;

import com.telvezo.utils.CommonUtils;

import ro.ixmetec.android.dbmodels.DBTreatment;

public class SyncTreatment {
	public int id;
	public String date;
	public String name;
	public int daily_quantity;
	public int periodicity;
	public int duration;
	public String start;
	/**
	 * Defaults to 1 for the empty constructor; a non-null record overwrites it.
	 */
	public int notification = 1;
	public int user;
	
	public SyncTreatment() {
		
	}
	
	public SyncTreatment(DBTreatment a) {
		if (a != null) {
			this.id = a.id;
			this.date = a.get_date();
			this.name = a.name;
			this.daily_quantity = a.daily_quantity;
			this.periodicity = a.periodicity;
			this.duration = a.duration;
			this.start = CommonUtils.dateToSQLStr(a.dstart);
			this.notification = a.notification;
			if (a.duser != null) {
				this.user = a.duser.id;
			}
		}
	}
}
