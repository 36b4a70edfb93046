/*
 * Holds a raw integer pen position, such as a calibration sample or a standard point.
 */
package cn.renrador.pen.model.matrix;

/**
 * 原始坐标点
 */
public class OriginalPosition {
    private int x;
    private int y;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
