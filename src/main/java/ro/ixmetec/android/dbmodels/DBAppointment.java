/*
 * ORMLite row for a named appointment with comments, owned by a user through the user_id column.
 * The date string is not a column; getDate, setDate and get_date convert between it and in_dts,
 * which is a column.
 */
package ro.ixmetec.android.dbmodels;

import com.telvezo.utils.CommonUtils;
import com.telvezo.utils.strtotime;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DBAppointment {
    @DatabaseField
    public String name;
    @DatabaseField
    public Date in_dts;
    @DatabaseField
    public Date out_dts;
    @DatabaseField
    public String comments;
    @DatabaseField(generatedId = true,allowGeneratedIdInsert = true)
    public int id;
    private String date;
    /**
     * Loading an appointment also loads its user row; DBUser.appointments is the reverse side of
     * this link.
     */
    @DatabaseField(columnName = "user_id", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public DBUser duser;
    private int user;
    @DatabaseField
    public int is_sync = 0;
    @DatabaseField
    public int is_deleted = 0;
    /**
     * Overwrites in_dts from the date string on every call; if parsing throws, in_dts becomes the
     * parse of "now".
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
    public void setDate() {
        if(in_dts!=null)
            date = CommonUtils.dateToSQLStr(in_dts);
    }
    public String get_date() {
        return (date!=null) ? date : ((in_dts!=null) ? CommonUtils.dateToSQLStr(in_dts) : null);
    }
}
