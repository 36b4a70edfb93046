/*
 * Reports the result of an offline-data delete from a 0xBA frame, and passes other command bytes
 * to the next handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * MatrixOfflineDelFinished 0xBA
 */
public class HandleCMD_BA extends RobotHandler<byte[]> {

    public HandleCMD_BA(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0xBA) {
            handleMatrixOfflineDel(datas);
        } else {
            nextHandler.handle(datas);
        }
    }

    private void handleMatrixOfflineDel(byte[] datas) {
        if (servicePresenter == null) {
            return;
        }
        if (datas.length > 3 && datas[2] > 0) {
            // Reports true only when the first payload byte is 0x00; any other value reports
            // false.
            servicePresenter.reportMatrixDataDelFinished(datas[3] == 0x00);
        }
    }
}
