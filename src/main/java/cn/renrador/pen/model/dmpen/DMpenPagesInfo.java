/*
 * Six long values describing a page's coordinate bounds and grid counts, which can move between
 * Android components as a Parcelable. The public constructor and the setters store values
 * unchecked, and the Parcel constructor rebuilds an instance by reading the six longs back.
 * writeToParcel and the Parcel constructor both use the fixed order originX, originY, pageWidth,
 * pageHeight, columnCount, rowCount, so adding or moving a field needs the same change in both.
 */
package cn.renrador.pen.model.dmpen;

import android.os.Parcel;
import android.os.Parcelable;

public class DMpenPagesInfo implements Parcelable {

    /** 本页纸的最小X */
    private long originX;

    /** 本页纸的最小Y */
    private long originY;

    /** 本页纸的最大X	 */
    private long pageWidth;

    /** 本页纸的最大Y	 */
    private long pageHeight;

    /** 列标最大值 */
    private long columnCount;

    /** 行标最大值 */
    private long rowCount;

    /**
     * Reads must mirror writeToParcel exactly, because reading one long out of order shifts every
     * later field.
     */
    protected DMpenPagesInfo(Parcel in) {
        originX = in.readLong();
        originY = in.readLong();
        pageWidth = in.readLong();
        pageHeight = in.readLong();
        columnCount = in.readLong();
        rowCount = in.readLong();
    }

    /**
     * Required by the Parcelable contract, since Parcel.readParcelable finds this static field by
     * name to rebuild instances.
     */
    public static final Creator<DMpenPagesInfo> CREATOR = new Creator<DMpenPagesInfo>() {
        @Override
        public DMpenPagesInfo createFromParcel(Parcel in) {
            return new DMpenPagesInfo(in);
        }

        @Override
        public DMpenPagesInfo[] newArray(int size) {
            return new DMpenPagesInfo[size];
        }
    };

    /**
     * Values are stored as given, and nothing checks that the maximum exceeds the minimum or that
     * the counts are positive.
     */
    public DMpenPagesInfo(long originX, long originY, long pageWidth, long pageHeight, long columnCount,
                          long rowCount) {
        this.originX = originX;
        this.originY = originY;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.columnCount = columnCount;
        this.rowCount = rowCount;
    }

    public long getOriginX() {
        return originX;
    }

    public void setOriginX(long originX) {
        this.originX = originX;
    }

    public long getOriginY() {
        return originY;
    }

    public void setOriginY(long originY) {
        this.originY = originY;
    }

    public long getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(long pageWidth) {
        this.pageWidth = pageWidth;
    }

    public long getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(long pageHeight) {
        this.pageHeight = pageHeight;
    }

    public long getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(long columnCount) {
        this.columnCount = columnCount;
    }

    public long getRowCount() {
        return rowCount;
    }

    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * Zero because only longs are written and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(originX);
        dest.writeLong(originY);
        dest.writeLong(pageWidth);
        dest.writeLong(pageHeight);
        dest.writeLong(columnCount);
        dest.writeLong(rowCount);
    }
}
