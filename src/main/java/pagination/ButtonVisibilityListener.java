/*
 * Callback taking a label and a flag; the header sorter passes a column label and the ascending
 * flag.
 */
package pagination;

public  interface ButtonVisibilityListener {
	
	public void onVisibilityChanged(String buttonLabel,boolean isVisible);
}
