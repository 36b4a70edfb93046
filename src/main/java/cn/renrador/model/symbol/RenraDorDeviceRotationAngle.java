/*
 * Lists the supported rotation angles in degrees as constants and converts an int angle back to
 * its constant.
 */
package cn.renrador.model.symbol;

/**
 * 画板数据坐标系旋转角度
 */
public enum RenraDorDeviceRotationAngle {

    ANGLE_0(0),
    ANGLE_90(90),
    ANGLE_180(180),
    ANGLE_270(270),
    ANGLE_360(360),
    ;

    public final int value;

    RenraDorDeviceRotationAngle(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static RenraDorDeviceRotationAngle toRenraDorDeviceRotationAngle(int value) {
        RenraDorDeviceRotationAngle[] units = values();
        // Negative angles, angles above 360 and unlisted values such as 45 all give ANGLE_0, while
        // 360 keeps its own constant.
        if (value < 0 || value > units[units.length - 1].getValue()) {
            return ANGLE_0;
        }
        for (RenraDorDeviceRotationAngle unit : units) {
            if (unit.getValue() == value) {
                return unit;
            }
        }
        return ANGLE_0;
    }
}
