/*
 * Defines how point positions are scaled onto a target area, with an int code per mode and a
 * lookup from code to mode.
 */
package cn.renrador.model.symbol;

/**
 * 点位置缩放模式
 */
public enum RenraDorPointScaleMode {

    /** 居中裁剪模式 */
    CENTER_CROP(0),
    /** 横纵方向缩放填充 */
    FIT_XY(1),
    /** 保持纵横比缩放(居起始位置显示) */
    FIT_START(2),
    /** 保持纵横比缩放(居中位置显示,多屏适配) */
    FIT_CENTER(3),
    /** 保持纵横比缩放(居中末尾显示) */
    FIT_END(4);

    public final int value;

    RenraDorPointScaleMode(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static RenraDorPointScaleMode toRenraDorPointScaleMode(int value) {
        RenraDorPointScaleMode[] types = values();
        // Unknown codes such as -1 or 5 yield FIT_CENTER rather than the zero-valued CENTER_CROP,
        // so FIT_CENTER is the default mode.
        if (value < 0 || value > types[types.length - 1].getValue()) {
            return FIT_CENTER;
        }
        for (RenraDorPointScaleMode unit : types) {
            if (unit.getValue() == value) {
                return unit;
            }
        }
        return FIT_CENTER;
    }
}
