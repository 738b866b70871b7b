/*
 * Holds an error text and a params object with a data string, and prints whichever of them is
 * present.
 */
package ro.ixmetec.android.models;

public class GCMResponseModel {

	public class ResponseParams {
		public String data;
	}

	public String error;
	public ResponseParams params;

	@Override
	public String toString() {

		StringBuilder sBuilder = new StringBuilder();

		if (error != null) {
			sBuilder.append("Error: " + error);
		}

		if (params != null && params.data != null) {
			// The separator is added only when an error was already written, e.g. "Error: x,
			// Params {data: y}"; with neither present the result is "".
			if (sBuilder.length() > 0) {
				sBuilder.append(", ");
			}
			sBuilder.append("Params {data: " + params.data + "}");
		}

		return sBuilder.toString();
	}

}
