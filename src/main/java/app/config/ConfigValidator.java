/*
 * Declares a single check that accepts or rejects a DnsSettings object.
 */
package app.config;

public interface ConfigValidator {
	
	public boolean isValid(DnsSettings config);

}
