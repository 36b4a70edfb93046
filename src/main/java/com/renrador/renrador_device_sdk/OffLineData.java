/*
 * Holds one offline pen point, filled through setters, and writes it as a JSON object with the
 * keys x, y, p, s and w.
 */
package com.renrador.renrador_device_sdk;

/**
 * 离线笔迹点
 */
public class OffLineData {
    private int x;
    private int y;
    private int p;
    private int s;
    private double w;

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setP(int p) {
        this.p = p;
    }

    public void setS(int s) {
        this.s = s;
    }

    public void setW(double w) {
        this.w = w;
    }

    /**
     * Builds the JSON by concatenation. w goes through Double.toString, so a whole width appears
     * as, e.g., 5.0.
     */
    public String toJsonString() {
        return "{\"x\":" + x + ",\"y\":" + y + ",\"p\":" + p + ",\"s\":" + s + ",\"w\":" + w + "}";
    }
}
