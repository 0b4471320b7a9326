/*
 * Callback through which OutlookPanel gives each added tab its container.
 */
package app.tabs;

public interface TabItem {

	void addTo(OutlookPanel container);

}
