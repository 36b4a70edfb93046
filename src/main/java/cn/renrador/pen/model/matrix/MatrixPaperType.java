/*
 * Enum of paper types, each tied to an int code, sent through Android Parcels as that code.
 * writeToParcel writes the code and CREATOR maps it back through an explicit switch, so a new
 * constant needs a matching case there or it reads back as UNKNOW.
 */
package cn.renrador.pen.model.matrix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * pen纸张类型枚举
 */
public enum MatrixPaperType implements Parcelable {
    /**
     * Codes are not contiguous: no constant uses 9 or 10, and ROBOT_A5 is 11, so ordinal() cannot
     * stand in for the code.
     */
    UNKNOW(0), ORIGINAL(1), A4(2), A5(3), CUSTOM(4),DCAMERA(5),B5(6),A3(7),SCAMERA(8),ROBOT_A5(11);

    private int value;

    MatrixPaperType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Prints only the numeric code, not the constant name.
     */
    @Override
    public String toString() {
        return "MatrixPaperType{" +
                "value=" + value +
                '}';
    }

    public static final Creator<MatrixPaperType> CREATOR = new Creator<MatrixPaperType>() {
        @Override
        public MatrixPaperType createFromParcel(Parcel in) {
            int index = in.readInt();
            switch (index) {
                case 0:
                    return UNKNOW;
                case 1:
                    return ORIGINAL;
                case 2:
                    return A4;
                case 3:
                    return A5;
                case 4:
                    return CUSTOM;
                case 5:
                    return DCAMERA;
                case 6:
                    return B5;
                case 7:
                    return A3;
                case 8:
                    return SCAMERA;
                 case 11:
                    return ROBOT_A5;
                // Unmatched codes, including 9 and 10, fall back to UNKNOW rather than throwing.
                default:
                    return UNKNOW;
            }
        }

        @Override
        public MatrixPaperType[] newArray(int size) {
            return new MatrixPaperType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }
}
