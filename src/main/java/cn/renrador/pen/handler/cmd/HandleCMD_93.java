/*
 * Decodes a 0x93 frame into a MatrixOfflineInfo and reports it to the service presenter. Frames
 * with any other command byte at index 1 pass to the next handler in the chain.
 */
package cn.renrador.pen.handler.cmd;

import android.util.Log;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.model.matrix.MatrixOfflineInfo;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.utils.StringUtil;

/**
 * MatrixOfflineInfo 0x93
 */
public class HandleCMD_93 extends RobotHandler<byte[]> {

    public HandleCMD_93(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0x93) {
            handleMatrixOfflineInfo(datas);
        } else {
            nextHandler.handle(datas);
        }
    }

    private void handleMatrixOfflineInfo(byte[] datas) {
        if (servicePresenter == null) {
            return;
        }
        // The frame needs at least 16 bytes and a declared payload length of 9 or more, because
        // index 15 is the last field read. Shorter frames are dropped silently.
        if (datas.length > 15 && datas[2] >= 9) {
            Log.v("HandleCMD_93", "data:" + StringUtil.byte2String(datas));
            MatrixOfflineInfo info = new MatrixOfflineInfo();
            // Each count is built from four payload bytes, passed to the helper highest index
            // first, for example 6, 5, 4, 3.
            info.setBlockCount(bytesHelper.bytesToInteger(datas[6], datas[5], datas[4], datas[3]));
            info.setDataLen(bytesHelper.bytesToInteger(datas[10], datas[9], datas[8], datas[7]));
            info.setFirstBlockNum(bytesHelper.bytesToInteger(datas[14], datas[13], datas[12], datas[11]));
            info.setDataUse(bytesHelper.bytesToInteger(datas[15]));
            servicePresenter.reportMatrixOfflineInfo(info);
            Log.v("HandleCMD_93", "info:" + info.toString());
        }
    }
}
