/*
 * Holds one permission name string as a constant nested in the permission class.
 */
package norvino.atunes;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE="norvino.atunes.permission.C2D_MESSAGE";
	}
}
