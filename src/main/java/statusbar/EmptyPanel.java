/*
 * Declares a class with no fields, methods or explicit supertype.
 */
package statusbar;

public class EmptyPanel {
}
