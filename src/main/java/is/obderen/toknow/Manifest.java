/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package is.obderen.toknow;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "is.obderen.toknow.permission.C2D_MESSAGE";
	}
}
