/*
 * Parsed data part of a sync response. Text fields arrive Base64-encoded and are decoded on read,
 * with the custom tags <x> and <y> rewritten to bold-italic and bold-underline HTML. Record
 * getters return the arrays as lists after stamping each record with the date from getDate and the
 * currently loaded user.
 */
package ro.ixmetec.android.models;

import android.util.Base64;

import java.util.Arrays;
import java.util.List;

import ro.ixmetec.android.dbmodels.DBAdvice;
import ro.ixmetec.android.dbmodels.DBAppointment;
import ro.ixmetec.android.dbmodels.DBCalendar;
import ro.ixmetec.android.dbmodels.DBConsultation;
import ro.ixmetec.android.utils.LocalUtils;

public class SyncDataModel {

	private DBAdvice[] advices;
	private DBAppointment[] appointments;
	private DBCalendar[] calendar;
	private DBConsultation[] consultations;

	private String disclaimer;
	private String info;

	public Object sync_data;
	
	public String last_update;

	public String getDisclaimer() {
		// Stays empty if decoding fails, e.g. for a null or malformed value; the error is printed,
		// not thrown. Bytes become text in the platform's default charset.
		String s = "";
		try {
			byte[] valueDecoded = Base64.decode(disclaimer, Base64.DEFAULT);
			s = new String(valueDecoded);
			s = s.replace("<x>", "<b><i>");
			s = s.replace("</x>", "</i></b>");
			s = s.replace("<y>", "<b><u>");
			s = s.replace("</y>", "</u></b>");
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public String getInfo() {
		String s = "";
		try {
			byte[] valueDecoded = Base64.decode(info, Base64.DEFAULT);
			s = new String(valueDecoded);
			s = s.replace("<x>", "<b><i>");
			s = s.replace("</x>", "</i></b>");
			s = s.replace("<y>", "<b><u>");
			s = s.replace("</y>", "</u></b>");
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public List<DBAdvice> getAdvices() {
		if (advices != null && advices.length > 0) {
			// The list is backed by the stored array, so each advice's text is rewritten in place
			// on the stored objects; an advice that fails to decode keeps its text and the loop
			// goes on.
			List<DBAdvice> items = Arrays.asList(advices);
			for (DBAdvice a : items) {
				try {
					a.text = new String(Base64.decode(a.text, Base64.DEFAULT));
					
					a.text = a.text.replace("<x>", "<b><i>");
					a.text = a.text.replace("</x>", "</i></b>");
					a.text = a.text.replace("<y>", "<b><u>");
					a.text = a.text.replace("</y>", "</u></b>");
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			return items;
		} else {
			// No advices gives null, not an empty list.
			return null;
		}
	}

	public List<DBAppointment> getAppointments() {
		if (appointments != null && appointments.length > 0) {
			List<DBAppointment> items = Arrays.asList(appointments);
			for (DBAppointment a : items) {
				// in_dts gets the value getDate derives, and the owner is whatever
				// LocalUtils.LOADED_USER holds at the moment of the call.
				a.in_dts = a.getDate();
				a.duser = LocalUtils.LOADED_USER;
			}
			return items;
		} else {
			return null;
		}
	}

	public List<DBConsultation> getConsultations() {
		if (consultations != null && consultations.length > 0) {
			List<DBConsultation> items = Arrays.asList(consultations);
			for (DBConsultation a : items) {
				a.in_dts = a.getDate();
				a.duser = LocalUtils.LOADED_USER;
			}
			return items;
		} else {
			return null;
		}
	}

	public List<DBCalendar> getCalendar() {
		if (calendar != null && calendar.length > 0) {
			List<DBCalendar> items = Arrays.asList(calendar);
			for (DBCalendar a : items) {
				a.in_dts = a.getDate();
				a.duser = LocalUtils.LOADED_USER;
			}
			return items;
		} else {
			return null;
		}
	}

}
