/*
 * Keeps an in-memory list of the current user's macOS login items and syncs it with the
 * loginwindow AutoLaunchedApplicationDictionary through the defaults command. loadLoginItems
 * parses the output of defaults read into the list. The add, remove and has methods edit only that
 * list. saveLoginItems replaces the system entry by deleting it and then writing each listed item
 * back.
 */
package app.startup;

import app.logging.LogConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads and writes the login items of the current user through the "defaults" command.
 * 
 */
public class LoginItemManager {

	private static Logger logger = LogConfig.getLogger(LoginItemManager.class);

	private static LoginItemManager instance = null;
	
	List<LoginItem> items = new ArrayList<LoginItem>();

	/**
	 * Singleton
	 */
	public static LoginItemManager getInstance() {
		if (instance == null) {
			instance = new LoginItemManager();
		}
		return instance;
	}

	/**
     * Get current login items.
     * return whether the load succeeded.
     */
	public boolean loadLoginItems() {
		try {
			String hide = "";

			String getLoginItemCommand = "defaults read loginwindow AutoLaunchedApplicationDictionary";
			Process commandLoginProcess = Runtime.getRuntime().exec(getLoginItemCommand);

			String returnStr;
			BufferedReader pathReader = new BufferedReader(new InputStreamReader(commandLoginProcess.getInputStream()));			
			LoginItem loginItem = new LoginItem();
			// Hide and Path lines are paired in order. An item is emitted on each Path line and
			// carries the last Hide value seen since the previous Path, or not hidden if none was
			// seen.
			while ((returnStr = pathReader.readLine()) != null) {
				//look for hide
				int index = returnStr.indexOf("Hide = ");
				if (index != -1) {
					// Takes the single character after "Hide = ", so "Hide = 1;" yields "1". Any
					// other character leaves the flag as it was.
					hide = returnStr.substring(index + 7, index + 8);
					if (hide.equals("0"))  {loginItem.hidden = false;}
					if (hide.equals("1")) {loginItem.hidden = true;}
				}
				
				//look for path
				index = returnStr.indexOf("Path = ");
				if (index != -1) {
					// Skips "Path = " plus one more character and drops the last two, so Path =
					// "/Applications/Foo.app"; yields /Applications/Foo.app.
					loginItem.path = returnStr.substring(index + 8, returnStr.length() - 2);
					((List) items).add(loginItem);
					loginItem = new LoginItem();
				}
				
				
			}
			// Waits only after all output has been read. The exit code is not checked, so a failed
			// read still returns true with whatever lines were parsed.
			commandLoginProcess.waitFor();
			return true;
		} catch (Exception e) {
			logger.warn(e, e);
			return false;
		}

	}
	
    /**
     * Clear all the current login items on the system.
     */
	private boolean clearLoginItems() {
		try {
	        String clearLoginItemsCommand = "defaults delete loginwindow AutoLaunchedApplicationDictionary";
	        Process commandLoginProcess = Runtime.getRuntime().exec(clearLoginItemsCommand);
	        commandLoginProcess.waitFor();
	        return true;
		} catch (Exception e) {
			logger.warn(e, e);
			return false;
		} 
       
	}
	
	/**
	 * Always reports login items as unsupported.
	 */
	public boolean isSupported(){
		return false;
	}
	
	/**
	 * Save login items on the system after modification.
	 * 
	 */
	public boolean saveLoginItems() {
		
		// The existing dictionary is deleted first, and if that fails nothing is written. An
		// exception later in the loop leaves only the items written so far.
		if(!this.clearLoginItems()){
			return false;
		}
		
		try {


			Iterator<LoginItem> iter = ((List<LoginItem>) (List) this.items).iterator();
			while(iter.hasNext()){
				LoginItem loginItem = iter.next();
				String cmd;

		        // Each item gets its own bash process, fed the command on stdin and then exit, so
		        // the shell ends and waitFor returns.
		        Process process = Runtime.getRuntime().exec("/bin/bash");
		        OutputStream os = process.getOutputStream();
	

		        cmd = "defaults write loginwindow  AutoLaunchedApplicationDictionary -array-add ";
		        // Escape single quotes so the path stays inside the quoted shell argument.
		        String path = String.valueOf(loginItem.path).replace("'", "'\\''");
		        
		        if (loginItem.hidden) {
		        	// The single quote opened here closes after </dict>, so defaults receives the
		        	// whole dict as one argument.
		        	cmd +=  "'<dict><key>Hide</key><true/>";
		        }
		        else {
		        	cmd +=  "'<dict><key>Hide</key><false/>";
		        }
		        
		        cmd += "<key>Path</key>";
		        cmd +="<string>" + path + "</string></dict>'";
		        
		        os.write(cmd.getBytes());
		        os.write("\nexit\n".getBytes());
		        os.flush();
		        os.close();
		        process.waitFor();
			}
            return true;
		} catch (Exception e) {
			logger.warn(e, e);
			return false;
		}
	}

	/**
     * Add an login item without Hide option.
     */
	public boolean addLoginItem(String path){
		return this.addLoginItemHidden(path, false);
	}
	
	public boolean addLoginItemHidden(String path, boolean hidden) {

		LoginItem loginItem = new LoginItem();
		loginItem.path = path;
		loginItem.hidden = hidden;
		
		// Equality is by path alone, so adding an existing path with a different hidden value is
		// refused and returns false.
		if(!this.items.contains(loginItem)){
			((List) this.items).add(loginItem);
			return true;
		}else{
			logger.warn("The login item exists.");
			return false;
		}
	}
	
	public boolean removeLoginItem(String path) {
		LoginItem loginItem = new LoginItem();
		loginItem.path = path;
		
		if(this.items.contains(loginItem)){
			this.items.remove(loginItem);
		}
		
		// Returns true whether or not the path was present. Only the in-memory list changes until
		// saveLoginItems runs.
		return true;
	}
    
    public boolean hasLoginItem(String path) {
    	LoginItem loginItem = new LoginItem();
		loginItem.path = path;
		return this.items.contains(loginItem);
	}

    class LoginItem {
        public boolean hidden = false;
        public String path = new String();

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj != null && obj.getClass() == getClass()) {
                LoginItem other = (LoginItem) obj;
                return path.equals(other.path);
            }
            return false;
        }

        public int hashCode() {
            return path.hashCode();
        }

        public String toString() {
            return "Path = " + path.toString() + "\n" +
                   "Hide = " + hidden + "\n";
        }
    }

}
