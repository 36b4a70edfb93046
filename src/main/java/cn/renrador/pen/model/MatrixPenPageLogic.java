/*
 * Holds a paper type together with a page geometry record and carries both across Android Parcels.
 * One constructor takes a known paper type and starts with an all-zero geometry, and the other
 * takes explicit geometry and marks the type CUSTOM. writeToParcel and the Parcel constructor must
 * keep the same order, geometry first and paper type second, or reading back will put values into
 * the wrong fields.
 */
package cn.renrador.pen.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.renrador.pen.model.dmpen.DMpenPagesInfo;
import cn.renrador.pen.model.matrix.MatrixPaperType;

public class MatrixPenPageLogic implements Parcelable {

    public DMpenPagesInfo getPagesInfo() {
        return mPagesInfo;
    }

    private DMpenPagesInfo mPagesInfo;// baseInfo：本页纸的最小X、最小Y、本页纸的最大X、最大Y、列标最大值、行标最大值.

    public MatrixPaperType getPaperType() {
        return mPaperType;
    }

    private MatrixPaperType mPaperType;

    public MatrixPenPageLogic(MatrixPaperType paperType) {
        this.mPaperType = paperType;
        // The geometry is never null after this constructor, but all six values are zero until a
        // caller changes them through the object returned by getPagesInfo.
        mPagesInfo = new DMpenPagesInfo(0,0,0,0,0,0);
    }

    public MatrixPenPageLogic(long originX, long originY, long pageWidth, long pageHeight, long columnCount,
                              long rowCount) {
        mPaperType = MatrixPaperType.CUSTOM;
        mPagesInfo = new DMpenPagesInfo(originX, originY, pageWidth, pageHeight, columnCount, rowCount);
    }

    protected MatrixPenPageLogic(Parcel in) {
        mPagesInfo = in.readParcelable(DMpenPagesInfo.class.getClassLoader());
        mPaperType = in.readParcelable(MatrixPaperType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mPagesInfo, flags);
        dest.writeParcelable(mPaperType, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MatrixPenPageLogic> CREATOR = new Creator<MatrixPenPageLogic>() {
        @Override
        public MatrixPenPageLogic createFromParcel(Parcel in) {
            return new MatrixPenPageLogic(in);
        }

        @Override
        public MatrixPenPageLogic[] newArray(int size) {
            return new MatrixPenPageLogic[size];
        }
    };
}
