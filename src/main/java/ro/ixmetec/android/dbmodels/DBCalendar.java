/*
 * ORMLite row for one user's calendar entry that records mood, menstrual flow and sexual contact
 * as small integer codes. Each code set has constants starting at 1 and a drawable array whose
 * position 0 is ic_blank, so a stored code can index its icon and 0 picks the blank one. The date
 * string mirrors in_dts the same way as in the other dated models.
 */
package ro.ixmetec.android.dbmodels;

import com.telvezo.utils.CommonUtils;
import com.telvezo.utils.strtotime;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import ro.ixmetec.android.R;

@DatabaseTable
public class DBCalendar {
    public static final int MOOD_HAPPY = 1;
    public static final int MOOD_OK = 2;
    public static final int MOOD_SAD = 3;
    /**
     * Positions 1 to 3 line up with MOOD_HAPPY, MOOD_OK and MOOD_SAD.
     */
    public static final int[] MOOD_RESOURCES = {
        R.drawable.ic_blank,
        R.drawable.ic_moaca_orange,
        R.drawable.ic_moaca_gri,
        R.drawable.ic_moaca_bleu
    };
    public static final int MENSTRUAL_FLOW_NORMAL = 1;
    public static final int MENSTRUAL_FLOW_HEAVY = 2;
    public static final int MENSTRUAL_FLOW_VERY_HEAVY = 3;
    public static final int[] FLOW_RESOURCES = {
            R.drawable.ic_blank,
            R.drawable.ic_drop_mov,
            R.drawable.ic_drop_double,
            R.drawable.ic_drop_triple
    };

    public static final int SEXUAL_CONTACT_PROTECTED = 1;
    public static final int SEXUAL_CONTACT_UNPROTECTED = 2;
    /**
     * Has only positions 0 to 2: the blank icon and the two contact codes.
     */
    public static final int[] SEX_RESOURCES = {
            R.drawable.ic_blank,
            R.drawable.ic_heart_green,
            R.drawable.ic_heart_red
    };
    @DatabaseField
    public int mood;
    @DatabaseField
    public int menstrual_flow;
    @DatabaseField
    public int sexual_contact;
    @DatabaseField(generatedId = true,allowGeneratedIdInsert = true)
    public int id;
    @DatabaseField
    public Date in_dts;
    @DatabaseField
    public Date out_dts;
    private String date;
    @DatabaseField(columnName = "user_id", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public DBUser duser;
    private int user;
    @DatabaseField
    public int is_sync = 0;
    @DatabaseField
    public int is_deleted = 0;
    /**
     * Rebuilds in_dts from the date string on each call and falls back to the parse of "now" when
     * that throws, so a stored in_dts is replaced either way.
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
    /**
     * Prefers the date string, then a formatted in_dts, and returns null when both are missing.
     */
    public String get_date() {
        return (date!=null) ? date : ((in_dts!=null) ? CommonUtils.dateToSQLStr(in_dts) : null);
    }
}
