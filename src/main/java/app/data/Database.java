/*
 * Builds one Hibernate SessionFactory on first call and keeps the configuration's properties, so
 * getConnection can open plain JDBC connections with the same URL, user and password.
 */
package app.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The user accounts database, set up from the hibernate.cfg.xml resource on first use.
 */
public class Database {

	private static SessionFactory sessionFactory;
	private static Properties settings;

	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			// configure() with no argument reads hibernate.cfg.xml from the class path.
			Configuration configuration = new Configuration().configure();
			settings = configuration.getProperties();
			sessionFactory = configuration.buildSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * A new JDBC connection to the same database; the caller closes it.
	 */
	public static Connection getConnection() throws SQLException {
		// Called for its side effect: it makes sure settings has been loaded.
		getSessionFactory();
		return DriverManager.getConnection(settings.getProperty("hibernate.connection.url"),
				settings.getProperty("hibernate.connection.username"), settings.getProperty("hibernate.connection.password"));
	}
}
