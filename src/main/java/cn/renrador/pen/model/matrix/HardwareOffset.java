/*
 * Pairs an offset transform with a raw position. RobotPenService.reportOffsetData applies only the
 * offset part, which then corrects every later point the service reports.
 */
package cn.renrador.pen.model.matrix;

/**
 * 硬件偏移: the pen's own offset and its camera position, from packet 0x90
 */
public class HardwareOffset {
    private OffsetInfo hardOffset;
    private OriginalPosition hardwareInfo;

    public OffsetInfo getHardOffset() {
        return hardOffset;
    }

    public void setHardOffset(OffsetInfo hardOffset) {
        this.hardOffset = hardOffset;
    }

    public OriginalPosition getHardwareInfo() {
        return hardwareInfo;
    }

    public void setHardwareInfo(OriginalPosition hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }
}
