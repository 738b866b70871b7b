/*
 * ORMLite row for a named investigation with free text, owned by a user and optionally tied to a
 * consultation through consultation_id. The date string is not a column and mirrors in_dts through
 * getDate, setDate and get_date.
 */
package ro.ixmetec.android.dbmodels;

import com.telvezo.utils.CommonUtils;
import com.telvezo.utils.strtotime;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DBInvestigation {
	@DatabaseField
    public String name;
    @DatabaseField
    public Date in_dts;
    @DatabaseField
    public Date out_dts;
    @DatabaseField
    public String text;
    @DatabaseField(generatedId = true,allowGeneratedIdInsert = true)
    public int id;
    private String date;
    @DatabaseField(columnName = "user_id", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public DBUser duser;
    private int user;
    @DatabaseField
    public int is_sync = 0;
    @DatabaseField
    public int is_deleted = 0;
    @DatabaseField
    public int temporary = 0;
    /**
     * This link feeds DBConsultation.dinvestigations; loading an investigation also loads the
     * consultation row.
     */
    @DatabaseField(columnName = "consultation_id", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public DBConsultation dconsultation;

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
     * Leaves date unchanged when in_dts is null.
     */
    public void setDate() {
        if(in_dts!=null)
            date = CommonUtils.dateToSQLStr(in_dts);
    }
    public String get_date() {
        return (date!=null) ? date : ((in_dts!=null) ? CommonUtils.dateToSQLStr(in_dts) : null);
    }
}
