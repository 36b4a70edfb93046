/*
 * Reports the reply to setting the matrix decode type, as true when the first payload byte is
 * 0x00. Frames under 4 bytes or with a declared length below 1 are ignored.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * setMatrixDecodeTypeRes C7
 */
public class HandleCMD_C7 extends RobotHandler<byte[]> {

    public HandleCMD_C7(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0xC7) {
            if (datas.length < 4 || datas[2] < 1) return;
            servicePresenter.reportSetMatrixDecodeTypeRes(datas[3] == (byte) 0x00);
        } else {
            nextHandler.handle(datas);
        }
    }
}
