/*
 * Declares an empty class with no members or behavior.
 */
package norvino.atunes;

public class Norvino {
}
