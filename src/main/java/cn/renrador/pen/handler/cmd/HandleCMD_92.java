/*
 * Reports byte 3 of a 0x92 packet as an unsigned battery value through reportBattery. Other
 * packets go down the chain.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/** Battery 0x92 */
public class HandleCMD_92 extends RobotHandler<byte[]> {

    public HandleCMD_92(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0x92) {
            // A packet under 4 bytes, or declaring an empty payload, is dropped and not passed on.
            if (datas.length < 4 || (datas[2] & 0xff) < 1) return;
            servicePresenter.reportBattery(bytesHelper.bytesToInteger(datas[3]));
        } else {
            nextHandler.handle(datas);
        }
    }
}
