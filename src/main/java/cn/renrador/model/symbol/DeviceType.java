/*
 * Maps a pen's numeric type code to its writing area and three flags: matrix, elite and reverse.
 * Constants built with the three-argument constructor have all three flags false. toDeviceType
 * turns a raw code, such as the one DevicePoint.setDeviceType(int) takes, back into a constant.
 * Codes 0 to 32 are all declared, once each, in ascending order.
 */
package cn.renrador.model.symbol;

/**
 * 设备类型: value is the type code (the fifth octet of a pen's MAC); width and height give the
 * writing area in device units, upright.
 */
public enum DeviceType {

    /**
     * NULL is the fallback for unknown codes. Its 0 by 0 area scales any point to 0.
     */
    NULL(0, 0, 0),

    T9A(1, 14800, 21000),
    T9W_B_KZ(2, 14800, 21000),
    T9W_WX(3, 14800, 21000),
    T9A_EN(4, 14800, 21000),
    T9W(5, 14800, 21000),
    T9W_TW(6, 14800, 21000),
    X9(7, 14800, 21000),
    T9W_TY(8, 14800, 21000),
    T9W_H(9, 14800, 21000),
    T9W_H_TAL(10, 14800, 21000),
    T9W_ZHL(11, 14800, 21000),
    T9W_TAL(12, 14800, 21000),
    X9_TAL(13, 14800, 21000),
    T9W_A_TY(14, 14800, 21000),
    Y9W_A_XF(15, 14800, 21000),
    W9_XF(16, 14800, 21000),
    T9W_B(17, 14800, 21000),
    T9B_ZXB(18, 14800, 21000),
    T9W_YJ(19, 14800, 21000),
    T9W_QX(20, 14800, 21000),
    T9E(21, 14800, 21000),
    J0_T9(22, 14800, 21000),
    /**
     * J0_A4_P, T8A, T8B, T8X and W7 have the larger 21000 by 29700 area. The other plain types
     * have 14800 by 21000.
     */
    J0_A4_P(23, 21000, 29700),
    T9B_YD(24, 14800, 21000),
    T9B_YD2(25, 14800, 21000),
    T8A(26, 21000, 29700),
    T8B(27, 21000, 29700),
    T8X(28, 21000, 29700),
    W7(29, 21000, 29700),
    /** 点阵笔: size of one A5 page in 0.1 mm */
    DM_PEN(30, 1480, 2100, true, false, false),
    /**
     * Both elite types share a 17600 by 25000 area. Only ELITE_REVERSE has reverse set.
     */
    ELITE(31, 17600, 25000, false, true, false),
    ELITE_REVERSE(32, 17600, 25000, false, true, true),
    ;

    /**
     * value is public final, so it can also be read without getValue.
     */
    public final int value;
    private final int width;
    private final int height;
    private final boolean matrix;
    private final boolean elite;
    private final boolean reverse;

    DeviceType(int value, int width, int height) {
        this(value, width, height, false, false, false);
    }

    DeviceType(int value, int width, int height, boolean matrix, boolean elite, boolean reverse) {
        this.value = value;
        this.width = width;
        this.height = height;
        this.matrix = matrix;
        this.elite = elite;
        this.reverse = reverse;
    }

    public final int getValue() {
        return value;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isMatrixPen() {
        return matrix;
    }

    /**
     * Unknown codes map to NULL, whose matrix flag is false.
     */
    public static boolean isMatrixPen(int value) {
        return toDeviceType(value).isMatrixPen();
    }

    public boolean isElite() {
        return elite;
    }

    /** The pen reports its coordinates mirrored, so it keeps the normal coordinate system. */
    public boolean isReverse() {
        return reverse;
    }

    /**
     * Unknown or out-of-range values give NULL. The range check expects the largest value
     * declared last.
     */
    public static DeviceType toDeviceType(int value) {
        // values() returns a new copy of the array on each call.
        DeviceType[] types = values();
        // Codes outside 0..32 return NULL at once. For example, 33 and -1 give NULL, while 30
        // gives DM_PEN.
        if (value < 0 || value > types[types.length - 1].getValue()) {
            return NULL;
        }
        // This is a linear search. It matches at most one constant, since codes are unique.
        for (DeviceType type : types) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return NULL;
    }
}
