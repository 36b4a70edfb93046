/*
 * Decodes a 0xD7 packet for reportBookInfo: byte 3 unsigned, a 16-bit little-endian value from
 * bytes 4-5, and byte 6 as it stands.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/** BookInfo 0xD7 */
public class HandleCMD_D7 extends RobotHandler<byte[]> {

    public HandleCMD_D7(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0xD7) {
            // Packets under 7 bytes, or declaring a payload under 4, are dropped. Byte 6 keeps its
            // sign, so 0x80 arrives as -128.
            if (datas.length < 7 || (datas[2] & 0xff) < 4) return;
            servicePresenter.reportBookInfo(bytesHelper.bytesToInteger(datas[3]),
                    bytesHelper.bytesToInteger(datas[5], datas[4]), datas[6]);
        } else {
            nextHandler.handle(datas);
        }
    }
}
