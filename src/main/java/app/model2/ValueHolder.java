package app.model2;

/**
 * Common struct definition set to hold value
 * 
 */
public class ValueHolder {

	/**
	 * Plain public fields with no accessors; callers read and write them directly.
	 */
	public String text;

	public int number;
}
