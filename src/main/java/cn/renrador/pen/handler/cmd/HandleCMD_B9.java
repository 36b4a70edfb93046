/*
 * Reports the end of an offline data sync from a 0xB9 frame, carrying a four-byte number from its
 * payload. Other frames go to the next handler.
 */
package cn.renrador.pen.handler.cmd;

import android.util.Log;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.utils.StringUtil;

/**
 * MatrixOfflineEnd 0xB9
 */
public class HandleCMD_B9 extends RobotHandler<byte[]> {

    public HandleCMD_B9(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0xB9) {
            handleMatrixOfflineEnd(datas);
        } else {
            nextHandler.handle(datas);
        }
    }

    private void handleMatrixOfflineEnd(byte[] datas) {
        if (servicePresenter == null) {
            return;
        }
        // Bytes 3 through 6 must exist and the declared length must be positive. The number is
        // built from those bytes, passed from index 6 down to 3.
        if (datas.length > 6 && datas[2] > 0) {
            Log.v("HandleCMD_B9", "data:" + StringUtil.byte2String(datas));
            int num = bytesHelper.bytesToInteger(datas[6], datas[5], datas[4], datas[3]);
            servicePresenter.reportMatrixDataSyncFinished(num);
        }
    }
}
