/*
 * Holds one corrected point as a double-precision x and y.
 */
package cn.renrador.pen.model.matrix;

/**
 * 校正后的点, filled by RobotPoint_lib
 */
public class PointResult {
    private double x;
    private double y;
}
