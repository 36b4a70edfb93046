/*
 * Stores the translation, rotation angle and zoom of one offset. Zoom starts at 1 and has no
 * setter here, so only translation and angle change through this class.
 */
package cn.renrador.pen.model.matrix;

/**
 * 偏移信息: point' = zoom * rotate(angle in degrees) * point + (offset_x, offset_y)
 */
public class OffsetInfo {
    private double offset_x;
    private double offset_y;
    private double offset_angle;
    private double offset_zoom = 1;

    public double getOffset_x() {
        return offset_x;
    }

    public void setOffset_x(double offset_x) {
        this.offset_x = offset_x;
    }

    public double getOffset_y() {
        return offset_y;
    }

    public void setOffset_y(double offset_y) {
        this.offset_y = offset_y;
    }

    public double getOffset_angle() {
        return offset_angle;
    }

    public void setOffset_angle(double offset_angle) {
        this.offset_angle = offset_angle;
    }

    public double getOffset_zoom() {
        return offset_zoom;
    }
}
