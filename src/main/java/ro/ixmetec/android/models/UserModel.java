/*
 * User response envelope: status, message and the user settings data.
 */
package ro.ixmetec.android.models;

import android.text.TextUtils;

public class UserModel {

	private String status;
	private String message;
	private UserDataModel data;

	public boolean getStatus() {
		// Success only for "success" in any letter case; null or empty means false.
		if (!TextUtils.isEmpty(status)) {
			return status.equalsIgnoreCase("success");
		} else {
			return false;
		}
	}

	public String getMessage() {
		return message;
	}

	public UserDataModel getData() {
		return data;
	}

}
