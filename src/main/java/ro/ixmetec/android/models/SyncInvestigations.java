/*
 * Flat copy of an investigation record for sending: id, formatted date, name, text and owner id.
 */
package ro.ixmetec.android.models;

import ro.ixmetec.android.dbmodels.DBInvestigation;

public class SyncInvestigations {
	public int id;
	public String name;
	public String date;
	public String text;
	public int user;
	
	public SyncInvestigations() {
		
	}
	
	public SyncInvestigations(DBInvestigation a) {
		if (a != null) {
			this.id = a.id;
			this.date = a.get_date();
			this.name = a.name;
			this.text = a.text;
			// The owner id stays 0 when no user is attached.
			if (a.duser != null) {
				this.user = a.duser.id;
			}
		}
	}
}
