/*
 * Exposes the licence fields through getters only; the class itself has no setter or constructor
 * that changes them, so an instance reports the defaults shown below.
 */
package licensing;

/**
 * What a licence says about its holder and its limits; a new one holds the unlicensed state:
 * empty type and holder, one concurrent user (the server itself) and no expiration date.
 */
public class LicenseInfo
{
	private String licenseType = "";
	private String userName = "";
	private String email = "";
	private String phone = "";
	private int concurrentUsers = 1;
	private long expiration = 0;

	public String getLicenseType()
	{
		return licenseType;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getEmail()
	{
		return email;
	}

	public String getPhone()
	{
		return phone;
	}

	/**
	 * The licensed number of concurrent users, the server included.
	 */
	public int getConcurrentUsers()
	{
		return concurrentUsers;
	}

	/**
	 * The expiration time in milliseconds; 0 is none.
	 */
	public long getExpiration()
	{
		return expiration;
	}

	public String getExpirationTime()
	{
		// Formats through java.util.Date.toString in the default time zone; with the default 0
		// this gives the epoch instant, not any "no expiration" text.
		return new java.util.Date(expiration).toString();
	}
}
