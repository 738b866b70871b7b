/*
 * ORMLite row for an app user holding login fields, menstruation settings and four alert switches
 * that start at 1. Journals, calendar entries, consultations and appointments point back to it
 * through their user_id column and can be reached through the foreign collections. The DBJurnal
 * constructor copies the menstruation settings from this row.
 */
package ro.ixmetec.android.dbmodels;

import com.telvezo.utils.CommonUtils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DBUser {
	@DatabaseField
    public String email;
	@DatabaseField
	public String password;
	@DatabaseField
	public Date in_dts;
	@DatabaseField
	public Date out_dts;
	@DatabaseField
	public int menstruation_period;
	@DatabaseField
	public int menstruation_duration;
	@DatabaseField
	public Date menstruation_last_date;
	@DatabaseField
    public int menstruation_alert = 1;
    @DatabaseField
    public int hygiene_alert = 1;
    @DatabaseField
    public int appointment_alert = 1;
    @DatabaseField
    public int treatment_alert = 1;

	@ForeignCollectionField
    public ForeignCollection<DBJurnal> jurnals;
	@ForeignCollectionField
    public ForeignCollection<DBCalendar> calendars;
	@ForeignCollectionField
    public ForeignCollection<DBConsultation> consultations;
	@ForeignCollectionField
    public ForeignCollection<DBAppointment> appointments;
	@DatabaseField(generatedId = true,allowGeneratedIdInsert = true)
    public int id;
    @DatabaseField
    public int is_sync = 0;
    @DatabaseField
    public int is_deleted = 0;
	/**
	 * Returns an empty string rather than null when no last date is set, unlike the get_date
	 * methods of the other models.
	 */
	public String getMenstruationLastDateSQL() {
		return (menstruation_last_date!=null) ? CommonUtils.dateToSQLStr(menstruation_last_date) : "";
	}
}
