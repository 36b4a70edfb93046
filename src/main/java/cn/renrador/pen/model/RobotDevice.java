/*
 * Mutable record of a connected pen. Name, address and device version are fixed at construction.
 * Battery, offline note count, matrix decode type and the two firmware versions are set later and
 * stay 0 until then. The firmware getters format each packed version as major.minor.
 */
package cn.renrador.pen.model;

/**
 * 已连接的笔; firmware versions are major << 8 | minor.
 */
public class RobotDevice {
    private String name;
    private String address;
    private int deviceVersion;
    private int battery;
    private int offlineNoteNum;
    private int matrixDecodeType;
    /**
     * Packed as major << 8 | minor. An unset value formats as "0.0".
     */
    private int mcuFirmwareVer;
    private int bleFirmwareVer;

    public RobotDevice(String name, String address, int deviceVersion) {
        this.name = name;
        this.address = address;
        this.deviceVersion = deviceVersion;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getDeviceVersion() {
        return deviceVersion;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getOfflineNoteNum() {
        return offlineNoteNum;
    }

    public void setOfflineNoteNum(int offlineNoteNum) {
        this.offlineNoteNum = offlineNoteNum;
    }

    public int getMatrixDecodeType() {
        return matrixDecodeType;
    }

    public void setMatrixDecodeType(int matrixDecodeType) {
        this.matrixDecodeType = matrixDecodeType;
    }

    public void setMcuFirmwareVer(int mcuFirmwareVer) {
        this.mcuFirmwareVer = mcuFirmwareVer;
    }

    public void setBleFirmwareVer(int bleFirmwareVer) {
        this.bleFirmwareVer = bleFirmwareVer;
    }

    public String getMcuFirmwareVerStr() {
        // For example, 0x0203 gives "2.3". The >> is signed, so -1 gives "-1.255".
        return (mcuFirmwareVer >> 8) + "." + (mcuFirmwareVer & 0xff);
    }

    public String getBleFirmwareVerStr() {
        // Uses the same packing as the MCU version. For example, 0x010A gives "1.10".
        return (bleFirmwareVer >> 8) + "." + (bleFirmwareVer & 0xff);
    }
}
