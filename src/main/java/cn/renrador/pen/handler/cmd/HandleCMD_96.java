/*
 * Decodes a 0x96 matrix point for reportMatrixPoint: byte 3, two 24-bit little-endian values from
 * bytes 4-6 and 7-9, and a 16-bit value from bytes 10-11.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/** MatrixPoint 0x96 */
public class HandleCMD_96 extends RobotHandler<byte[]> {

    public HandleCMD_96(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0x96) {
            // For example, bytes 4-6 of 10 27 00 give 10000. Packets under 12 bytes, or declaring
            // a payload under 9, are dropped.
            if (datas.length < 12 || (datas[2] & 0xff) < 9) return;
            servicePresenter.reportMatrixPoint(bytesHelper.bytesToInteger(datas[3]),
                    bytesHelper.bytesToInteger(datas[6], datas[5], datas[4]),
                    bytesHelper.bytesToInteger(datas[9], datas[8], datas[7]),
                    bytesHelper.bytesToInteger(datas[11], datas[10]));
        } else {
            nextHandler.handle(datas);
        }
    }
}
