/*
 * Forwards the camera values in a 0x94 frame to the service presenter, and passes other commands
 * down the chain.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * MatrixSetCameraInfo 0x94
 */
public class HandleCMD_94 extends RobotHandler<byte[]> {

    public HandleCMD_94(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0x94) {
            if (datas.length < 7 || datas[2] < 4) return;
            // Payload bytes go out reordered as 5, 3, 4, 6. Frames under 7 bytes or with a
            // declared length under 4 are ignored.
            servicePresenter.reportMatrixCameraInfo(datas[5], datas[3], datas[4], datas[6]);
        } else {
            nextHandler.handle(datas);
        }

    }
}
