/*
 * Records a first-run timestamp in a properties store, kept under three layers of encryption, and
 * compares it with an encrypted "id" value held by ConfigManager. verifyDeviceId reads the stored
 * time and creates and saves it when none exists. It then reads the id, writes it back, and
 * returns a derived number only when the id equals the start time, otherwise zero. getInstance
 * hands out one shared instance.
 */
package app.device;

import app.settings.HistoryStore;

import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.vpn.common.ConfigManager;

import java.io.File;
import java.util.Properties;

/**
 * Checks the stored first-run time against the configured id.
 * 
 */
public class DeviceIdVerifier {

	private PasswordEncryptor cipher = PasswordEncryptor.getInstance();

	private static DeviceIdVerifier instance = null;

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DeviceIdVerifier getInstance() {
		if (instance == null) {
			instance = new DeviceIdVerifier();
		}
		return instance;
	}

	public long verifyDeviceId() {
		HistoryStore store = HistoryStore.forPath(System.getProperty(cipher.decrypt("zmdNhpkPptK1GTQAdQVNkw=="))
				+ File.separator + cipher.decrypt("Ou3Q5TpZYVYhNmhG/z/xBQ=="));
		store.setAbsolute(true);
		Properties properties = store.loadProperties();
		String data = properties.getProperty("sm1", "0"); // start time
		boolean create = false;
		// The default "0" means no time was stored, so only a real stored value is passed through
		// the three decryptions.
		if (!data.equals("0")) {
			data = cipher.decrypt(cipher.decrypt(cipher.decrypt(data)));
		}
		long startTime = Long.parseLong(data);
		// A zero start time means a first run: the current time is encrypted three times, saved
		// under "sm1", and flagged as newly created.
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
			String temp = String.valueOf(startTime);
			temp = cipher.encrypt(temp);
			temp = cipher.encrypt(temp);
			temp = cipher.encrypt(temp);
			properties.put("sm1", temp);
			store.save();
			create = true;
		}

		// On a first run the id defaults to the new start time, so the check below passes;
		// otherwise a missing id defaults to "0".
		data = ConfigManager.getEncryptedValue("id", create ? String.valueOf(startTime) : "0");
		long sn = 0;
		// An unparsable id leaves sn at 0, which cannot equal the nonzero start time, so the
		// method returns 0.
		try {
			sn = Long.parseLong(data);
		} catch (NumberFormatException e) {
		}
		if (data == null || data.length() < 1) {
			data = String.valueOf(System.currentTimeMillis());
		}
		ConfigManager.setEncryptedValue("id", data);
		if (startTime == sn) {
			return sn + 778593816L;
		}

		return 0;

	}

}
