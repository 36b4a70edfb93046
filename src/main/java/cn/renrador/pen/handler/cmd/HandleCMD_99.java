/*
 * Reports byte 3 of a 0x99 packet as an unsigned pen state through reportPenState. Other packets
 * go down the chain.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/** PenState 0x99 */
public class HandleCMD_99 extends RobotHandler<byte[]> {

    public HandleCMD_99(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0x99) {
            // Short packets are dropped. Byte 0xFF arrives as 255, not -1.
            if (datas.length < 4 || (datas[2] & 0xff) < 1) return;
            servicePresenter.reportPenState(bytesHelper.bytesToInteger(datas[3]));
        } else {
            nextHandler.handle(datas);
        }
    }
}
