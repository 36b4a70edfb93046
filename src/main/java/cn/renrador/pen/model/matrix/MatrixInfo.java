/*
 * Holds a double-precision position together with an angle.
 */
package cn.renrador.pen.model.matrix;

/**
 * 点阵信息, filled by RobotPoint_lib: midpoint of two positions and the direction between them
 */
public class MatrixInfo {
    private double x;
    private double y;
    private double angle;
}
