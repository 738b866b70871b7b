/*
 * ORMLite row for a user's consultation with doctor, clinic, symptoms and comments, linked to its
 * investigations and treatments. Those children live in two foreign collections read from the
 * database and in two plain arrays that are not columns. populateTreatments and
 * populateInvestigations copy the collections into the arrays. processForSync then narrows the
 * arrays to items with is_sync equal to 0, so it has to run after the populate calls to see
 * database rows.
 */
package ro.ixmetec.android.dbmodels;

import com.telvezo.utils.CommonUtils;
import com.telvezo.utils.strtotime;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;

@DatabaseTable
public class DBConsultation {
    @DatabaseField
    public String name;
    @DatabaseField
    public Date in_dts;
    @DatabaseField
    public Date out_dts;
    @DatabaseField
    public String doctor;
    @DatabaseField
    public String clinic;
    @DatabaseField
    public String symptoms;
    @DatabaseField(generatedId = true,allowGeneratedIdInsert = true)
    public int id;
    private String date;
    @DatabaseField(columnName = "user_id", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public DBUser duser;
    private int user;
	/**
	 * Not a column; it is filled by populateInvestigations or set directly, and filtered by
	 * processForSync.
	 */
	public DBInvestigation[] investigations;
	public DBTreatment[] treatments;
	@DatabaseField
	public String comments;
    @DatabaseField
    public int is_sync = 0;
    @DatabaseField
    public int is_deleted = 0;
    @DatabaseField
    public int temporary = 0;
	
    /**
     * Holds the DBInvestigation rows whose dconsultation points at this consultation; DBTreatment
     * rows link into dtreatments the same way.
     */
    @ForeignCollectionField
    public ForeignCollection<DBInvestigation> dinvestigations;
    @ForeignCollectionField
    public ForeignCollection<DBTreatment> dtreatments;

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
	// keeps only the treatments and investigations that are not synced yet
	public void processForSync() {
        // A null array is left as it is. Example: treatments with is_sync 0, 1, 0 become a
        // two-element array holding the first and the third.
        if(treatments!=null) {
            ArrayList<DBTreatment> list = new ArrayList<DBTreatment>();
            for (DBTreatment d : treatments) {
                if (d.is_sync == 0)
                    list.add(d);
            }
            if (list != null)
                treatments = list.toArray(new DBTreatment[list.size()]);
        }
        if(investigations!=null) {
            ArrayList<DBInvestigation> list = new ArrayList<DBInvestigation>();
            for (DBInvestigation d : investigations) {
                if (d.is_sync == 0)
                    list.add(d);
            }
            if (list != null)
                investigations = list.toArray(new DBInvestigation[list.size()]);
        }
	}
	public void populateTreatments() {
		// With a null or empty collection the array keeps its previous value, which may be null.
		if(dtreatments!=null && dtreatments.size()>0) {
			CloseableIterator<DBTreatment> iterator = dtreatments.closeableIterator();
			// Sized from the collection count before iterating, so each row read goes into the
			// next slot.
			treatments = new DBTreatment[dtreatments.size()];
			try {
				int i = 0;
				while(iterator.hasNext()) {
					treatments[i] = iterator.next();
					i++;
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				// Closing releases the database cursor behind the iterator and runs even when
				// reading fails; a failed read leaves the remaining slots null.
				try{
					iterator.close();
				} catch(Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}
    public void populateInvestigations(){
        if(dinvestigations!=null && dinvestigations.size()>0) {
            CloseableIterator<DBInvestigation> iterator = dinvestigations.closeableIterator();
            investigations = new DBInvestigation[dinvestigations.size()];
            try {
                int i = 0;
                while(iterator.hasNext()) {
                    investigations[i] = iterator.next();
                    i++;
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    iterator.close();
                } catch(Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
