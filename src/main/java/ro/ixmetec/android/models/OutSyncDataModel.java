/*
 * Builds the outgoing sync payload from local database records. Each set method turns a list of
 * records into one array field. Full records become Sync copies such as SyncAppointment, while the
 * delete_ fields hold only ids. Fields whose setter was never called, or was given a null or empty
 * list, stay null.
 */
package ro.ixmetec.android.models;

import java.util.List;

import ro.ixmetec.android.dbmodels.DBAppointment;
import ro.ixmetec.android.dbmodels.DBCalendar;
import ro.ixmetec.android.dbmodels.DBConsultation;
import ro.ixmetec.android.dbmodels.DBInvestigation;
import ro.ixmetec.android.dbmodels.DBTreatment;

public class OutSyncDataModel {
	/**
	 * Full record copies; each stays null until its setter gets a non-empty list.
	 */
	public SyncAppointment[] appointments;
	public SyncCalendar[] calendars;
	public SyncConsultations[] consultations;
	public SyncInvestigations[] investigations;
	public SyncTreatment[] treatments;
	
	/**
	 * Id-only arrays, filled by the setDeleted methods from each record's id.
	 */
	public int[] delete_appointments;
	public int[] delete_calendar;	
	public int[] delete_consultations;
	public int[] delete_investigations;
	public int[] delete_treatments;
	
	/**
	 * A null or empty list leaves the field unchanged rather than clearing it, so an earlier array
	 * survives. Index i follows the list's iteration order, e.g. three items fill slots 0, 1 and
	 * 2.
	 */
	public void setAppointments(List<DBAppointment> items) {
		if (items != null && items.size() > 0) {
			appointments = new SyncAppointment[items.size()];
			int i = 0;
			for (DBAppointment a : items) {
				appointments[i] = new SyncAppointment(a);
				i++;
			}
		}
	}
	
	/**
	 * Each DBCalendar becomes a SyncCalendar at the same index.
	 */
	public void setCalendar(List<DBCalendar> items) {
		if (items != null && items.size() > 0) {
			calendars = new SyncCalendar[items.size()];
			int i = 0;
			for (DBCalendar a : items) {
				calendars[i] = new SyncCalendar(a);
				i++;
			}
		}
	}
	
	public void setConsultations(List<DBConsultation> items) {
		if (items != null && items.size() > 0) {
			consultations = new SyncConsultations[items.size()];
			int i = 0;
			for (DBConsultation a : items) {
				consultations[i] = new SyncConsultations(a);
				i++;
			}
		}
	}
	
	/**
	 * Only ids are kept; the records themselves are not copied.
	 */
	public void setDeletedConsultations(List<DBConsultation> items) {
		if (items != null && items.size() > 0) {
			delete_consultations = new int[items.size()];
			int i = 0;
			for (DBConsultation a : items) {
				delete_consultations[i] = a.id;
				i++;
			}
		}
	}
	
	public void setDeletedAppointments(List<DBAppointment> items) {
		if (items != null && items.size() > 0) {
			delete_appointments = new int[items.size()];
			int i = 0;
			for (DBAppointment a : items) {
				delete_appointments[i] = a.id;
				i++;
			}
		}
	}
	
	/**
	 * Ids come from each calendar record, in list order.
	 */
	public void setDeletedCalendar(List<DBCalendar> items) {
		if (items != null && items.size() > 0) {
			delete_calendar = new int[items.size()];
			int i = 0;
			for (DBCalendar a : items) {
				delete_calendar[i] = a.id;
				i++;
			}
		}
	}
	
	public void setDeletedTreatments(List<DBTreatment> items) {
		if (items != null && items.size() > 0) {
			delete_treatments = new int[items.size()];
			int i = 0;
			for (DBTreatment a : items) {
				delete_treatments[i] = a.id;
				i++;
			}
		}
	}
	
	public void setDeletedInvestigations(List<DBInvestigation> items) {
		if (items != null && items.size() > 0) {
			delete_investigations = new int[items.size()];
			int i = 0;
			for (DBInvestigation a : items) {
				delete_investigations[i] = a.id;
				i++;
			}
		}
	}
	
	/**
	 * Same pattern as setAppointments: the array is sized to the list, with one SyncTreatment per
	 * record in order.
	 */
	public void setTreatments(List<DBTreatment> items) {
		if (items != null && items.size() > 0) {
			treatments = new SyncTreatment[items.size()];
			int i = 0;
			for (DBTreatment a : items) {
				treatments[i] = new SyncTreatment(a);
				i++;
			}
		}
	}
	
	public void setInvestigations(List<DBInvestigation> items) {
		if (items != null && items.size() > 0) {
			investigations = new SyncInvestigations[items.size()];
			int i = 0;
			for (DBInvestigation a : items) {
				investigations[i] = new SyncInvestigations(a);
				i++;
			}
		}
	}
}
