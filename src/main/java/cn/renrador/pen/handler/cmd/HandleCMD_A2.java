/*
 * Reports a 16-bit little-endian value from bytes 3-4 of a 0xA2 packet through reportSyncNoteEnd.
 * Other packets go down the chain.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/** SyncNoteEnd 0xA2 */
public class HandleCMD_A2 extends RobotHandler<byte[]> {

    public HandleCMD_A2(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0xA2) {
            // For example, bytes 05 00 give 5. Packets under 5 bytes, or declaring a payload under
            // 2, are dropped.
            if (datas.length < 5 || (datas[2] & 0xff) < 2) return;
            servicePresenter.reportSyncNoteEnd(bytesHelper.bytesToInteger(datas[4], datas[3]));
        } else {
            nextHandler.handle(datas);
        }
    }
}
