/*
 * Reports byte 3 of a 0x98 packet as an unsigned key code through reportKeyEvent. Other packets go
 * down the chain.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/** KeyEvent 0x98 */
public class HandleCMD_98 extends RobotHandler<byte[]> {

    public HandleCMD_98(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0x98) {
            // Short packets are dropped. Byte 0xFF arrives as 255, not -1.
            if (datas.length < 4 || (datas[2] & 0xff) < 1) return;
            servicePresenter.reportKeyEvent(bytesHelper.bytesToInteger(datas[3]));
        } else {
            nextHandler.handle(datas);
        }
    }
}
