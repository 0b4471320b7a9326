/*
 * Derives short secrets and checks passwords using MD5 hash strings.
 */
package app.jalrero;

import app.logging.LogConfig;
import com.elviro.common.encrypt.Md5Hasher;

import org.apache.log4j.Logger;

public class PasswordUtil
{
	private static Logger logger = LogConfig.getLogger(PasswordUtil.class);
	
	/**
	 * Returns the first 8 characters of the MD5 hash string of the input.
	 */
	public static String encrypt(String password){
		return Md5Hasher.getDefaultInstance().hashToString(password).substring(0,8);
	}
	
	/**
	 * Only version v1 is checked; it is also assumed when there is no colon. The password is
	 * hashed and compared with the stored part. Example: "v2:abc" logs an error and returns false.
	 */
	public static boolean verifyPassword(String stored,String password){
		String version = "v1";
		String storedHash = "";
		// stored value is either "hash" or "version:hash"
		if(stored.indexOf(":")>=0){
			String[] split = stored.split(":");
			version = split[0];
			storedHash = split[1];
		}else{
			storedHash = stored;
		}
		
		if(version.equals("v1")){
			return Md5Hasher.getDefaultInstance().hashToString(password).equals(storedHash);
		}
		logger.error("The password version is unknown");
		return false;
	}
}
