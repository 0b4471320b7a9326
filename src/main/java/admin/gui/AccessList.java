/*
 * Keeps a one-column table of IP address rows, each stored as {address, Boolean true}, and
 * converts it to and from a semicolon-separated string such as the restrictedAccess config value.
 * loadRestrictedAccess parses that value into rows, checkRow drops existing rows equal to a new
 * one, and toString joins the addresses back into one string for saving.
 */
package admin.gui;

import app.server.ServerConfig;

import pagination.RowDataStore;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>Description:代理中控制客户或目标网址程序控行为的存储多元组列表的封装器。</p>
 */

public class AccessList extends RowDataStore {

    public AccessList() {
        super();
        columnNames.addElement("IP address");
    }

    /**
     * 从存储器中看入全局受限访问地址的数据。
     */
    public void loadRestrictedAccess(ServerConfig config) {
        String restrictedAccess = config.getString("restrictedAccess");
        // An absent or blank value leaves the current rows unchanged.
        if (restrictedAccess == null || restrictedAccess.trim().equals("")) {
            return;
        }
        rows = parseList(restrictedAccess, ";");
        if (rows == null) {
            logger.error("Read \"" + config.getObjectName() +
                      ".restrictedAccess\" error , please check it");
        }
    }


    //--------------------------------------------------------------------------

    /*
     * 如果表中已存在新行，就删除表中旧行。
     */
    @Override
    public int checkRow(Object[] row) {
        // Each existing row is compared on the first row.length columns, every match is removed,
        // and i steps back so the row shifted into the freed index is checked too. For example,
        // rows [a],[b],[a] checked against row [a] leave only [b]. The result is always 0.
        boolean found = true;
        for (int i = 0; i < rows.size(); i++) {
            found = true;
            Object[] temp = (Object[]) rows.elementAt(i);
            for (int j = 0; j < row.length; j++) {
                if (!temp[j].equals(row[j])) {
                    found = false;
                    break;
                }
            }
            if (found) {
                rows.removeElementAt(i);
                i--;
            }
        }
        return 0;
    }

    /**
     * 将列表数据转换为以分号分隔的字符串数组。
     */
    @Override
    public String toString() {
        String list = "";
        for (int i = 0; i < rows.size(); i++) {
            Object[] temp = (Object[]) rows.elementAt(i);
            list += (temp[0] + ";");
        }
        if (list.endsWith(";")) {
            list = list.substring(0, list.length() - 1);
        }
        return list;
    }

    //--------------------------------------------------------------------------

    /**
     * 解析字符串型多元组将数据存为列表对象。
     * 会分离每个可列表元素名称前方、后方的空白字符。<br>
     *
     * @param text 以分隔符截断的多元组字符串，一般分号分隔。
     * @param separator 多元组中的数据分隔符
     */
    public static Vector parseList(String text, String separator) {
        if (text == null) {
            return null;
        }
        if (text.trim().length() <= 0) {
            return null; // 空字符串不予解析。
        }
        // A null or empty separator falls back to a semicolon, and StringTokenizer treats every
        // character of the separator string as a delimiter.
        if (separator == null) {
            separator = ";";
        }
        if (separator.length() <= 0) {
            separator = ";";
        }

        String token = "";
        StringTokenizer stk = new StringTokenizer(text, separator);
        Vector rows = new Vector(stk.countTokens(), 1);

        while (stk.hasMoreTokens()) {
            token = stk.nextToken();
            // Each token is trimmed and paired with Boolean true, so "a; b" yields the rows
            // {"a",true} and {"b",true}.
            if (token != null && !token.equals("")) {
                rows.addElement(new Object[] {token.trim(), new Boolean(true)});
            }
        }
        return rows;
    }

    /**
     * 用于测试多元组列表处理器<br>
     *
     * @param args String[]
     */
    public static void main(String[] args) {
        new AccessList();
    }

}
