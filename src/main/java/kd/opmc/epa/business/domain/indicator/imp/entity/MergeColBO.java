/*
 * One merged header region of the import template: the caption shown over the merged cells and
 * the rows and columns it spans (zero-based, both ends included). A last column of 0 means the
 * region was never closed, and ExcelUtil.doMerge then skips it.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

public class MergeColBO {

    private String value;

    private int firstRow;

    private int lastRow;

    private int firstCol;

    private int lastCol;

    public MergeColBO(String value, int firstRow, int lastRow) {
        this.value = value;
        this.firstRow = firstRow;
        this.lastRow = lastRow;
    }

    public String getValue() {
        return value;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getFirstCol() {
        return firstCol;
    }

    public void setFirstCol(int firstCol) {
        this.firstCol = firstCol;
    }

    public int getLastCol() {
        return lastCol;
    }

    public void setLastCol(int lastCol) {
        this.lastCol = lastCol;
    }
}
