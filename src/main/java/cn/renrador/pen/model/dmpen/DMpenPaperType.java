/*
 * Lists the dot-matrix paper sizes, with CUSTOM for any other size.
 */
package cn.renrador.pen.model.dmpen;

/**
 * 点阵纸张类型
 */
public enum DMpenPaperType {
    A3, A4, A5, B5, RBT_A5, CUSTOM
}
