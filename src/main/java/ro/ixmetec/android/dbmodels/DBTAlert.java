/*
 * ORMLite row for an alert tied to a treatment and a user, with a status that starts at 1 and a
 * creation time.
 */
package ro.ixmetec.android.dbmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DBTAlert {
	@DatabaseField(generatedId = true,allowGeneratedIdInsert = true)
    public int id;
	/**
	 * Feeds DBTreatment.alerts.
	 */
	@DatabaseField(columnName = "treatment_id", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public DBTreatment treatment;
    @DatabaseField(columnName = "user_id", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public DBUser user;
	@DatabaseField
	public int status = 1;
	@DatabaseField
    public Date in_dts;
}
