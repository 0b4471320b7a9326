/*
 * Looks up stored User accounts through DataStore queries.
 */
package com.elviro.vpn.server;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import persistence.DataStore;

import com.elviro.vpn.common.type.User;

/**
 * Reads the stored VPN user accounts.
 */
public class UserRepository {

	/**
	 * The account with this user name, or null.
	 */
	public static User findUser(String username) {
		// A null name returns null without running a query.
		if (username == null) {
			return null;
		}
		Hashtable params = new Hashtable();
		params.put("name", username);
		// The name is bound as a named parameter instead of being joined into the query text.
		Iterator iter = DataStore.query("from User user where user.username = :name", params);
		// When several rows share the name, only the first match is returned.
		return iter.hasNext() ? (User) iter.next() : null;
	}

	public static List<User> getAllUsers() {
		return DataStore.list("from User", null, 0, -1);
	}
}
