/*
 * Reports byte 3 of a 0x9A packet as an unsigned value through reportSleepTime. Other packets go
 * down the chain.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/** SleepTime 0x9A */
public class HandleCMD_9A extends RobotHandler<byte[]> {

    public HandleCMD_9A(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0x9A) {
            // Short packets are dropped. Byte 0xFF arrives as 255, not -1.
            if (datas.length < 4 || (datas[2] & 0xff) < 1) return;
            servicePresenter.reportSleepTime(bytesHelper.bytesToInteger(datas[3]));
        } else {
            nextHandler.handle(datas);
        }
    }
}
