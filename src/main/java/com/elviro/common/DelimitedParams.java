/*
 * Reads settings from strings of key=value pairs split by a delimiter, comma by default. Each
 * lookup goes through getString, which tokenizes the string, skips tokens with no '=', trims key
 * and value and returns the first pair whose key matches. The typed getters parse that value, and
 * parseProperties and toDelimitedString convert whole strings to and from Properties.
 */
package com.elviro.common;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

public class DelimitedParams{

	static private Logger log = LogConfig.getLogger(DelimitedParams.class);
	
	public static String getString(String sParams, String sId) {
		return getString(sParams, sId, ",");
	}
	public static long getLong(String sParams, String sId){
		// No default here: a missing key gives null, and Long.parseLong then throws
		// NumberFormatException, as do getInt and getByte without a default.
		return Long.parseLong(getString(sParams, sId));
	}
	
	public static long getLong(String sParams, String sId, long defaultValue){
		return getLong(sParams, sId, defaultValue, ",");
	}
	
	/**
	 * Both a missing key and a non-numeric value end in NumberFormatException, so either one
	 * yields defaultValue.
	 */
	public static long getLong(String sParams, String sId, long defaultValue, String delim){
		try{
			return Long.parseLong(getString(sParams, sId, delim));
		}catch(NumberFormatException ex){
			return defaultValue;
		}
	}
	
	public static boolean getBoolean(String sParams, String sId, boolean defaultValue, String delim){
		String retVal = getString(sParams, sId, delim);
		if(retVal == null){
			return defaultValue;
		}
		// Any value other than a case-insensitive "true", an empty one included, gives false; only
		// a missing key gives defaultValue.
		return Boolean.valueOf(retVal).booleanValue();
	}

	public static boolean getBoolean(String sParams, String sId, boolean defaultValue){
		return getBoolean(sParams, sId, defaultValue, ",");
	}
	
	public static int getInt(String sParams, String sId){
		return Integer.parseInt(getString(sParams, sId));
	}

	public static int getInt(String sParams, String sId, int defaultValue){
		
		return getInt(sParams, sId, defaultValue, ",");
	}
	
	public static int getInt(String sParams, String sId, int defaultValue, String delim){
		
		String retVal = getString(sParams, sId, delim);
		if(retVal == null){
			return defaultValue;
		}
		// Unlike getLong, only a missing key gives defaultValue; a non-numeric value still throws
		// NumberFormatException.
		return Integer.parseInt(retVal);
	}
	
	public static byte getByte(String sParams, String sId){
		return Byte.parseByte(getString(sParams, sId));
	}
	
	public static String toDelimitedString(Properties props){
		String sReturnVal = "";
		Enumeration keys = props.keys();
		while(keys.hasMoreElements()){
			String sKey = (String)keys.nextElement();
			// Every pair, the last included, is followed by a comma, and pairs come in whatever
			// order the Properties enumeration gives.
			sReturnVal += sKey + "=" + props.getProperty(sKey)+ ",";
		}
		return sReturnVal;
	}
	
	public static Properties parseProperties(String sParams){
		return parseProperties(sParams, ",");
	}
	
	public static Properties parseProperties(String sParams, String delim){
		Properties props = new Properties();
		try{
			if (sParams == null){
				return props;
			}		
			StringTokenizer multiParamsTokenizer = new StringTokenizer(sParams, delim);
			while(multiParamsTokenizer.hasMoreTokens()){
				String sKeyValue = multiParamsTokenizer.nextToken();
				int indexFirstEquals = sKeyValue.indexOf("=");
				if(indexFirstEquals < 0){
					continue; //no equal sign
				}
				// Only the first '=' splits, so "a=b=c" maps a to "b=c"; a repeated key keeps its
				// last value here, whereas getString returns the first.
				props.put(sKeyValue.substring(0,indexFirstEquals).trim(), sKeyValue.substring(indexFirstEquals + 1).trim());
			}
		}catch (Throwable ex){
			log.error(ex,ex);
		}
	return props;
						
	}
	public static String getString(String sParams, String sId, String delim) {
		return getString(sParams, sId, null, delim);
	}
	public static String getString(String sParams, String sId, String defaultVal, String delim) {

		if (sParams == null || sId == null){
			return defaultVal;
		}
		// Each character of delim separates and empty tokens are dropped. With "kk=3,\ntest=1,d="
		// the tokens are "kk=3", "\ntest=1" and "d="; the trimmed key "test" matches and returns
		// "1", "d" returns "", and "tes" matches nothing and gets defaultVal.
		StringTokenizer multiParamsTokenizer = new StringTokenizer(sParams, delim);
		while(multiParamsTokenizer.hasMoreTokens()){
			String sKeyValue = multiParamsTokenizer.nextToken();
			int indexFirstEquals = sKeyValue.indexOf("=");
			if(indexFirstEquals < 0){
				continue; //no equal sign
			}
			String sKey = sKeyValue.substring(0,indexFirstEquals).trim();
			if(sKey.equals(sId)){
				String sValue = sKeyValue.substring(indexFirstEquals + 1);
				return sValue.trim();
			}
		}
		return defaultVal;

	}
	public static void demo(String[] args){
  	String delim = ",";
		String sTest = "kk=3,\ntest=1,d=";
		System.out.println(getString(sTest, "testq", delim));
		System.out.println(getString(sTest, "test", delim));
		System.out.println(getString(sTest, "est", delim));
		System.out.println(getString(sTest, "tes", delim));
		System.out.println("-" + getString(sTest, "d", delim));
	}
}
