/*
 * Converts a consultation record into its sync form, copying the scalar fields and the owner id,
 * then nesting the consultation's treatments and investigations. Only child rows whose is_sync is
 * 0 are included, each converted through SyncTreatment or SyncInvestigations.
 */
package ro.ixmetec.android.models;

import com.j256.ormlite.dao.CloseableIterator;

import java.util.ArrayList;

import ro.ixmetec.android.dbmodels.DBConsultation;
import ro.ixmetec.android.dbmodels.DBInvestigation;
import ro.ixmetec.android.dbmodels.DBTreatment;

public class SyncConsultations {
	public int id;
	public String name;
	public String date;
	public String symptoms;
	public String clinic;
	public String doctor;
	public String comments;
	public int user;
	public SyncTreatment[] treatments;
	public SyncInvestigations[] investigations;
	
	public SyncConsultations() {
		
	}
	
	public SyncConsultations(DBConsultation a) {
		if (a != null) {
			this.id = a.id;
			this.name = a.name;
			this.date = a.get_date();
			this.symptoms = a.symptoms;
			this.clinic = a.clinic;
			this.doctor = a.doctor;
			this.comments = a.comments;
			
			if (a.duser != null) {
				this.user = a.duser.id;
			}
			
			// The child collection is read through a closeable iterator, which is closed in
			// finally so the underlying database cursor is released even when reading fails.
			if (a.dtreatments != null && a.dtreatments.size() > 0) {
				CloseableIterator<DBTreatment> iterator = a.dtreatments.closeableIterator();
				try {
					ArrayList<SyncTreatment> atreatments = new ArrayList<SyncTreatment>();
					while (iterator.hasNext()) {
						DBTreatment x = iterator.next();
						if (x.is_sync == 0) {
							atreatments.add(new SyncTreatment(x));
						}
					}
					// The array stays null, not empty, when no child is unsynced; if iteration
					// throws, the error is only printed and the array is never set, because it is
					// built after the loop.
					if (atreatments.size() > 0) {
						treatments = atreatments.toArray(new SyncTreatment[atreatments.size()]);
					}
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					try {
						iterator.close();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// Same steps as for treatments, applied to investigations.
			if (a.dinvestigations != null && a.dinvestigations.size() > 0) {
				CloseableIterator<DBInvestigation> iterator = a.dinvestigations.closeableIterator();
				try {
					ArrayList<SyncInvestigations> ainvestigations = new ArrayList<SyncInvestigations>();
					while (iterator.hasNext()) {
						DBInvestigation x = iterator.next();
						if (x.is_sync == 0) {
							ainvestigations.add(new SyncInvestigations(x));
						}
					}
					if (ainvestigations.size() > 0) {
						investigations = ainvestigations.toArray(new SyncInvestigations[ainvestigations.size()]);
					}
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					try {
						iterator.close();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
