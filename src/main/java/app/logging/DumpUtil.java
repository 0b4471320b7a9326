package app.logging;

/**
 * Util class to dump a byte array to a human-readable format
 * using String or ASCII values.
 */
public class DumpUtil
{
    private static String lastString = "";

    /**
     * Dump byte array to a human-readable string
     * @param bSrc   Byte array to be dumped
     * @param iLen   Dumping length
     * @return    The string
     */
    public static String dumpBytes(byte[] bSrc, int iLen)
    {
        if(bSrc==null)
        {
            return null;
        }

        // A null array gives null. A length of zero or less gives an empty string.
        if((iLen < 0) || (iLen == 0))
        {
            return "";
        }
        
        StringBuffer sb = new StringBuffer();

        // The length is clamped to the array size.
        if(iLen>bSrc.length)
        {
            iLen = bSrc.length;
        }
        String strLen = "";
        strLen += iLen;
        sb.append("begin to dump ASCII\n");
        sb.append("len:" + iLen + "\n");
        sb.append("***************************************\n");
        for(int i=0;i<iLen;i++)
        {
            // Bytes print signed, e.g. 0xFF as -1.
            sb.append("" + bSrc[i] + "/");
        }

        sb.append("\n");
        sb.append("***************************************\n");
        sb.append("begin to dump (use string)\n");
        // Decoded with the platform default charset.
        sb.append("/" + new String(bSrc,0,iLen));
        sb.append("/\r\n");

        return sb.toString();
    }

    /**
     * Check whether the given string is the last string
     * @param str  the string to be checked.
     * @return    true if it is same as the last string.
     */
    public static boolean checkAndStore(String str)
    {
        // Shared static state. With "a", "a", "b", the calls return false, true, false. A null str
        // throws.
        if(str.equals(lastString))
        {
            return true;
        }
        else
        {
            lastString = str;
            return false;
        }
    }
}
