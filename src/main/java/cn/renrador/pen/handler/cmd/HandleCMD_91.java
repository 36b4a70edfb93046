/*
 * Decodes a 0x91 packet into five values for reportDeviceInfo: bytes 3 and 6 as single bytes, and
 * bytes 4-5, 7-8 and 9-10 as 16-bit little-endian numbers. Other packets go down the chain.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/** DeviceInfo 0x91 */
public class HandleCMD_91 extends RobotHandler<byte[]> {

    public HandleCMD_91(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0x91) {
            // Packets under 11 bytes, or declaring a payload under 8, are dropped and not passed
            // on.
            if (datas.length < 11 || (datas[2] & 0xff) < 8) return;
            servicePresenter.reportDeviceInfo(bytesHelper.bytesToInteger(datas[3]),
                    bytesHelper.bytesToInteger(datas[5], datas[4]), bytesHelper.bytesToInteger(datas[6]),
                    bytesHelper.bytesToInteger(datas[8], datas[7]), bytesHelper.bytesToInteger(datas[10], datas[9]));
        } else {
            nextHandler.handle(datas);
        }
    }
}
