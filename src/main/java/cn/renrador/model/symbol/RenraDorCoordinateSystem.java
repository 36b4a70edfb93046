/*
 * Enumerates the board's coordinate-system origins, each tied to an int code, and maps a code back
 * to its constant.
 */
package cn.renrador.model.symbol;

/**
 * 画板数据坐标系
 */
public enum RenraDorCoordinateSystem {

    NULL(0),

    TOP_LEFT(1),
    TOP_RIGHT(2),
    BOTTOM_LEFT(3),
    BOTTOM_RIGHT(4),
    ;

    public final int value;

    RenraDorCoordinateSystem(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static RenraDorCoordinateSystem toRenraDorCoordinateSystem(int value) {
        RenraDorCoordinateSystem[] types = values();
        // Codes below 0, codes above the last constant's value and any unmatched code all fall
        // back to NULL.
        if (value < 0 || value > types[types.length - 1].getValue()) {
            return NULL;
        }
        for (RenraDorCoordinateSystem unit : types) {
            if (unit.getValue() == value) {
                return unit;
            }
        }
        return NULL;
    }
}
