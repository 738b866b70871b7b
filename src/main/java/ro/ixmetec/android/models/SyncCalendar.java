/*
 * Flat copy of a calendar day record for sending: date, mood, flow and contact values, and owner
 * id.
 */
package ro.ixmetec.android.models;

import ro.ixmetec.android.dbmodels.DBCalendar;

public class SyncCalendar {
	public int id;
	public String date;
	public int mood;
	public int menstrual_flow;
	public int sexual_contact;
	public int user;
	
	public SyncCalendar() {
		
	}
	
	/**
	 * A null record leaves every field at its default, 0 or null.
	 */
	public SyncCalendar(DBCalendar a) {
		if (a != null) {
			this.id = a.id;
			this.date = a.get_date();
			this.mood = a.mood;
			this.menstrual_flow = a.menstrual_flow;
			this.sexual_contact = a.sexual_contact;
			if (a.duser != null) {
				this.user = a.duser.id;
			}
		}
	}
}
