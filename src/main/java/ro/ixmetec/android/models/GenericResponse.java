/*
 * Response wrapper with a status, a message and an untyped data payload.
 */
package ro.ixmetec.android.models;

import android.text.TextUtils;

public class GenericResponse {

	private String status;
	private String message;
	private Object data;

	public boolean getStatus() {
		// True only for "success" in any letter case; a null or empty status gives false.
		if (!TextUtils.isEmpty(status)) {
			return status.equalsIgnoreCase("success");
		} else {
			return false;
		}
	}

	public String getMessage() {
		return message;
	}
	
	public Object getData() {
		return data;
	}

}
