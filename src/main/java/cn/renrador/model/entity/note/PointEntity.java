/*
 * Mutable holder for one stroke point: its position, state, stroke width and two values, speed and
 * time, that can be set but not read back here.
 */
package cn.renrador.model.entity.note;

/**
 * 笔迹点
 */
public class PointEntity {
    /**
     * Doubles hold fractional positions as well as whole device units.
     */
    private double x;
    private double y;
    private int state;
    private float width;
    private float speed;
    /**
     * speed and time have setters but no getters in this class.
     */
    private long time;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
