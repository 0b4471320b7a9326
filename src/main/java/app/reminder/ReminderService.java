/*
 * Produces the password-expiry mails in one run of runReport, using the settings set through
 * setSettings. findExpiringUsers binds to the domain controller with the configured account and
 * walks all user objects page by page. It keeps the enabled ones whose password expires soon or
 * has already expired. runReport then builds an HTML table of them, mails each listed user if
 * asked, and sends the table to the administrators. runReport is synchronized, so runs do not
 * overlap.
 */
package app.reminder;

import app.logging.LogConfig;
import app.settings.SettingStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import mail.MailSender;

import org.apache.log4j.Logger;

/**
 * Domain password reminder: reads the user accounts of the domain controller over LDAP, finds the
 * passwords that expire within "daysBeforeExpire" days (their last change, pwdLastSet, plus
 * "maxPasswordAge" days), mails that list to the administrator and, with "sendToUser", a notice
 * to each of those users, through the SMTP server of the settings (pwdreminder.properties).
 */
public class ReminderService {

	private static Logger logger = LogConfig.getLogger(ReminderService.class);

	/**
	 * One day in milliseconds, as a long so that day counts multiplied by it do not overflow int.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/** Milliseconds from 1601-01-01, where pwdLastSet counts from, to 1970-01-01. */
	private static final long EPOCH_1601 = 11644473600000L;

	/** userAccountControl flags: account disabled, password never expires. */
	private static final int ACCOUNT_DISABLED = 0x2;
	private static final int PASSWORD_NEVER_EXPIRES = 0x10000;

	/** Accounts asked per page of the LDAP search. */
	private static final int PAGE_SIZE = 1000;

	private static ReminderService instance = null;

	private SettingStore settings = null;

	public static synchronized ReminderService getInstance() {
		if (instance == null) {
			instance = new ReminderService();
		}
		return instance;
	}

	public void setSettings(SettingStore settings) {
		this.settings = settings;
	}

