/*
 * ORMLite row for a named treatment with duration, periodicity, daily quantity and a start date,
 * owned by a user and optionally by a consultation. Two plain strings, date and start, are not
 * columns: getDate and setDate mirror date with in_dts, and getStart parses start into the stored
 * dstart. Alerts for the treatment come back through the alerts collection.
 */
package ro.ixmetec.android.dbmodels;

import com.telvezo.utils.CommonUtils;
import com.telvezo.utils.strtotime;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DBTreatment {
	@DatabaseField
    public String name;
    @DatabaseField
    public int duration;
    @DatabaseField
    public int periodicity;
    @DatabaseField
    public int daily_quantity;
    @DatabaseField
    public Date in_dts;
    @DatabaseField
    public Date out_dts;
    private String date;
    private String start;
    @DatabaseField(generatedId = true,allowGeneratedIdInsert = true)
    public int id;
    @DatabaseField(columnName = "user_id", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public DBUser duser;
    private int user;
    /**
     * Feeds DBConsultation.dtreatments, which populateTreatments copies into the treatments array.
     */
    @DatabaseField(columnName = "consultation_id", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public DBConsultation dconsultation;
    @DatabaseField
	public int is_sync = 0;
	@DatabaseField
	public int notification = 1;
	@DatabaseField
	public int is_deleted = 0;
    @DatabaseField
    public int temporary = 0;
	@DatabaseField
	public Date dstart;
	@ForeignCollectionField
    public ForeignCollection<DBTAlert> alerts;
    /**
     * Overwrites in_dts from date on every call; when parsing throws, in_dts becomes the parse of
     * "now" instead of keeping its value, unlike getStart.
     */
    public Date getDate() {
        try {
            in_dts = strtotime.strtotime(date);
        }
        catch(Exception e) {
            in_dts = strtotime.strtotime("now");
        }
        return in_dts;
    }
    /**
     * Overwrites dstart from the start string; dstart stays as it is when there is none or it is unreadable.
     */
    public Date getStart() {
        try {
            dstart = strtotime.strtotime(start);
        }
        catch(Exception e) {
        }
        return dstart;
    }
    public void setDate() {
        if(in_dts!=null)
            date = CommonUtils.dateToSQLStr(in_dts);
    }
    public String get_date() {
        return (date!=null) ? date : ((in_dts!=null) ? CommonUtils.dateToSQLStr(in_dts) : null);
    }
}
