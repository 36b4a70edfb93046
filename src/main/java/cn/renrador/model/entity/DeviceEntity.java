/*
 * Captures a scanned Bluetooth device's name and address once, at construction. The type starts as
 * NULL and changes only through setDeviceType.
 */
package cn.renrador.model.entity;

import android.bluetooth.BluetoothDevice;

import cn.renrador.model.symbol.DeviceType;

/**
 * 扫描到的设备
 */
public class DeviceEntity {
    private final String name;
    private final String address;
    /**
     * Stays NULL unless setDeviceType is called.
     */
    private DeviceType deviceType = DeviceType.NULL;
    /** Adverts carry no firmware version, so it stays 0 until the pen is connected. */
    private int firmwareVer;

    public DeviceEntity(BluetoothDevice device) {
        // BluetoothDevice.getName may return null when the name is unknown. Both values are read
        // once, so later changes are not seen.
        name = device.getName();
        address = device.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public int getFirmwareVer() {
        return firmwareVer;
    }
}
