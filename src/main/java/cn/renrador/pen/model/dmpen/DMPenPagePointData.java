/*
 * Plain holder for one decoded pen point: its x and y as doubles, the page number and page origin
 * as longs, and references to the paper type, page logic and page geometry that apply to it. Every
 * field starts at zero or null and changes only through its setter, and nothing here checks that
 * the references agree with the numbers.
 */
package cn.renrador.pen.model.dmpen;

/**
 * 点数据类
 */
public class DMPenPagePointData {

    private double x;
    private double y;

    /**
     * Zero is the default until setPageNumber is called, so no value marks an unset page.
     */
    private long pageNumber;

    private long pageOriginX;
    private long pageOriginY;

    private DMpenPaperType paper;
    private DMpenPageLogic pageLogic;
    private DMpenPagesInfo pageInfo;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public long getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(long pageNumber) {
        this.pageNumber = pageNumber;
    }

    public long getPageOriginX() {
        return pageOriginX;
    }

    public void setPageOriginX(long pageOriginX) {
        this.pageOriginX = pageOriginX;
    }

    public long getPageOriginY() {
        return pageOriginY;
    }

    public void setPageOriginY(long pageOriginY) {
        this.pageOriginY = pageOriginY;
    }

    public DMpenPaperType getPaper() {
        return paper;
    }

    public void setPaper(DMpenPaperType paper) {
        this.paper = paper;
    }

    public DMpenPageLogic getPageLogic() {
        return pageLogic;
    }

    public void setPageLogic(DMpenPageLogic pageLogic) {
        this.pageLogic = pageLogic;
    }

    public DMpenPagesInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(DMpenPagesInfo pageInfo) {
        this.pageInfo = pageInfo;
    }


}
