package cn.renrador.pen.handler.cmd;

import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.model.matrix.HardwareOffset;
import cn.renrador.pen.model.matrix.OffsetInfo;
import cn.renrador.pen.model.matrix.OriginalPosition;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * Handles command 0x90 (byte 1) and passes every other packet to the next handler.
 */
public class HandleCMD_90 extends RobotHandler<byte[]> {

    public HandleCMD_90(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0x90) {
            handleDeviceState(datas);
        } else {
            nextHandler.handle(datas);
        }
    }

    private void handleDeviceState(byte[] datas) {
        if (datas.length > 3) { //有数据包
            int len = datas[2];
            // Only a packet of exactly 14 bytes is parsed; any other length is dropped without a
            // report.
            if (datas.length >= len + 2 && datas.length == 14) {

                OriginalPosition hardwareInfo = new OriginalPosition();
                OffsetInfo offsetInfo = new OffsetInfo();

                //极性判断
                if (datas[4] == 0x01) {
                    // Each value byte is followed by a sign byte, and 0x01 negates it. The value
                    // byte is the unsigned magnitude, so 0x90 reads as 144.
                    hardwareInfo.setX(-(datas[3] & 0xff));
                } else {
                    hardwareInfo.setX(datas[3] & 0xff);
                }
                if (datas[6] == 0x01) {
                    hardwareInfo.setY(-(datas[5] & 0xff));
                } else {
                    hardwareInfo.setY(datas[5] & 0xff);
                }

                RobotDevice device = servicePresenter.getConnectedDevice();
                if (device == null) {
                    return;
                }

                // The address must have at least three colon-separated parts. Part 2 alone, and
                // parts 1 and 0 joined, are parsed as hex. For example, "B0" and
                // "04" give 0x04B0 = 1200, which is not below the limit.
                String[] version = device.getAddress().split(":");
                if (device.getDeviceVersion() == DeviceType.T8X.getValue() && Integer.parseInt(version[2], 16) <3 &&
                        (Integer.parseInt(version[1] + version[0], 16) < 1200)) {
                    // older T8X firmware reports no hardware offset
                } else {
                    // Offsets are in hundredths: a value of 25 with sign byte 0 gives 0.25.
                    if (datas[8] == 0x01) {
                        offsetInfo.setOffset_x(-((double) (datas[7] & 0xff)) / 100);
                    } else {
                        offsetInfo.setOffset_x(((double) (datas[7] & 0xff)) / 100);
                    }
                    if (datas[10] == 0x01) {
                        offsetInfo.setOffset_y(-((double) (datas[9] & 0xff)) / 100);
                    } else {
                        offsetInfo.setOffset_y(((double) (datas[9] & 0xff)) / 100);
                    }
                    if (datas[12] == 0x01) {
                        offsetInfo.setOffset_angle(-((double) (datas[11] & 0xff)) / 100);
                    } else {
                        offsetInfo.setOffset_angle(((double) (datas[11] & 0xff)) / 100);
                    }
                }

                // This is reported even when the offsets were skipped, so offsetInfo keeps its
                // defaults.
                HardwareOffset offset = new HardwareOffset();
                offset.setHardOffset(offsetInfo);
                offset.setHardwareInfo(hardwareInfo);
                servicePresenter.reportOffsetData(offset);
            }
        }
    }
}
