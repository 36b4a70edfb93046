/*
 * Extracts the raw payload of a 0xB8 offline-data frame and hands it to the presenter's data-sync
 * callback. Other frames move to the next handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

import java.util.Arrays;

/**
 * MatrixOfflineData 0xB8
 */
public class HandleCMD_B8 extends RobotHandler<byte[]> {

    public HandleCMD_B8(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0xB8) {
            handleMatrixOfflineData(datas);
        } else {
            nextHandler.handle(datas);
        }
    }

    private void handleMatrixOfflineData(byte[] datas) {
        if (servicePresenter == null) {
            return;
        }
        if (datas.length > 2) {
            int len = datas[2];
            // The declared length at index 2 must be positive and must fit inside the frame,
            // otherwise the frame is dropped without a report.
            if (len > 0 && datas.length >= 3 + len) {
                // Copies the len payload bytes 3 through 2+len. For example, len 5 yields bytes 3
                // to 7.
                byte[] data = Arrays.copyOfRange(datas, 3, 3 + len);

                servicePresenter.reportMatrixDataSync(data);
            }
        }
    }
}
