/*
 * Works out the host operating system, CPU architecture and JVM data model from Java system
 * properties. initialize runs once in the static initializer and caches flags for Windows, Linux,
 * Mac, FreeBSD, Solaris, Android, MIPS and 64-bit. Their getters return these cached values. The
 * named Windows checks and the version-threshold checks read the properties again on every call.
 * compareVersion compares dotted numeric versions and backs each "or newer" and "at least" check.
 */
package com.elviro.common;

import java.io.File;

public class OsDetector {

    private static final String NAME_KEY = "os.name";
    private static final String ARCH_KEY = "os.arch";
    private static final String DATA_MODEL_KEY = "sun.arch.data.model";

    private static boolean windows9x = false;
    private static boolean windows = false;
    private static boolean linux = false;
    private static boolean mac = false;
    private static boolean freeBsd = false;
    private static boolean solaris = false;
    
    private static boolean android = false;
    
    private static boolean mips = false;
    private static boolean is64Bit = false;
    
    private static String javaVersion = null;
    
    static{
        initialize();
    }

    /**
     * Public, so it can be called again to recompute the cached flags. windows also becomes true
     * for any name starting with "Windows" whose os.version is at least "5.1" by version number.
     */
    public static void initialize() {
        windows = isWindowsNt() || isWindows2000() || isWindowsXp() || isWindows2003() || isWindowsVista()||isWindowsXpOrNewer();
        linux = "Linux".equalsIgnoreCase(System.getProperty(NAME_KEY));
        mac = "Mac OS X".equalsIgnoreCase(System.getProperty(NAME_KEY));
        freeBsd = "freebsd".equalsIgnoreCase(System.getProperty(NAME_KEY));
        solaris = "Solaris".equalsIgnoreCase(System.getProperty(NAME_KEY))
                || "SunOS".equalsIgnoreCase(System.getProperty(NAME_KEY));

        // This is a substring match, so an arch such as "mipsel" also sets the flag.
        mips = System.getProperty(ARCH_KEY).indexOf("mips") >= 0;
        // True only when the data model is exactly "64".
        is64Bit = "64".equals(System.getProperty(DATA_MODEL_KEY));
        
        // Android is reported only on a Linux name whose runtime name contains "Android".
        android = linux && System.getProperty("java.runtime.name").indexOf("Android") >= 0;
        
        javaVersion = System.getProperty("java.version");
    }

    public static boolean isAnyWindows() {
        return isWindowsLegacy() || isWindows();
    }

    public static boolean isWindows() {
        return windows;
    }
    
    public static String getOsName(){
        return System.getProperty(NAME_KEY);
    }
    
    public static String getOsVersion() {
    	return System.getProperty("os.version");
    }

    public static boolean isWindowsLegacy() {
        return isWindows95() || isWindows98() || isWindowsMe();
    }

    public static boolean isWindows95() {
        return "Windows 95".equalsIgnoreCase(System.getProperty(NAME_KEY));
    }

    public static boolean isWindows98() {
        return "Windows 98".equalsIgnoreCase(System.getProperty(NAME_KEY));
    }

    public static boolean isWindowsMe() {
        return "Windows ME".equalsIgnoreCase(System.getProperty(NAME_KEY));
    }

    public static boolean isWindowsNt() {
        return "Windows NT".equalsIgnoreCase(System.getProperty(NAME_KEY));
    }

    public static boolean isWindows2000() {
        return "Windows 2000".equalsIgnoreCase(System.getProperty(NAME_KEY));
    }
    
    /**
     * os.version is compared by number, segment by segment, with compareVersion. For
     * example, "6.1" against "5.1" gives true.
     */
    public static boolean isWindowsXpOrNewer() {
    	String name = System.getProperty(NAME_KEY);
    	if(name.startsWith("Windows")) {
    		return compareVersion(getOsVersion(), "5.1")>=0;
    	}
    	return false;
    }
    
    public static boolean isWindowsVistaOrNewer() {
    	String name = System.getProperty(NAME_KEY);
    	if(name.startsWith("Windows")) {
    		return compareVersion(getOsVersion(), "6.0")>=0;
    	}
    	return false;
    }
    
