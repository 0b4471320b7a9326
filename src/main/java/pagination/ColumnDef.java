/*
 * Holds one table column's header name, width and horizontal alignment. StripedTable turns each
 * instance into a TableColumn and a renderer, and ObjectTableModel reads the name for its headers.
 */
package pagination;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * 用来定义列表界面表格中的一列 包括列名，宽度，对齐
 */
public class ColumnDef {

    /**
     * Stays 0 until set; StripedTable uses it as the TableColumn width.
     */
    private int width = 0;

    private String name = null;
    /**
     * Centered unless set otherwise; expects a SwingConstants alignment value such as LEFT.
     */
    private int alignment = DefaultTableCellRenderer.CENTER;

    /**
     * 列宽度
     * 
     * @param width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * 列名
     * 
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * 
     * @param name
     *            列名
     * @param width
     *            列宽
     */
    public ColumnDef(String name, int width) {
        this.name = name;
        this.width = width;

    }

    /**
     * 
     * @param name
     *            列名
     * @param width
     *            列宽
     * @param alignment
     *            对齐方式
     */
    public ColumnDef(String name, int width, int alignment) {
        this.name = name;
        this.width = width;
        this.alignment = alignment;
    }

    public int getWidth() {
        return width;
    }

    public String getName() {
        return name;
    }

    public int getAlignment() {
        return alignment;
    }

}
