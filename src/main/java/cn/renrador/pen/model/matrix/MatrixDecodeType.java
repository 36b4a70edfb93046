/*
 * Enum of two decoder kinds, each carrying an int code, that passes through an Android Parcel by
 * writing that code. Reading maps 0 to TypeA and 1 to TypeB, and any other code falls back to
 * TypeA.
 */
package cn.renrador.pen.model.matrix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 解码器类型
 */
public enum  MatrixDecodeType implements Parcelable {
    TypeA(0),TypeB(1);
    private int value;

    MatrixDecodeType(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Enum constants are singletons, so setValue changes the code seen by every user of that
     * constant and by writeToParcel.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public static final Creator<MatrixDecodeType> CREATOR = new Creator<MatrixDecodeType>() {
        @Override
        public MatrixDecodeType createFromParcel(Parcel in) {
            int index = in.readInt();
            switch (index){
                case 0:
                    return TypeA;
                case 1:
                    return TypeB;
                default:
                    return TypeA;
            }
        }

        @Override
        public MatrixDecodeType[] newArray(int size) {
            return new MatrixDecodeType[size];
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
