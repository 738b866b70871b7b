/*
 * Sync response envelope: status, message and the parsed sync data.
 */
package ro.ixmetec.android.models;

import android.text.TextUtils;

public class SyncModel {

	private String status;
	private String message;
	private SyncDataModel data;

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

	public SyncDataModel getData() {
		return data;
	}

}
