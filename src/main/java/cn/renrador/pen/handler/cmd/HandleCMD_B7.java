/*
 * Parses a 0xB7 block header into a MatrixBlockInfo: block number, lengths, checksum and a packed
 * timestamp. It then signals the presenter that a block sync starts. Other command bytes go to the
 * next handler.
 */
package cn.renrador.pen.handler.cmd;

import android.util.Log;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.model.matrix.MatrixBlockInfo;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.utils.StringUtil;

import java.util.Date;

/**
 * MatrixBlockInfo 0xB7
 */
public class HandleCMD_B7 extends RobotHandler<byte[]> {

    public static void main(String[] args) {
        int t1 = 0xff & 0x0f;
        int t2 = (byte) 0xfe & 0x0f;

        System.out.print("t1:" + t1 + ", t2:" + t2);
    }

    public HandleCMD_B7(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0xB7) {
            handleMatrixOfflineInfo(datas);
        } else {
            nextHandler.handle(datas);
        }
    }

    private void handleMatrixOfflineInfo(byte[] datas) {
        if (servicePresenter == null) {
            return;
        }
        // Index 19 is the last byte read, so the frame must exceed 19 bytes and declare a length
        // of at least 17.
        if (datas.length > 19 && datas[2] >= 17) {
            Log.v("HandleCMD_B7", "data:" + StringUtil.byte2String(datas));
            MatrixBlockInfo info = new MatrixBlockInfo();
            info.setBlockNum(bytesHelper.bytesToInteger(datas[6], datas[5], datas[4], datas[3]));
            info.setDataLen(datas[7]);
            info.setBlockLen(bytesHelper.bytesToInteger(datas[10], datas[9], datas[8]));
            info.setChecksum(bytesHelper.bytesToInteger(datas[14], datas[13], datas[12], datas[11]));

            // Bytes 15 and 16 pack the date. The year is the top 7 bits of byte 16, the month is
            // byte 16's low bit plus the top 3 bits of byte 15, and the day is byte 15's low 5
            // bits. For 0x30 and 0x6F this gives year 24, month 3, day 15.
            int year = ((datas[16] & 0xfe) >> 1);
            int month = ((datas[16] & 0x01) << 3) | ((datas[15] & 0xe0) >> 5);
            int day = (datas[15] & 0x1f);

            int hour = bytesHelper.bytesToInteger(datas[17]);
            int minute = bytesHelper.bytesToInteger(datas[18]);
            int second = bytesHelper.bytesToInteger(datas[19]);

            // The Date constructor counts years from 1900 and months from 0, hence the offsets, so
            // year 24 becomes 2024.
            info.setDate(new Date(year + 2000 - 1900, month - 1, day, hour, minute, second));

            Log.v("HandleCMD_B7", "info:" + info.toString());
            // Headers whose block length is zero or less report nothing.
            if (info.getBlockLen() > 0) {
                servicePresenter.reportMatrixDataSyncStart(info);
            }
        }
    }
}
