/*
 * User settings as server strings: alerts, menstruation period and duration, and a raw last date.
 */
package ro.ixmetec.android.models;

import com.telvezo.utils.strtotime;

import java.util.Date;

public class UserDataModel {

	public String treatment_alert;
	public String menstruation_alert;
	public String appointment_alert;
	public String hygiene_alert;

	public String menstruation_period;
	public String menstruation_duration;
	private String menstruation_last_date;

	public UserDataModel() {

	}

	/**
	 * Parsed with strtotime on every call; the raw string is never cached as a Date.
	 */
	public Date getMenstruationLastDate() {
		return strtotime.strtotime(this.menstruation_last_date);
	}

	public void setMenstruationLastDate(String x) {
		this.menstruation_last_date = x;
	}

}