    public static boolean isWindows7OrNewer() {
    	String name = System.getProperty(NAME_KEY);
    	if(name.startsWith("Windows")) {
    		return compareVersion(getOsVersion(), "6.1")>=0;
    	}
    	return false;
    }

    public static boolean isWindowsXp() {
        return "Windows XP".equalsIgnoreCase(System.getProperty(NAME_KEY));
    }
    
    /**
     * Needs the XP name and a "sun.os.patch.level" equal to "Service Pack 3", ignoring case.
     */
    public static boolean isWindowsXpSp3() {
        return "Windows XP".equalsIgnoreCase(System.getProperty(NAME_KEY))
                && System.getProperty("sun.os.patch.level").equalsIgnoreCase("Service Pack 3");
    }

    public static boolean isWindows2003() {
        return "Windows 2003".equalsIgnoreCase(System.getProperty(NAME_KEY));
    }

    public static boolean isWindowsVista() {
        return "Windows Vista".equalsIgnoreCase(System.getProperty(NAME_KEY));
    }

    public static boolean isLinux() {
        return linux;
    }

    public static boolean isAndroid() {
		return android;
	}

	public static boolean isFreeBsd() {
        return freeBsd;
    }
	
	/**
	 * Equal strings give 0. Otherwise the shared leading segments are compared as integers, and
	 * the first difference decides. For example, "10.12" against "10.10" gives 10 = 10, then 12 >
	 * 10, so 1. A non-numeric segment throws NumberFormatException, and a null argument throws
	 * RuntimeException.
	 */
	public static int compareVersion(String version1, String version2) {
		if(version1!=null && version2!=null) {
			if(version1.equals(version2)) {
				return 0;
			}
			
			String[] segs1 = version1.split("\\.");
			String[] segs2 = version2.split("\\.");
			
			int count = segs1.length>segs2.length?segs2.length:segs1.length;
			int i, n1, n2;
			for(i = 0; i< count; i++) {
				n1 = Integer.parseInt(segs1[i]);
				n2 = Integer.parseInt(segs2[i]);
				if(n1 > n2) {
					return 1;
				}else if(n1 < n2) {
					return -1;
				}
			}
			
			// All shared segments were equal, so the longer string ranks higher. For example,
			// "10.6.1" against "10.6" gives 1, and "10.6" against "10.6.1" gives -1.
			return version1.length()>version2.length()?1:-1;
			
		}else {
			throw new RuntimeException(
	                 "The version parameter is error! Please check :" + 
			version1 + "/" + version2);
		}
	}
    
    public static boolean isMacOs106OrNewer(){
       return isMacOsAtLeast("10.6");
    }
    
    /**
     * Returns false on any non-Mac system without reading the version.
     */
    public static boolean isMacOsAtLeast(String version) {
        if(isMac()) {
           return compareVersion(getOsVersion(), version) >= 0;
        }else {
           return false;
        }
    }
    
    public static boolean isMacOs107OrNewer(){
    	return isMacOsAtLeast("10.7");
    }
    
    public static boolean isMac() {
        return mac;
    }
    
    public static boolean isMacOsName(String name){
    	return "Mac OS X".equalsIgnoreCase(name);
    }

    public static boolean isSolaris() {
        return solaris;
    }
    
    public static String getJavaVersion() {
    	return javaVersion;
    }
    
    public static String getOsArch(){
        return System.getProperty(ARCH_KEY);
    }
    
    public static boolean isMips(){
        return mips;
    }
    
    public static boolean is64BitJvm() {
        return is64Bit;
    }
    
    /**
     * Only on Windows. A 64-bit data model, a working directory containing "(x86)", or a
     * tap0901.sys file under windows_driver in the working directory each give true.
     */
    public static boolean isTapDriverAvailable() {
    	if(!isWindows()) {
    		return false;
    	}
    	
    	String dataModel = System.getProperty(DATA_MODEL_KEY);
    	if(dataModel.contains("64")) {
    		return true;
    	}else {
    		String userDir = System.getProperty("user.dir");
    		if(userDir.contains("(x86)")) {
    			return true;
    		}
    		
    		String file = userDir + File.separator + "windows_driver" + File.separator + "tap0901.sys";
    		if(new File(file).exists()) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Prints 1, from the segment comparison 12 > 10.
     */
    public static void main(String[] args) {
    	System.out.println(compareVersion("10.12", "10.10"));
    }

}
