/*
 * Builds a User from the given properties and stores it, taking its address from IpPool and its id
 * from IdAllocator.
 */
package com.elviro.vpn.server;

import java.util.Properties;

import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.vpn.common.type.User;

import persistence.DataStore;
import app.data.Database;

/**
 * Creates accounts outside the Users panel (for example from imported token bindings).
 */
public class UserAdmin {

	private static UserAdmin instance = new UserAdmin();

	public static UserAdmin getInstance() {
		return instance;
	}

	/**
	 * Adds the account named by "username" with "password", the next free address and a new id.
	 * Unless encrypted is set, the password is stored in its "ENC:" form.
	 */
	public void addUser(Properties props, boolean encrypted) throws Exception {
		String password = props.getProperty("password");
		if (!encrypted) {
			password = "ENC:" + PasswordEncryptor.getInstance().encrypt(password);
		}
		User user = new User(props.getProperty("username"), password, IpPool.getInstance().nextAddress(), new Integer(4));
		// allocate closes the connection it is handed, so a fresh one is fetched for this single
		// id.
		user.setUid(new Integer(IdAllocator.allocate(Database.getConnection(), "User", "id", 1)[0]));
		// If the id allocation throws, nothing is inserted.
		DataStore.insert(user);
	}
}
