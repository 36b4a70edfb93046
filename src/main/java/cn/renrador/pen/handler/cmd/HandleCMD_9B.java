/*
 * Reports byte 3 of a 0x9B packet as an unsigned value through reportCleanState. Other packets go
 * down the chain.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/** CleanState 0x9B */
public class HandleCMD_9B extends RobotHandler<byte[]> {

    public HandleCMD_9B(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0x9B) {
            // Short packets are dropped. Byte 0xFF arrives as 255, not -1.
            if (datas.length < 4 || (datas[2] & 0xff) < 1) return;
            servicePresenter.reportCleanState(bytesHelper.bytesToInteger(datas[3]));
        } else {
            nextHandler.handle(datas);
        }
    }
}
