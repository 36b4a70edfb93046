/*
 * Holds one pen sample in device units, together with the device type and orientation that set its
 * scale. The byte-array constructor decodes a 5-byte record as the pen sends it. init instead
 * fills x and y by scaling view coordinates into the device's writing area. The width and height
 * getters give that area, swapping the type's width and height when the point is horizontal.
 */
package cn.renrador.model;

import cn.renrador.model.symbol.DeviceType;

/**
 * 设备坐标点
 */
public class DevicePoint {

    /**
     * NULL has a 0 by 0 area, so init on a point whose type was never set yields 0 for both
     * coordinates.
     */
    private DeviceType deviceType = DeviceType.NULL;
    /**
     * When true, getWidth and getHeight swap the type's dimensions.
     */
    private boolean isHorizontal;
    private int originalX;
    private int originalY;
    private int pressureValue;
    private int stateValue;

    public DevicePoint() {
    }

    /**
     * Decodes the 5-byte record at offset. Byte 0 is 0xE0 | 0x10 while the pen is in range | the
     * pressure level 0..15; x is in bytes 1-2 and y in bytes 3-4, little-endian. A pressed pen in
     * range is 0x11, a hovering one 0x10, and one out of range 0.
     */
    public DevicePoint(DeviceType type, byte[] data, int offset, String version) {
        deviceType = type;
        // The low nibble is the level. For example, byte 0x1A gives level 10, pressure 640 and
        // state 0x11.
        int level = data[offset] & 0x0f;
        // Shifting by 6 spreads levels 0..15 over 0..960.
        pressureValue = level << 6;
        // Out of range wins over pressure: 0x05 gives state 0 even though its pressure is 320.
        if ((data[offset] & 0x10) == 0) {
            stateValue = 0;
        } else {
            stateValue = level > 0 ? 0x11 : 0x10;
        }
        // The & 0xff stops bytes of 0x80 and above from sign-extending. For example, E8 03 gives
        // 0xE8 | 0x0300 = 1000.
        originalX = (data[offset + 1] & 0xff) | (data[offset + 2] & 0xff) << 8;
        originalY = (data[offset + 3] & 0xff) | (data[offset + 4] & 0xff) << 8;
    }

    public static int getWidth(DeviceType type, boolean horizontal) {
        // For example, T9A held horizontal is 21000 wide and 14800 high.
        return horizontal ? type.getHeight() : type.getWidth();
    }

    public static int getHeight(DeviceType type, boolean horizontal) {
        return horizontal ? type.getWidth() : type.getHeight();
    }

    /** The pen has left the writing area. */
    public static boolean isLeave(byte state) {
        // Matches the constructor, which gives state 0 only when the in-range bit is clear.
        return state == 0;
    }

    /**
     * Maps a point given in a view of width x height to device coordinates.
     */
    public void init(int x, int y, float width, float height) {
        // This is float arithmetic rounded to the nearest integer. For example, x 200 in a
        // 400-wide view on an upright T9A gives round(200 * 14800 / 400) = 7400.
        originalX = Math.round(x * getWidth() / width);
        originalY = Math.round(y * getHeight() / height);
    }

    public float getWidth() {
        return getWidth(deviceType, isHorizontal);
    }

    public float getHeight() {
        return getHeight(deviceType, isHorizontal);
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = DeviceType.toDeviceType(deviceType);
    }

    public void setIsHorizontal(boolean isHorizontal) {
        this.isHorizontal = isHorizontal;
    }

    public int getOriginalX() {
        return originalX;
    }

    public int getOriginalY() {
        return originalY;
    }

    public int getPressureValue() {
        return pressureValue;
    }

    public int getStateValue() {
        return stateValue;
    }
}
