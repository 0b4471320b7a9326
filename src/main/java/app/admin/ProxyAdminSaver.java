/*
 * Writes a Properties object to a file path when check is called, acting as a Validator whose
 * result tells whether the save worked.
 */
package app.admin;

import config.AppLifecycle;

import app.logging.LogConfig;

import com.elviro.common.Validator;

import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ProxyAdminSaver implements Validator {
	String filePath = "";
	Properties properties = null;
	private static Logger log = LogConfig
			.getLogger("com.elviro.client.admin.ProxyAdminSaver");

	public ProxyAdminSaver() {
		super();
	}

	public static void main(String[] args) {
		new ProxyAdminSaver();
	}

	public boolean check() {
		// Both the path and the properties must be set first; the empty default path counts as
		// unset, and a null path would throw NullPointerException here.
		if (!filePath.equals("") && properties != null) {
			// Try-with-resources closes the stream on each path; failures to open or to store both
			// end in false.
			try (FileOutputStream fos = new FileOutputStream(filePath)) {
				properties.store(fos, "Manage tool preference");
				return true;
			} catch (Exception e) {
				log.error("Please check the file \""
						+ AppLifecycle.CONFIG_FILE + "\","
						+ "please set it writable");
				return false;
			}
		}
		log
				.error("You must set properties file name and properties body first!");
		return false;

	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

}
