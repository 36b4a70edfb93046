/*
 * Calls reportSyncStart for any 0xA0 packet. Other packets go down the chain.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/** SyncStart 0xA0 */
public class HandleCMD_A0 extends RobotHandler<byte[]> {

    public HandleCMD_A0(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0xA0) {
            // No length is checked and no payload is read, so even a 2-byte packet is accepted.
            servicePresenter.reportSyncStart();
        } else {
            nextHandler.handle(datas);
        }
    }
}
