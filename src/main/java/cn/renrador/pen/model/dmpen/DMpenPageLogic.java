package cn.renrador.pen.model.dmpen;

/**
 * 点阵页码逻辑
 */
public enum DMpenPageLogic {
    /** 预置页码: a grid of pages of one paper */
    PRESET
}
