/*
 * Wraps Hibernate in static methods. list runs a query in a short session. insert, save, update
 * and delete all go through change, which maps the action name to a session call and commits.
 * change then calls every registered SyncCallback, in registration order, after the session is
 * closed.
 */
package persistence;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

import app.data.Database;
import app.sync.SyncCallback;

/**
 * Stores and queries the mapped objects (the user accounts), each call in its own session and
 * transaction; the objects it returns are detached. Registered callbacks hear of every change.
 */
public class DataStore {

	/**
	 * Raw Vector; change copies it to an array before calling, so a callback may register another
	 * without disturbing the loop.
	 */
	private static Vector callbacks = new Vector();

	public static void register(SyncCallback callback) {
		callbacks.add(callback);
	}

	/** Adds a new object; fails if one with its id is stored. */
	public static void insert(Object obj) {
		change(obj, "insert", true);
	}

	/** Adds the object, or overwrites the stored one with its id. */
	public static void save(Object obj) {
		change(obj, "save", true);
	}

	public static void update(Object obj) {
		change(obj, "update", true);
	}

	public static void delete(Object obj) {
		change(obj, "delete", true);
	}

	/**
	 * Passes first 0 and max -1, so every result is loaded into memory before the iterator is
	 * returned.
	 */
	public static Iterator query(String hql, Hashtable params) {
		return list(hql, params, 0, -1).iterator();
	}

	/**
	 * Behaves exactly like query.
	 */
	public static Iterator iterate(String hql, Hashtable params) {
		return query(hql, params);
	}

	/**
	 * The results from first on, at most max of them (all when max is negative). Named
	 * parameters of the query take their values from params.
	 */
	public static List list(String hql, Map params, int first, int max) {
		Session session = Database.getSessionFactory().openSession();
		try {
			Query query = session.createQuery(hql);
			if (params != null) {
				for (Object name : params.keySet()) {
					// Each key must be a String naming a parameter of the query; another key type
					// throws ClassCastException.
					query.setParameter((String) name, params.get(name));
				}
			}
			query.setFirstResult(first);
			if (max >= 0) {
				query.setMaxResults(max);
			}
			return query.list();
		} finally {
			session.close();
		}
	}

	/**
	 * Makes the change that the DataStore method named by action makes; the callbacks hear of it
	 * only when notify is set.
	 */
	public static void change(Object obj, String action, boolean notify) {
		Session session = Database.getSessionFactory().openSession();
		Transaction tx = session.beginTransaction();
		try {
			if (action.equals("insert")) {
				// save inserts, merge copies onto a stored instance or inserts, and update
				// reattaches; any action name not matched above falls through to delete.
				session.save(obj);
			} else if (action.equals("save")) {
				session.merge(obj);
			} else if (action.equals("update")) {
				session.update(obj);
			} else {
				session.delete(obj);
			}
			tx.commit();
		} catch (RuntimeException e) {
			// The transaction is rolled back and the finally block still closes the session. The
			// exception then reaches the caller and no callback runs.
			tx.rollback();
			throw e;
		} finally {
			session.close();
		}
		if (!notify) {
			return;
		}
		// Callbacks get the object, the action name and two nulls. One that throws stops the rest,
		// after the change is already committed.
		for (Object callback : callbacks.toArray()) {
			((SyncCallback) callback).handleSync(obj, action, null, null);
		}
	}
}
