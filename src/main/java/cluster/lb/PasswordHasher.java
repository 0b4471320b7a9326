/*
 * Hashes password text with the MD5 helper. shortHash returns the first 8 characters of the hash.
 * verifyPassword hashes its second argument and compares the result with a stored value, which may
 * carry a "version:" prefix.
 */
package cluster.lb;

import app.logging.LogConfig;

import com.elviro.common.encrypt.Md5Hasher;

import org.apache.log4j.Logger;

public class PasswordHasher {
	private static Logger log = LogConfig.getLogger(PasswordHasher.class);
			
	
	public static String shortHash(String passwd) {
		
		return Md5Hasher.getDefaultInstance().hashToString(passwd).substring(0, 8);
		
	}
	
	
	public static boolean verifyPassword(String oldpassword, String newhash) {
		String pwd = oldpassword;
		String pwdVer = "v1";
		String pwdFlag = "";
		
		// stored form is "version:hash"; without a prefix version v1 is assumed
		if(pwd.indexOf(":")>=0) {
			// Only text before the first colon is the version, and the text between the first and
			// second colon is the stored hash.
			pwdVer = pwd.split(":")[0];
			pwd = pwd.split(":")[1];
		}
		
    	if(pwdVer.equals("v1")) {
    		return Md5Hasher.getDefaultInstance().hashToString(newhash).equals(pwd);
    	}
    	else {
    		log.error("The password version is unknown");
    	}
    	
    	// Any version other than "v1" is logged and always fails verification.
    	return false;
	}
}
