/*
 * Holds the custom permission name string under the app package.
 */
package ro.ixmetec.android;

public final class Manifest {
	
	public static final class permission {
		/**
		 * For GCM
		 */
		public static final String C2D_MESSAGE = "ro.ixmetec.android.permission.C2D_MESSAGE";
	}
	
}
