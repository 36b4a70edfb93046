/*
 * Holds the integer x and y of one pen coordinate, read through getters.
 */
package cn.renrador.pen.model;

/**
 * 笔坐标点
 */
public class RobotPoint {
    private int x;
    private int y;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
