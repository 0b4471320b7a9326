/*
 * Row store for a chain of SOCKS proxies, with five columns: address, port, version, user and
 * password. loadChain parses the "socksProxyChain" setting into rows with parseChain, checkRow
 * deletes matching rows, and toString writes the rows back out as
 * "host(port:version:user/password)" entries separated by ";".
 */
package admin.gui;

import app.server.ServerConfig;
import app.util.IntParser;

import pagination.ButtonRenderer;
import pagination.RowDataStore;

import java.util.StringTokenizer;
import java.util.Vector;

public class SocksChainList extends RowDataStore {

	public SocksChainList() {
    	super();
    	columnNames.addElement("IP address");
    	columnNames.addElement("Port");
    	columnNames.addElement("Version");
    	columnNames.addElement("User");
    	columnNames.addElement("Password");
    }
	public void loadChain(ServerConfig config) {
		// A null or blank setting leaves the current rows unchanged. Otherwise the parsed vector
		// replaces them.
		String text = config.getString("socksProxyChain");
		if(text == null || text.trim().equals("")) {
			return;
		}
		rows = parseChain(text, ";");
		if(rows == null) {
			logger.error("Read \"" + config.getObjectName() + ".socksProxyChain\" error , please check it");
		}
	}

	/**
	 * This removes every row whose first values.length fields equal the given values. For example,
	 * with rows {a,b} and {a,c}, the values {a} remove both rows. The i-- re-checks the element
	 * that slides into the removed slot. The method always returns 0.
	 */
	public int checkRow(Object[] values) {
		boolean found = true;
		for(int i = 0; i < rows.size(); i++) {
			found = true;
			Object[] arr = (Object[])rows.elementAt(i);
			for(int j = 0; j < values.length; j++) {
				if(! arr[j].equals(values[j])) {
					found = false;
					break;
				}
			}
			if(found) {
				rows.removeElementAt(i);
				i--;
			}
		}
		return 0;
	}
	public String toString() {
		String text = "";
		Object[] arr = null;
		for(int i = 0; i < rows.size(); i++) {
			arr = (Object[])rows.elementAt(i);
			String val = "";
			// Rows with an empty or "null" address are skipped. The later defaults are written
			// into the stored row arrays, so they persist after this call.
			if((arr[0] + "").equals("") || (arr[0]+"").equals("null")) {
				continue;
			}
			if((arr[1] + "").equals("") || (arr[1]+"").equals("null")) {
				arr[1] = "1080";
			}
			if((arr[2] + "").equals("") || (arr[2]+"").equals("null")) {
				arr[2] = "4";
			}
			if((arr[3] + "").equals("") || (arr[3]+"").equals("null")) {
				arr[3] = "user";
			}
			
			
				// For example, the row {"h1", "", null, "bob", "pw"} becomes "h1(1080:4:bob/pw)".
				// A null or empty password leaves out the "/pw" part.
				val = arr[0] + "(" + arr[1] + ":" + arr[2];
			
			if(!(arr[3] + "").equals("")) {
				val += ":" + arr[3];
				if(!(arr[4] == null || (arr[4]+"").equals(""))) {
					val += "/" + arr[4];
				}
			}
			if(val.trim().equals("")) {
				continue;
			}
			val += ")";
			text += val + ";";
		}
		// Only the trailing separator is removed, so one row yields "h1(1080:4:user)" with no ";".
		if(text.endsWith(";")) {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}
	/**
	 * Splits s by delim and turns each entry into a five-field row;
	 * stops at the first entry that cannot be parsed.
	 */
	public static Vector parseChain(String s, String delim) {
		// This returns null only for null or blank input. A null or empty delimiter falls back to
		// ";".
		if(s == null) {
			return null;
		}
		if(s.trim().length() <= 0) {
			return null;
		}
		if(delim == null) {
			delim = ";";
		}
		if(delim.length() <= 0) {
			delim = ";";
		}
		String portStr = "";
		StringTokenizer t = new StringTokenizer(s, delim);
		String elem = "";
		Vector v = new Vector();
		Vector temp = null;
    	// StringTokenizer already drops empty tokens between repeated delimiters. When an entry
    	// fails, the loop breaks and the entries parsed so far are returned, which may be an empty
    	// vector.
    	while(t.hasMoreTokens()) {
			elem = t.nextToken();
			if(elem == null || elem.equals("")) {
				continue;
			}
			temp = IntParser.splitFields(elem);
			if(temp == null) {
				break;
			}
			
			Object[] arr = IntParser.toFieldArray(temp, 5, true);
			if(arr == null) {
				break;
			}
			v.addElement(arr);
		}
		return v;
	}
	
	public static void main(String[] args) {
		ButtonRenderer b = new ButtonRenderer();
	}
}
