/*
 * ORMLite row that keeps a snapshot of a user's menstruation settings together with a month and a
 * year.
 */
package ro.ixmetec.android.dbmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable
public class DBJurnal {
    @DatabaseField
    public int month;
    @DatabaseField
    public int year;
    @DatabaseField
    public int menstruation_duration;	//durata in zile perioada de menstruatie
    @DatabaseField
    public int menstruation_period;		//periodicitatea in zile a menstruatiilor
    @DatabaseField
    public Date menstruation_date;		//data ultimei menstruatii
    @DatabaseField(generatedId = true,allowGeneratedIdInsert = true)
    public int id;
    @DatabaseField
    public Date in_dts;
    @DatabaseField
    public Date out_dts;
    @DatabaseField(columnName = "user_id", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public DBUser duser;
    private int user;
    @DatabaseField
    public int is_sync = 0;
    @DatabaseField
    public int is_deleted = 0;
    /**
     * No-argument constructor that ORMLite uses to create objects when it reads rows.
     */
    public DBJurnal(){}
    /**
     * Copies the user's period, duration and last date, and stamps in_dts with the current time.
     * Month and year come from the last menstruation date, not from today, and month is zero-based
     * as Calendar returns it, so a last date in March stores 2. The user and its
     * menstruation_last_date must not be null, or the field read or Calendar.setTime throws.
     */
    public DBJurnal(DBUser loaded_user) {
        duser = loaded_user;
        Calendar cal = Calendar.getInstance();
        in_dts = cal.getTime();
        cal.setTime(loaded_user.menstruation_last_date);
        menstruation_period = loaded_user.menstruation_period;
        menstruation_duration = loaded_user.menstruation_duration;
        menstruation_date = loaded_user.menstruation_last_date;
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
    }

}
