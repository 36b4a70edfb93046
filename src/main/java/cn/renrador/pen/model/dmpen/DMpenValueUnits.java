/*
 * Names the two units a dot-matrix coordinate is converted between.
 */
package cn.renrador.pen.model.dmpen;

/**
 * 点阵坐标单位: MATRIX is one dot-grid cell, PHYSICS is 0.1 mm.
 */
public enum DMpenValueUnits {
    MATRIX, PHYSICS
}
