/*
 * Flat copy of an appointment record for sending: id, name, formatted date, comments and owner id.
 */
package ro.ixmetec.android.models;

import ro.ixmetec.android.dbmodels.DBAppointment;

public class SyncAppointment {
	public int id;
	public String name;
	public String date;
	public String comments;
	public int user;
	
	public SyncAppointment() {
		
	}
	
	public SyncAppointment(DBAppointment a) {
		if (a != null) {
			this.id = a.id;
			this.name = a.name;
			this.date = a.get_date();
			this.comments = a.comments;
			// Without a user the owner id stays 0.
			if (a.duser != null) {
				this.user = a.duser.id;
			}
		}
	}
}
