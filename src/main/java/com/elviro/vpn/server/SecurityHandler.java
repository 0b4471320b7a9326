/*
 * Checks proxy credentials against the user store. The account must exist, have a password and not
 * be blocked, and its password, decrypted if it carries the prefix, must exactly equal the one
 * given.
 */
package com.elviro.vpn.server;

import app.config.ConfigValidator;
import app.config.DnsSettings;

import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.common.type.User;

/**
 * Lets the proxy of a secure VPN server serve VPN users only: a user name and password must match
 * an account of the user store that the access list does not block.
 */
public class SecurityHandler implements ConfigValidator {

	public boolean isValid(DnsSettings config) {
		User user = UserRepository.findUser(config.getUsername());
		return user != null && user.getPassword() != null && !VpnManager.getInstance().isBlocked(user.getUsername())
				&& PasswordEncryptor.getInstance().decryptIfPrefixed(user.getPassword()).equals(config.getPassword());
	}
}
