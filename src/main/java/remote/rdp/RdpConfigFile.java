/*
 * Holds the name:type:value lines of a settings file in a map keyed by name. The constructor
 * creates the file and its parent directories when missing, detects the charset from the first
 * 4096 bytes, then parses the file. The setters replace entries in memory only, and save rewrites
 * the whole file as UTF-8 from the map.
 */
package remote.rdp;

import app.logging.LogConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RdpConfigFile {

	private static Logger logger = LogConfig.getLogger(RdpConfigFile.class);

	private String path = null;
	private Map<String, RdpSetting> settings = new HashMap<String, RdpSetting>();

	private Charset charset = null;

	private String absolutePath = "";

	/**
	 * @return the absolutePath
	 */
	public String getAbsolutePath() {
		return absolutePath;
	}

	public RdpConfigFile(String path) {
		try {
			this.path = path;
			File f = new File(path);
			if (!f.exists()) {
				if (f.getParentFile() != null)
					f.getParentFile().mkdirs();
				f.createNewFile();
			}
			absolutePath = f.getAbsolutePath();
			InputStream in = new FileInputStream(f);
			// The charset must be set before load, which decodes with it; load also closes the
			// stream opened above.
			charset = CharsetDetector.detectFile(f, 4096);
			load(in);
		} catch (FileNotFoundException e) {
			logger.error(e, e);
		} catch (IOException e) {
			logger.error(e, e);
		}
	}

	public void load(InputStream in) {
		settings.clear();

		try {
			DataInputStream file = new DataInputStream(in);
			BufferedReader reader = new BufferedReader(new InputStreamReader(file, charset));

			String line;
			while ((line = reader.readLine()) != null) {
				// A leading U+FEFF byte order mark can survive decoding, so it is stripped before
				// the name is read.
				if (line.startsWith("\uFEFF"))
					line = line.substring(1);
				String[] parts = line.split(":");
				RdpSetting setting = new RdpSetting();

				try {
					setting.name = parts[0];
					// A line without a colon, including a blank one, throws here; the warning is
					// logged and the setting is still stored under the whole line with type "s"
					// and a null value.
					setting.type = parts[1];
					if (parts.length >= 3) {
						// the value may itself contain ':'
						for (int i = 3; i <= parts.length; ++i) {

							if (i != 3) {
								setting.value += ":";
							}

							if (setting.value == null) {
								setting.value = parts[i - 1];
							} else {
								setting.value += parts[i - 1];
							}

						}
					}
				} catch (Exception e) {
					logger.warn("the line is:" + line);
				}

				// A later line with the same name replaces the earlier one.
				settings.put(setting.name, setting);
			}

			file.close();

		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	public void save() {
		OutputStreamWriter out = null;
		FileOutputStream fout = null;
		BufferedWriter bw = null;
		try {
			fout = new FileOutputStream(path);
			out = new OutputStreamWriter(fout, "UTF-8");
			bw = new BufferedWriter(out);
			// Entries are written in HashMap iteration order rather than file order, and a null
			// value is written as an empty string.
			synchronized (this) {
				for (RdpSetting rs : settings.values()) {
					// write the setting name, type and value to the file
					bw.write(rs.name + ":" + rs.type + ":" + (rs.value == null ? "" : rs.value));
					bw.newLine();
				}
			}

			bw.flush();

			fout.close();
		} catch (FileNotFoundException e) {
			logger.error(e, e);
		} catch (IOException e) {
			logger.error(e, e);
		} finally {
			if (null != fout) {
				try {
					fout.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	public void setIntSetting(String name, String value) {
		// Type "i" marks an integer setting and "s" a string one; either replaces any existing
		// entry of that name.
		RdpSetting rs = new RdpSetting(name, "i", value);
		settings.put(name, rs);
	}

	public String getSetting(String name) {
		RdpSetting rs = settings.get(name);
		if (rs != null)
			return rs.value;

		return null;
	}

	public void setStringSetting(String name, String value) {
		RdpSetting rs = new RdpSetting(name, "s", value);
		settings.put(name, rs);
	}

	public static void main(String[] args) {
		RdpConfigFile rcf = new RdpConfigFile("x:\\test.rdp");
		rcf.save();

	}

	private class RdpSetting {

		String name;
		String type = "s";
		String value;

		public RdpSetting() {
		}

		public RdpSetting(String name, String type, String value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

	}

}