	/**
	 * Looks the accounts up and sends the mails; a failure is logged.
	 */
	public synchronized void runReport() {
		// Without settings a run does nothing and logs nothing.
		if (settings == null) {
			return;
		}
		try {
			int daysBefore = settings.getInt("daysBeforeExpire", 15);
			List<String[]> expiring = findExpiringUsers(settings.getInt("maxPasswordAge", 42), daysBefore);
			StringBuilder report = new StringBuilder(settings.getStringOr("adminContent", ""));
			report.append("<p>").append(expiring.size()).append(" password(s) of domain ")
					.append(settings.getStringOr("domain", "")).append(" expire within ").append(daysBefore)
					.append(" days:</p><table border=\"1\"><tr><th>User</th><th>Email</th><th>Expires</th></tr>");
			for (String[] user : expiring) {
				report.append("<tr><td>").append(user[0]).append("</td><td>").append(user[1])
						.append("</td><td>").append(user[2]).append("</td></tr>");
				// A user with no mail attribute is listed but gets no notice; a failed user mail
				// is logged and the loop goes on, so the admin report is still sent.
				if (settings.getBoolean("sendToUser", false) && user[1].length() > 0) {
					try {
						send(new String[] { user[1] }, settings.getStringOr("userMailSubject", ""),
								settings.getStringOr("userMailContent", "") + "<p>Your password expires on " + user[2] + ".</p>");
					} catch (Exception e) {
						logger.error(e, e);
					}
				}
			}
			report.append("</table>");
			send(settings.getStringOr("adminEmail", "").split("[,;\\s]+"), settings.getStringOr("adminSubject", ""),
					report.toString());
			logger.info("Domain password report sent, " + expiring.size() + " password(s) expire soon.");
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * Returns {account, email, expiry date} of the enabled accounts whose password expires within
	 * daysBefore days.
	 */
	List<String[]> findExpiringUsers(int maxAge, int daysBefore) throws Exception {
		String domain = settings.getStringOr("domain", "");
		String user = settings.getStringOr("domainUser", "");
		if (user.indexOf('@') < 0 && user.indexOf('\\') < 0 && user.indexOf('=') < 0 && domain.length() > 0) {
			user = user + "@" + domain;
		}
		String base = settings.getStringOr("ldapContextName", "");
		if (base.length() == 0) {
			// Without an explicit base, domain "a.b" gives the base "DC=a,DC=b".
			base = "DC=" + domain.replace(".", ",DC=");
		}
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + settings.getStringOr("domainControler", ""));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, user);
		env.put(Context.SECURITY_CREDENTIALS, settings.getEncryptedString("domainPwd", ""));
		InitialLdapContext context = new InitialLdapContext(env, null);
		List<String[]> result = new ArrayList<String[]>();
		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] { "sAMAccountName", "mail", "pwdLastSet", "userAccountControl" });
			// The paging control is non-critical, so a server that ignores it answers in one go,
			// returns no cookie, and the loop below runs once.
			context.setRequestControls(new Control[] { new PagedResultsControl(PAGE_SIZE, Control.NONCRITICAL) });
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			long now = System.currentTimeMillis();
			byte[] cookie;
			do {
				NamingEnumeration<SearchResult> answer = context.search(base,
						"(&(objectClass=user)(!(objectClass=computer)))", controls);
				while (answer.hasMore()) {
					Attributes attributes = answer.next().getAttributes();
					// A missing or zero pwdLastSet is skipped below.
					long lastSet = Long.parseLong(value(attributes, "pwdLastSet", "0"));
					int control = Integer.parseInt(value(attributes, "userAccountControl", "0"));
					// Both flags are tested at once, so for example control 0x10200 has the
					// never-expires bit and is skipped.
					if (lastSet <= 0 || (control & (ACCOUNT_DISABLED | PASSWORD_NEVER_EXPIRES)) != 0) {
						continue;
					}
					// pwdLastSet counts 100-nanosecond units, so dividing by 10000 gives
					// milliseconds since 1601; the shift turns that into Java time. With maxAge
					// 42, a password set 30 days ago expires 12 days from now.
					long expires = lastSet / 10000 - EPOCH_1601 + maxAge * DAY;
					// Twelve days against a daysBefore of 15 passes; already expired passwords
					// give a negative difference and are listed too.
					if (expires - now <= daysBefore * DAY) {
						result.add(new String[] { value(attributes, "sAMAccountName", ""), value(attributes, "mail", ""),
								format.format(new Date(expires)) });
					}
				}
				// Reset on each page, so the loop ends when no paged-results response comes back
				// or its cookie is empty.
				cookie = null;
				Control[] responses = context.getResponseControls();
				if (responses != null) {
					for (Control response : responses) {
						if (response instanceof PagedResultsResponseControl) {
							cookie = ((PagedResultsResponseControl) response).getCookie();
						}
					}
				}
				if (cookie != null && cookie.length > 0) {
					// The next search carries the server's cookie, which asks for the following
					// page.
					context.setRequestControls(new Control[] { new PagedResultsControl(PAGE_SIZE, cookie, Control.NONCRITICAL) });
				}
			} while (cookie != null && cookie.length > 0);
		} finally {
			// Closed even when the search fails, and the exception still reaches runReport.
			context.close();
		}
		return result;
	}

	private static String value(Attributes attributes, String name, String _default) throws Exception {
		Attribute attribute = attributes.get(name);
		// Only the first value of an attribute is used.
		return attribute == null ? _default : attribute.get().toString();
	}

	private void send(String[] to, String subject, String body) throws Exception {
		boolean auth = settings.getBoolean("needToDoSmtpAuth", false);
		// The SMTP user and password are passed only when authentication is on, otherwise null;
		// the port is passed as text, defaulting to "25".
		MailSender.getInstance().sendMail(to, subject, body, settings.getStringOr("from", ""),
				auth ? settings.getStringOr("smtpUser", "") : null, auth ? settings.getEncryptedString("smtpPassword", "") : null,
				settings.getStringOr("smtpHost", ""), settings.getStringOr("smtpPort", "25"),
				settings.getBoolean("useSSL", false), auth, false);
	}
}
