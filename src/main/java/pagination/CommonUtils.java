/*
 * Static helpers that re-decode a string's bytes under a named charset and read the default page
 * size from client properties.
 */
package pagination;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * 常用工具类
 * 
 * 
 */
public class CommonUtils {

    /**
     * 按ISO8859-1编码取字符串的字节，再以默认编码重建字符串
     * 
     * @param s
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String convert(String s) throws UnsupportedEncodingException {
        return CommonUtils.convertEncoding(s, "ISO8859-1");
    }

    /**
     * 转化字符串编码
     * 
     * @param s
     * @param encoding
     * @return
     * @throws java.io.UnsupportedEncodingException
     */

    public static String convertEncoding(String s, String encoding)
            throws UnsupportedEncodingException {
        if (s == null)
            return null;
        // getBytes encodes in the given charset, and the String constructor decodes with the
        // platform default charset. Null input yields null.
        return new String(s.getBytes(encoding));
    }

    public static int getDefaultPageSize() {
        int pagesize = 0;
        try {
            Properties properties = com.elviro.common.CommonUtils
                    .loadProperties("config/configClient.properties");
            String sPageSize = properties.getProperty("DEFAULT_PAGE_SIZE");

            // A missing key gives parseInt a null argument, which throws just like a non-numeric
            // value, so both cases fall back to 100 below.
            pagesize = Integer.parseInt(sPageSize);

        } catch (Exception e) {
            pagesize = 100;
            e.printStackTrace();
        }

        return pagesize;
    }
}
